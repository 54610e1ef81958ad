/*
 * Wraps one AlertDialog.Builder in a chained helper that shows input, confirm, list, info and
 * multi-button dialogs. The setters only record the title, message, cancelability and input
 * prompt, so they must be called before one of the show methods, which add buttons or a view and
 * then display the dialog. The same builder is reused, so buttons and views set by one show call
 * stay on it for a later show from the same instance. The static keepDialog and distoryDialog
 * switch the dialog's private mShowing flag by reflection, which lets the input dialog stay open
 * after a rejected entry.
 */
package cn.calvoro.ipcall.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.calvoro.ipcall.R;

import java.lang.reflect.Field;

public class DialogUtils {

	/**
	 * Single builder that every setter and show method writes into; it is created once for each
	 * instance.
	 */
	AlertDialog.Builder mBuilder;
	Context mContext;
	/**
	 * Labels for the positive and negative buttons of the input, confirm and info dialogs;
	 * showButtonDialog takes its own labels instead.
	 */
	String mOk="确定";
	String mCancel="取消";
    /**
     * Prompt shown above the input box; null or empty hides the prompt view in showInputDialog.
     */
    String inputMsg;
    /**
     * ARGB colour of the prompt text, opaque white by default.
     */
    int inputMsgColor=0xFFFFFFFF;
    
	public DialogUtils(Context context){
		mBuilder=new AlertDialog.Builder(context);
		this.mContext=context;
	}
	
	public DialogUtils setCancelable(boolean cancelable){
		mBuilder.setCancelable(cancelable);
		return this;
	}
	
	public DialogUtils setTitle(int titleId){
		mBuilder.setTitle(titleId);
		return this;
	}
	
	public DialogUtils setTitle(CharSequence title){
		mBuilder.setTitle(title);
		return this;
	}
	
    public DialogUtils setInputMsg(int inputMsgId){
        inputMsg=mContext.getString(inputMsgId);
        return this;
    }
    
    public DialogUtils setInputMsg(CharSequence title){
        // title must be non-null, because toString is called on it directly.
        inputMsg=title.toString();
        return this;
    }

    
    /**
     * 设置 输入提示语句，及其颜色
     * @param inputMsgId id
     * @param color 颜色
     * @return this
     */
    public DialogUtils setInputMsg(int inputMsgId, int color){
        inputMsgColor=color;
        return setInputMsg(inputMsgId);
    }
    
    public DialogUtils setInputMsg(CharSequence title, int color){
        inputMsgColor=color;
        return setInputMsg(title);
    }
	
	public DialogUtils setMessage(int messageId){
		mBuilder.setMessage(messageId);
		return this;
	}

	/** 设置主信息
     * @param message
     * @return
     */
    public DialogUtils setMessage(CharSequence message) {
    	mBuilder.setMessage(message);
        return this;
    }


