/*
 * Renders messages as cards, reuses row views through a Tag holder, and alternates backgrounds by
 * position parity. An opened message of type "1" shows its content in one WebView shared by the
 * whole adapter, which moves into whichever row is being drawn and is filled through fulsh and
 * showWebView. A finished page load refreshes the adapter, and the times counter bounds that
 * refresh loop. Other opened messages show their body text, and closed ones hide the body.
 */
package cn.calvoro.ipcall.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.setting.MsgSetting;
import cn.calvoro.ipcall.util.ResourceUtils;
import cn.calvoro.ipcall.vo.Msg;

import java.util.ArrayList;
import java.util.List;

public class MsgCenterAdapter extends BaseAdapter{

	Context mContext;
	List<Msg> mList;

	public MsgCenterAdapter(Context context , List<Msg> list) {
		this.mContext = context ;
		this.mList = list ;
		// A null list becomes an empty one so getCount and getView don't hit null.
		if(list==null){
			mList = new ArrayList<Msg>();
		}
	}
	
	@Override
	public int getCount() {
    	return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		return mList.get(position).get_id();
	}
	WebView msg_webview = null;
	/**
	 * The times counter counts refreshes made by the load callback and is never reset, so with
	 * totaltime 2 each adapter instance refreshes itself at most twice.
	 */
	int times = 0 ;
	static int	totaltime = 2;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view ;
		Tag tag;
		if(convertView == null){
			view = View.inflate(mContext, R.layout.msg_declare, null);
			tag = new Tag();
			
			tag.msg_declare_title = (TextView) view.findViewById(R.id.msg_declare_title);
			tag.msg_declare_text = (TextView) view.findViewById(R.id.msg_declare_text);
			tag.msg_declare_text_layout = (LinearLayout) view.findViewById(R.id.msg_declare_text_layout);
			convertView       = view ;
			convertView.setTag(tag);
		}else {
			tag = (Tag) convertView.getTag();
		}
		
		Msg msg = mList.get(position);
		
