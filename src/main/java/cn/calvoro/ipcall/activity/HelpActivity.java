/*
 * Reads the raw help text with line endings normalized to Unix form and splits it into
 * blank-line-separated blocks. The blocks are shown in an expandable list where each question
 * expands to a single answer row. Groups and children are both single-entry maps under key "t",
 * bound to text1.
 */
package cn.calvoro.ipcall.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.util.IOUtils;
import cn.calvoro.ipcall.util.ResourceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 帮助: help_txt中每段第一行为问题, 其余为答案, 段与段之间空一行
 */
public class HelpActivity extends StatisticsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help_activity);
		findViewById(R.id.help_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String text = IOUtils.toUnixString(new ResourceUtils(this).getStringFromRawResource(R.raw.help_txt));
		List<Map<String, String>> questions = new ArrayList<Map<String, String>>();
		List<List<Map<String, String>>> answers = new ArrayList<List<Map<String, String>>>();
		// The separator also accepts whitespace-only lines between blocks; trimming first avoids
		// an empty first or last block.
		for (String block : text.trim().split("\n\\s*\n")) {
			// A limit of 2 keeps the answer's own line breaks; a block with only one line gets an
			// empty answer.
			String[] qa = block.trim().split("\n", 2);
			questions.add(Collections.singletonMap("t", qa[0]));
			answers.add(Collections.singletonList(Collections.singletonMap("t", qa.length > 1 ? qa[1] : "")));
		}
		String[] from = { "t" };
		int[] to = { android.R.id.text1 };
		ExpandableListView list = (ExpandableListView) findViewById(R.id.help_expandableListView);
		list.setAdapter(new SimpleExpandableListAdapter(this,
				questions, android.R.layout.simple_expandable_list_item_1, from, to,
				answers, android.R.layout.simple_list_item_1, from, to));
	}
}
