/*
 * Shows the raw simple-help text, with line endings converted to Unix form, in a single TextView
 * under a back button that closes the screen.
 */
package cn.calvoro.ipcall.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.util.IOUtils;
import cn.calvoro.ipcall.util.ResourceUtils;

/**
 * 帮助(简单文本)
 */
public class HelpSimpleActivity extends StatisticsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help_simple_activity);
		findViewById(R.id.help_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView text = (TextView) findViewById(R.id.help_text);
		text.setText(IOUtils.toUnixString(new ResourceUtils(this).getStringFromRawResource(R.raw.help_simple_txt)));
	}
}