		tag.msg_declare_title.setText(" "+msg.getHead()+"  "+msg.getWhenTime());
		tag.msg_declare_text.setText(msg.getBody());
		
		
		// Even positions use one background pair and odd positions the other; e.g. position 3
		// gives parity 1 and the msg_bg backgrounds.
		int parity = position % 2;
		
		
		if(msg.isOpen()){  // 打开
			
			if(parity == 0){
				tag.msg_declare_title.setBackgroundResource(R.drawable.support_card_bk);
				tag.msg_declare_text.setBackgroundResource(R.drawable.support_card_bk);
			}else {
				tag.msg_declare_title.setBackgroundResource(R.drawable.msg_bg);
				tag.msg_declare_text.setBackgroundResource(R.drawable.msg_bg);
			}
			
			if(msg.getType().equals("1")){
				
				if(msg_webview == null) 
				{
					msg_webview = new WebView(mContext); 
				}
				fulsh();
				msg_webview.setVisibility(View.VISIBLE);
				
				// A View can have only one parent, so the shared WebView is detached from the row
				// it last sat in before it is added here.
				if(msg_webview.getParent() !=null ){
					LinearLayout layout = (LinearLayout) msg_webview.getParent() ;
					layout.removeView(msg_webview);
				}
				 tag.msg_declare_text_layout.addView(msg_webview);
				
				tag.msg_declare_text.setVisibility(View.GONE);
				tag.msg_declare_text_layout.setVisibility(View.VISIBLE);
			}else {
				tag.msg_declare_text.setVisibility(View.VISIBLE);
				tag.msg_declare_text_layout.setVisibility(View.GONE);
			}
			
		}else { // 未打开
			
			if(msg.ismNew()){  // 是新  
				
				
				if(parity == 0){
					tag.msg_declare_title.setBackgroundResource(R.drawable.msg_new_title_white);
					tag.msg_declare_text.setBackgroundResource(R.drawable.support_card_bk);
				}else {
					tag.msg_declare_title.setBackgroundResource(R.drawable.msg_new_title_black);
					tag.msg_declare_text.setBackgroundResource(R.drawable.msg_bg);
				}
				
			}else { // 不是新开
				if(parity == 0){
					tag.msg_declare_title.setBackgroundResource(R.drawable.support_card_bk);
					tag.msg_declare_text.setBackgroundResource(R.drawable.support_card_bk);
				}else {
					tag.msg_declare_title.setBackgroundResource(R.drawable.msg_bg);
					tag.msg_declare_text.setBackgroundResource(R.drawable.msg_bg);
				}
			}
			

			tag.msg_declare_text.setVisibility(View.GONE);
			tag.msg_declare_text_layout.setVisibility(View.GONE);
		}
	
		
		return  convertView ;
	}

	/**
	 * Does nothing when the stored content is null or empty, so the WebView keeps what it last
	 * loaded.
	 */
	public void fulsh(){

		String message = MsgSetting.getFavour();
		
		if(message == null || message.length() < 1 ){
			return ;
		}
		if(msg_webview != null ){
			showWebView(message, false);
		}
	}
	
	void showWebView(String msg , boolean isErroePage){
		
		
		// While the new-content flag is set the cache is bypassed; after a successful load the
		// cached copy is preferred.
		if(!MsgSetting.isNewMsgView()){
			msg_webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); 
		}else {
			msg_webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		}
		

		String message  = msg;
		String trimmed = msg.trim();
		
		boolean flag = false ;
		if(trimmed.startsWith("<p>") && trimmed.endsWith("</p>")){
			int paragraphs = 0;
			// Counts opening tags by the characters their removal takes away, three per "<p>";
			// e.g. "<p>hi</p>" loses 3 characters, which gives one paragraph.
			int tagChars = trimmed.length()  - trimmed.replace("<p>", "").length();
			paragraphs = tagChars/3;
			if(paragraphs == 1){
				flag =  true;
			}else{
				flag = false;
			}
		}else {
			flag = false;
		}
		// Only a single-paragraph message is unwrapped. Newlines, returns and tabs are dropped and
		// the text between the first <p> and </p> is kept, so a bare link inside one paragraph can
		// be loaded as a URL below.
		if(flag){
			
			trimmed = trimmed.replace("\n", "").replace("\r", "").replace("\t", "");
			
			int openAt = trimmed.indexOf("<p>");
			int closeAt = trimmed.indexOf("</p>");
		
			message = trimmed.substring(openAt+3, closeAt);

		}
		
		if(message.startsWith("http://")){
			msg_webview.loadUrl(message);
		}else {
			msg_webview.loadDataWithBaseURL("www.ipcall.example", message, "text/html", "utf-8", null);
		}
		
		
		msg_webview.getSettings().setJavaScriptEnabled(true);
		
		//可以不获取焦点
		msg_webview.setFocusable(false);
		
		msg_webview.removeCallbacks(null);
		
		msg_webview.clearFocus();
		msg_webview.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Each finished load calls notifyDataSetChanged, which redraws rows, calls fulsh
				// again and reloads the page; the times check stops this cycle after two rounds.
				if(newProgress == 100){
					// Error pages leave the new-content flag set, so the real content is fetched
					// again without cache next time.
					if(!isErroePage){
						MsgSetting.setNewMsgView(false);
					}
					if(times < totaltime ){
						times ++ ;
						MsgCenterAdapter.this.notifyDataSetChanged();
					}
					
				}
				super.onProgressChanged(view, newProgress);
			}
		});
		
		msg_webview.setWebViewClient(new WebViewClient(){

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

				// A failed load swaps in the content of a bundled raw resource, passed on as an
				// error page.
				ResourceUtils ru = new ResourceUtils(mContext);
				String msg = ru.getStringFromRawResource(R.raw.secret_txt);
				showWebView(msg, true);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				// Every link is handed to the system as an ACTION_VIEW intent, and returning true
				// keeps the WebView from navigating itself.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(url);
				intent.setData(uri);
				mContext.startActivity(intent);
				return true;
			}
			
			
		});
	}
	
	/**
	 * Replaces the list without notifying, so the caller must call notifyDataSetChanged for the
	 * list to redraw.
	 */
	public void changeData(List<Msg> list ){
		this.mList = list ;
		if(list==null){
			mList = new ArrayList<Msg>();
		}
	}
	
	class Tag {

		TextView msg_declare_title ;
		TextView msg_declare_text  ;

		LinearLayout msg_declare_text_layout ;
	
	}
}