	/**
	 * 需要 R.layout.dialog_utils_input 布局文件
	 * 显示 带有输入框的对话框
	 * @param inputListener 输入监听器
	 */
	public void showInputDialog(final InputListener inputListener) {
		
		// The inflated layout must contain the edit and message ids, or findViewById returns null
		// and the calls below fail.
		final View v = View.inflate(mContext,R.layout.dialog_utils_input,null);
		final EditText editV=(EditText)v.findViewById(R.id.dialog_utils_input_edit);
		// The listener chooses the input type, for example password mode, before the dialog
		// appears.
		editV.setInputType(inputListener.getInputType());//设置输入类型
		
		TextView msg=(TextView)v.findViewById(R.id.dialog_utils_input_msg);
		msg.setText(inputMsg);
		msg.setTextColor(inputMsgColor);
		if(inputMsg==null||inputMsg.equals("")){
		    msg.setVisibility(android.view.View.GONE);
		}
		mBuilder.setView(v)
		.setPositiveButton(mOk, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The flag is cleared first, so that if validation fails below the dialog survives
				// the click and the user can correct the entry.
				DialogUtils.keepDialog(dialog);
				
				String input=editV.getText().toString();
				
				// Valid input reaches ok before the flag is restored, so the dialog can close only
				// after the callback has run; invalid input shows getErrMsg as a long toast and
				// keeps the dialog open.
				if(inputListener.isInputTrue(input)){//回调执行正确输入
					inputListener.ok(input);
					DialogUtils.distoryDialog(dialog);
				}else{//回调执行错误输入
					Toast.makeText(mContext, inputListener.getErrMsg(), Toast.LENGTH_LONG).show();
				}
			}
		})
		.setNegativeButton(mCancel, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				// Restores mShowing because an earlier rejected OK click may have left it false;
				// without this step Cancel could not close the dialog.
				DialogUtils.distoryDialog(dialog);
			}
		})
		.show();
		
	}

	/**
	 * 显示确定对话框
	 * @param confirmListener 点击确定监听器
	 */
	public void showConfirmDialog(final ConfirmListener confirmListener) {
	    mBuilder.setPositiveButton(mOk, new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int which) {
                
                // The negative button below has no listener, so Cancel closes the dialog without
                // any callback.
                confirmListener.ok();
            }
        })
        .setNegativeButton(mCancel, null)
        .show();
	}

	
    /**
     * 显示一个对话框，选择一个列表的点击事件
     * @param item 点击选项集合代表文本
     * @param okListener 监听器集合，在点击后执行
     */
    public void showSelectDialog(final CharSequence[] item, DialogInterface.OnClickListener okListener) {
        // okListener receives the index of the clicked entry in item as its which argument.
        mBuilder
        .setItems(item, okListener)
        .show();
    }

	/**
	 * 显示一个对话框，带有显示信息的对话框
	 */
	public void showInfoDialog() {
		
		// Shows the title and message that were set, with one OK button that only closes the
		// dialog.
		mBuilder
		.setPositiveButton(mOk, null)
		.show();
	}

	/**
	 * 显示一个对话框，带有显示信息的对话框
	 */
	public void showInfoDialog(View view){
		
		mBuilder
		.setView(view)
		.setPositiveButton(mOk, null)
		.show();
	}

	/**
	 * 显示一个对话框，带有显示信息的对话框
	 */
	public void showInfoDialog(DialogInterface.OnClickListener onClickListener) {
		
		mBuilder
		.setPositiveButton(mOk, onClickListener)
		.show();
	}

    /**
     * 显示多按钮对话框
     * @param buttonString
     * @param buttonListeners
     */
    public void showButtonDialog(String[] buttonString, DialogInterface.OnClickListener... buttonListeners) {
    	// Both arrays must be non-null and of equal length, for example two labels with two
    	// listeners; otherwise IllegalArgumentException is thrown.
    	if(buttonString ==null || buttonListeners==null || buttonString.length != buttonListeners.length){
    		throw new IllegalArgumentException("showButtonDialog的参数有误，buttonString或buttonListeners为null，或着两者的长度不一致");
    	}
    	
    	// The cases fall through on purpose: length 3 sets the negative, neutral and positive
    	// buttons, length 2 the neutral and positive, length 1 only the positive, so index 0
    	// always becomes the positive button. Any other length, including 0, adds no buttons, but
    	// the dialog is still shown.
    	switch (buttonString.length) {
		case 3:mBuilder.setNegativeButton(buttonString[2], buttonListeners[2]);
		case 2:mBuilder.setNeutralButton(buttonString[1], buttonListeners[1]);
		case 1:mBuilder.setPositiveButton(buttonString[0], buttonListeners[0]);
		default:break;
		}
    	
    	mBuilder.show();
    }

	/**
	 * 阻止dialog在点击按钮后退出
	 */
	public static void keepDialog(DialogInterface dialog) {
		try {
			// Looks up the field on the direct superclass of the runtime class, so this works only
			// when that superclass declares mShowing; any failure goes to Exceptions.ignore and
			// the call then has no effect.
			Field field = dialog.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);
			// 将mShowing设置为false，表面对话框已关闭
			field.set(dialog, false);
		} catch (Exception e) {
			Exceptions.ignore(e);
		}
	}
	
	/**
	 * 移除dialog退出的阻止
	 */
	public static void distoryDialog(DialogInterface dialog) {
		try {
			// Same lookup as keepDialog, but the flag is set back to true so the dialog can close
			// again.
			Field field = dialog.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);
			// 将mShowing设置为true，使对话框可以正常关闭
			field.set(dialog, true);
		} catch (Exception e) {
			Exceptions.ignore(e);
		}
	}
	

	/**
	 * 接口-点击确定按钮时回调
	 */
	public interface ConfirmListener {
		/**
		 * Called when OK is pressed in showConfirmDialog.
		 */
		void ok();
	}

	/**
	 * 接口-输入确认时回调
	 */
	public abstract interface InputListener {
		
		/**
		 * 当信息输入正确时激发回调
		 * @param input 输入的值
		 */
		public abstract void ok(String input);
		
		/**
		 * 获得当前输入的错误提示信息
		 */
		public abstract String getErrMsg();
		
		/**
		 * 判断输入的值是否正确
		 * @param input 输入的值
		 */
		public abstract boolean isInputTrue(String input);

		/**
		 * 用户输入的类型，带有联想，使用密码输入，密码可见，输入的格式等功能
		 * 你可以使用   android.text.InputType
		 * 如:InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD 
		 */
		public abstract int getInputType();
		
	}
	
	
}
