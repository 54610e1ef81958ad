/*
 * Precondition, invariant and postcondition checks that throw IllegalArgumentException,
 * IllegalStateException or RuntimeException with the message when false.
 */
package cn.calvoro.ipcall.util;

public final class Contract {
	public static void require(boolean pre,String message){
		if(!pre)
			throw new IllegalArgumentException(message);
	}
	public static void invariant(boolean state,String message){
		if(!state)
			throw new IllegalStateException(message);
	}
	public static void ensure(boolean post,String message){
		if(!post)
			throw new RuntimeException(message);
	}
}
