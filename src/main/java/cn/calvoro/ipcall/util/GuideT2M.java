/*
 * Draws a full-screen guide overlay: each appended view gets an arrow image placed over its
 * centre, the empty area is filled with translucent black, and the result is shown in a
 * PopupWindow that closes when a touch ends. Callers chain append calls and then one show; show
 * delays privateShow, which renders through print unless a content view already exists, and view
 * positions are read only at that moment. The rendered bitmap is cached in the cache directory
 * under saveName and, once that file exists, it is reused instead of being redrawn. dismiss ends
 * the object's use: it clears the popup and the list, after which append and show throw.
 */
package cn.calvoro.ipcall.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.calvoro.ipcall.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GuideT2M {

	boolean showing;
	/**
	 * Default delay in milliseconds before the overlay appears.
	 */
	final int WAITSHOWTIME=50;
	boolean dissmissed;
	boolean saveLocal;
	/**
	 * Fill colour for the uncovered area: black at alpha 192 of 255.
	 */
	int bgColor=Color.argb(192, 0x00, 0x00, 0x00);
	public enum GuideDirection{above,below};
	
	PopupWindow bg;
	Context context;
	/**
	 * Targets queued by append; dismiss sets it to null, which is how append and show detect a
	 * dismissed guide.
	 */
	List<WillShow> list=new ArrayList<WillShow>();
	String saveName;
	Handler handler=new Handler();
	
	/**
	 * 蒙板开关状态监听接口
	 */
	public interface Guidelistener{

		void dissmiss();
		
	}
	
	
	public GuideT2M(Activity context,String saveName ) {
		this.context=context;
		this.saveName=saveName;
		screenWidth = context.getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = context.getWindowManager().getDefaultDisplay().getHeight();
		// The popup covers the whole screen with a transparent background, so only the drawn
		// content view is visible.
		Drawable transparentDrawable=context.getResources().getDrawable(R.color.transparent);
        bg=new PopupWindow(context);
        bg.setWidth(screenWidth);
        bg.setHeight(screenHeight);
        bg.setBackgroundDrawable(transparentDrawable);
        
        // onTouchListener is an instance field initialiser, which Java runs before this
        // constructor body, so it is already set here.
        bg.setTouchInterceptor(onTouchListener);
        
    }
	
	View.OnTouchListener onTouchListener=new View.OnTouchListener(){
		public boolean onTouch(View v, MotionEvent event) {
			// Every touch event is consumed so nothing reaches the screen below; only the release
			// closes the guide.
			if(event.getAction()==MotionEvent.ACTION_UP){
				dismiss();
			}
			return true;
		}
    };
    
    /**
     *  append for the arrow image,which will that it appends means that it will in the same to show ,you must call show method at last
     *@param view 辅助对照的view
     *@param drawableid	图片id
     *@param xf	view中心点在图片中的横向位置，按图片宽度的比例，值越大图片越往左
     *@param yf	view中心点在图片中的纵向位置，按图片高度的比例，值越大图片越往上
     *此处省略倍率的缩放值，便于简单实用
     *@return 
     */
    public GuideT2M append(View view,int drawableid,double xf,double yf){
    	if(list==null){
    		throw new RuntimeException("已经调用过dissmiss,不能再调用append");
    	}
    	// Only stores the target; its position is measured later, when the bitmap is drawn.
    	list.add( new WillShow(view, drawableid,xf,yf));
    	return this;
    }
    
    /**
     * default delay show time is 50ms
     * @return
     */
    public GuideT2M show(){
    	return show(null,WAITSHOWTIME);
    }
    
    /**
     * diy delay show time
     * @param waitTime time of millisecond 
     * @return
     */
    public GuideT2M show(int waitTime){
    	return show(null,waitTime);
    }
    
    /**
     * set one shot listener,to watch the dissmiss state of GuideT2M
     * @param guidelistener
     * @return
     */
    Guidelistener guidelistener;
    public GuideT2M show(Guidelistener guidelistener){
    	return show(guidelistener,WAITSHOWTIME);
    }
    
    /**
     * diy delay show time,and set one shot listener,to watch the dissmiss state of GuideT2M
     * if use 0 waitTime really means don't need to delay ,you should print before show;
     * @param guidelistener
     * @param waitTime
     * @return
     */
    public GuideT2M show(Guidelistener guidelistener,int waitTime){
    	// A null listener keeps any listener set by an earlier show.
    	if(guidelistener!=null){
    		this.guidelistener=guidelistener;
    	}
    	if(list==null){
    		throw new RuntimeException("已经调用过dissmiss,不能再调用show");
    	}
    	// With 0 the popup appears at once, so the views must already be laid out or print must
    	// already have run; otherwise the delay gives the views time to be measured before their
    	// positions are read.
    	if(waitTime==0){
        	privateShow();
    	}else{
	    	handler.postDelayed(new Runnable() {
				public void run() {
					privateShow();
				}
			}, waitTime);
    	}
    	return this;
    }
    
    private void privateShow(){
    	// Calling show without any append fails here.
    	if(list.size()<=0){
    		throw new RuntimeException("未调用append");
    	}
    	// Renders only if no content view was set, so an earlier print(true) skips rendering at
    	// show time.
    	if(bg.getContentView()==null){
	    	print(true);
    	}
    	// Anchored to the first target's window at the bottom-left corner with no offset; because
    	// the popup is screen height, it covers the whole screen.
    	bg.showAtLocation(list.get(0).view, Gravity.LEFT|Gravity.BOTTOM, 0, 0);
    	showing=true;
    }
    
    /**
     * 生成蒙板图片：useNow为true时立即设为显示内容，否则缓存到本地文件
     * @return
     */
    public GuideT2M print(boolean useNow){
    	File f=new File(context.getCacheDir(), saveName);
    	Bitmap buffer=null;
    	// A cached file takes priority over the current targets, so changing the appended views
    	// has no effect while a file named saveName exists.
    	if(f.exists()){
    		buffer=BitmapFactory.decodeFile(f.getAbsolutePath());
    	}else{
    		buffer=getBitmap(list);
    	}
		// With useNow false and no file, the image is only written as PNG for later use; PNG is
		// lossless, so the quality value 90 is ignored. If the file already exists, nothing is
		// written.
		if(useNow){
			bg.setContentView(getContentView(buffer));
		}else if(!f.exists()) {
			try {
				f.createNewFile();
				FileOutputStream out = new FileOutputStream(f.getAbsolutePath());  
			    buffer.compress(Bitmap.CompressFormat.PNG, 90, out);
			    out.close();
			    saveLocal=true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	return this;
    }
    
    public void dismiss(){
    	showing=false;
    	dissmissed=true;
    	// The listener runs before the popup closes; bg and list are then cleared, so the object
    	// cannot be shown again.
    	if(guidelistener!=null)guidelistener.dissmiss();
    	if(bg!=null)bg.dismiss();
    	bg=null;
    	list=null;
    }
    
    public boolean isShowing(){
    	return showing;
    }
    
    public boolean isDissmissed(){
    	return dissmissed;
    }
    
    int screenWidth;
    int screenHeight;
    private View getContentView(Bitmap buffer){
		View tv=new TextView(context);
		tv.setBackgroundDrawable(new BitmapDrawable(buffer));
		tv.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, screenHeight));
		return tv;
    }
    
    private Bitmap getBitmap(List<WillShow> list){
    	// The bitmap is screen-sized, so screen coordinates from getLocationOnScreen can be used
    	// directly as drawing positions.
    	Bitmap buffer=Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas=new Canvas(buffer);
		Paint paint=new Paint();
		canvas.drawARGB(0, 0, 0, 0);
		for(WillShow ws:list){
			ws.count();
			canvas.drawBitmap(ws.bitmap, ws.left, ws.top, paint);
		}
		// Replaces every pixel that is still fully transparent with bgColor and leaves the arrow
		// images untouched.
		return changeColor(buffer, Color.argb(0x00, 0x00, 0x00, 0x00), bgColor);
    }
    
    class WillShow{
    	private double xf,yf;
    	Bitmap bitmap;
    	View view;
    	int left;
    	int top;
    	public WillShow(View view,int drawableid,double xf,double yf){
    		bitmap=BitmapFactory.decodeResource(context.getResources(), drawableid);
    		this.view=view;
    		this.xf=xf;
    		this.yf=yf;
    	}
    	public void count(){
			int[] viewXY=new int[2];   
			view.getLocationOnScreen(viewXY);
			int vw=view.getWidth();
			int vh=view.getHeight();
			int iw=bitmap.getWidth();//image
			int ih=bitmap.getHeight();
			// Places the image so that its point at fractions xf, yf lies on the view's centre.
			// For example, a view at x 100 with width 80 has its centre at 140, so an image 200
			// wide with xf 0.25 gets left = 140 - 50 = 90.
			left=(int) (viewXY[0]+(vw/2)-(iw*xf));  
			top=(int) (viewXY[1]+(vh/2)-(ih*yf));  
    	}
    }
    
	private Bitmap changeColor(Bitmap sourceImg,int color1,int color2){  
        int[] argb = new int[sourceImg.getWidth()*sourceImg.getHeight()];  
        sourceImg.getPixels(argb, 0, sourceImg.getWidth(), 0, 0, sourceImg.getWidth(),sourceImg.getHeight());
        for(int i=0;i<argb.length;i++){
        	// Only exact matches change: here 0x00000000 becomes 0xC0000000, while partly
        	// transparent edge pixels keep their value.
        	if(argb[i]==color1){
	    	     argb[i]=color2;  
        	}
        }
        // Builds a new bitmap from the edited pixels instead of modifying the source.
        sourceImg=Bitmap.createBitmap(argb,sourceImg.getWidth(),sourceImg.getHeight(), Bitmap.Config.ARGB_8888); 
        return sourceImg;  
	}
    
	
}
