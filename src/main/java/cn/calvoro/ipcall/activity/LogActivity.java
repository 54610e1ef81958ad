/*
 * Reads the log file from LogUtil into a string and displays it; when the read throws an
 * IOException, the view shows an empty string.
 */
package cn.calvoro.ipcall.activity;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.util.Exceptions;
import cn.calvoro.ipcall.util.FileUtils;
import cn.calvoro.ipcall.util.LogUtil;

import java.io.IOException;

/**
 * 查看日志
 */
public class LogActivity extends StatisticsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.log_viewer);
		// Default that is kept when the read fails.
		String log = "";
		try {
			log = FileUtils.readFileToString(LogUtil.getFile());
		} catch (IOException e) {
			// 没有日志文件
			Exceptions.ignore(e);
		}
		((TextView) findViewById(R.id.LogViewText)).setText(log);
	}
}
