/*
 * Downloads one resource from a URL into a file, marking the matching pull message handled on
 * success. The file goes under an ipcall folder on writable external storage, or into the app's
 * files directory when that storage isn't available. doInBackground runs the download: it makes
 * the folder, checks that the target stays inside it, opens the stream (through the system proxy
 * if one is set) and copies it to the file. Any exception there clears the success flag, and
 * onPostExecute then skips the handleSuccess call keyed by pos.
 */
package cn.calvoro.ipcall.push;

import android.content.Context;
import android.os.Environment;

import cn.calvoro.ipcall.util.Exceptions;
import cn.calvoro.ipcall.util.HttpManager;
import cn.calvoro.ipcall.util.Tuple;
import cn.calvoro.ipcall.util.UserTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 从指定网络地址下载资源
 */
public class DownLoadResourceTask extends UserTask<Void, String, Void> {

	private Context ctx;
	private String mFileDir;
	private String mFilePath;
	public static String FileDIR = "ipcall";
	private String mPos;
	private String url = "";
	private boolean success = true;
	
	

	public boolean please_abort = false;

	public DownLoadResourceTask(Context context,String url, String pos) {

		this.ctx = context;
		this.url = url;
		mFileDir = getResoursePath(context);
		mFilePath = mFileDir + File.separator + pos;
		mPos = pos;
	}
	/**
	 * Here pos still keys the pull message that is marked on success, while filename names the
	 * file on disk.
	 */
	public DownLoadResourceTask(Context context,String url, String pos,String postion,String filename) {

		this.ctx = context;
		this.url = url;
		mFileDir = getResoursePath(context);
		mFilePath = mFileDir + File.separator + filename;
		mPos = pos;
	}
	
	/**
	 * Recomputes the folder and rewrites both path fields, so calling this on a task changes where
	 * a later download writes.
	 */
	public String getResourseFilePath(Context context ,String filename){
		   
		mFileDir = getResoursePath(context);
		mFilePath = mFileDir + File.separator +filename;
		return mFilePath ;

	}
	
	public boolean ResourceExist(Context context ,String filename){
		
		File file = new File(getResourseFilePath(context,filename));

		return file.exists();

	}
	
	private static String SDcardPath() {
		// 判断SDCard是否存在[当没有外挂SD卡时，内置ROM也被识别为存在sd卡]
		boolean sdCardExist = android.os.Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
		if (sdCardExist
				&& Environment.getExternalStorageDirectory().canWrite())
			return Environment.getExternalStorageDirectory().getPath();
		return null;
	}

	private static String getResoursePath(Context context) {
		String SDCardPath = SDcardPath();
		if (SDCardPath != null) {
			return SDCardPath + File.separator + FileDIR;
		} else {
			return context.getFilesDir().getAbsolutePath();
		}
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
	}

	private void downloadResource() throws Exception {
		System.out.println(mFilePath);
		prepareDownloadDir();
		checkFileInsideDir();
		InputStream is = openDownloadInputStream();
		FileOutputStream fos = new FileOutputStream(mFilePath);
		System.out.println(mFilePath);
		byte[] buffer = new byte[1024 * 4];
		int totalcount = 0;
		for (int partialcount = 0; true;) {
			int count = is.read(buffer);
			// read returns -1 at the end of the stream, which ends the copy.
			if (count <= 0) {
				break;
			}
			fos.write(buffer, 0, count);
			totalcount += count;
			partialcount += count;
		}
		is.close();
		fos.close();

		System.out.println("down  ok");
		return;
	}

	private void checkFileInsideDir() throws IOException {
		String base = new File(mFileDir).getCanonicalPath();
		String target = new File(mFilePath).getCanonicalPath();
		// Compares canonical paths, so a file name that resolves outside the folder, for example
		// through "..", is refused with an IOException before any file is opened.
		if (!target.startsWith(base + File.separator)) {
			throw new IOException("invalid file name: " + mFilePath);
		}
	}

	private boolean prepareDownloadDir() {
		File dir = new File(mFileDir);
		if (dir.exists()) {
			return true;
		}
		// mkdir creates only the last folder level; if it fails, opening the output stream throws
		// and the download is recorded as failed.
		return dir.mkdir();
	}

	private InputStream openDownloadInputStream() throws MalformedURLException,
			IOException {
		InputStream inputStream = null;
		String proxy = HttpManager.getSystemProxy(ctx);
		String downloadUrl = this.url;
		// With a proxy, the request goes to the proxy address and the real host travels in the
		// X-Online-Host header.
		if (proxy != null && proxy.length() > 0) {
			Tuple<String> urls = swapHostWithProxy(proxy);
			String newUrl = urls.get(0);
			String host = urls.get(1);
			HttpURLConnection conn = openConnection(newUrl, host);
			inputStream = conn.getInputStream();
		} else {
			inputStream = new URL(downloadUrl).openStream();
		}
		return inputStream;
	}

	private Tuple<String> swapHostWithProxy(String proxy)
			throws MalformedURLException {
		String url = this.url;
		String host = new URL(url).getHost();
		String newUrl = url.replace(host, proxy);
		return new Tuple<String>(new String[] { newUrl, host });
	}

	private HttpURLConnection openConnection(String newUrl, String host)
			throws MalformedURLException, IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(newUrl)
				.openConnection();
		conn.setRequestProperty("X-Online-Host", host);
		conn.setDoInput(true);
		conn.connect();

		return conn;
	}

	@Override
	public Void doInBackground(Void... unused) {

		try {
			downloadResource();

		} catch (Exception e) {
			System.out.println("error");
			System.out.println(e);
			markFail();
			Exceptions.ignore(e);
		}
		return null;
	}

	private void markFail() {
		this.success = false;
	}

	@Override
	public void onPostExecute(Void unused) {
		if (this.success) {
			// 设置表示处理成功
			DbPullMessage.getDbInstance(ctx).handleSuccess(this.mPos);
		}

	}
}
