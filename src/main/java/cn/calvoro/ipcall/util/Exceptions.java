/*
 * Static helpers for exceptions: ignore logs a swallowed exception in debug builds only, and the
 * rest wrap, create or return exceptions.
 */
package cn.calvoro.ipcall.util;

import android.util.Log;

import cn.calvoro.ipcall.main.BuildConfig;
import cn.calvoro.ipcall.main.Runtimes;

/**
 * 异常处理工具类
 */
public final class Exceptions {
	
	private Exceptions(){}
	
	/**
	 * 忽略异常
	 * @param e 异常
	 */
	public static void ignore(Exception e) {
		// Release builds do nothing; debug builds log only the stack frames whose text begins with
		// the app's package name.
		if (BuildConfig.debugOn()) {
			Log.e("Exceptions", "被忽略的错误：" + e);
			
			StackTraceElement[] tarces = e.getStackTrace();
			if(tarces == null){
				return;
			}
			
			String packageName = Runtimes.getContext().getPackageName();
			for(StackTraceElement t : tarces){
				if(t.toString().indexOf(packageName) == 0){
					Log.e("Exceptions", "\tat " + t);
				}
			}
		}
	}

	/**
	 * 拒绝忽略异常
	 */
	public static Exception rethrow(Exception e){
		// Only returns e; the caller must throw it.
		return e;
	}
	
	/**
	 * 转换成运行时异常
	 */
	public static RuntimeException toRuntime(Exception ex) {
		// Always throws, so no value is ever returned.
		throw new RuntimeException(ex);
	}
	
	/**
	 * 创建一个异常对象
	 * @param reason 异常原因
	 */
	public static Exception create(String reason){
		return new Exception(reason);
	}
}
