/*
 * Checks that compress followed by decompress gives back the bytes of "abc1234" unchanged.
 */
package cn.calvoro.ipcall.util;

import java.io.IOException;
import java.util.zip.DataFormatException;

import org.junit.Assert;
import org.junit.Test;

public class ZlibUtilsTest {
	
	@Test
	public void testDecompress(){
		byte[] oriData = null;
		try {
			oriData = ZlibUtils.compress("abc1234".getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] retData = null;
		try {
			retData = ZlibUtils.decompress(oriData);
		} catch (DataFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// If either step above failed, retData is still null and this line throws, which fails the
		// test.
		String rawStr2 = new String(retData);
		Assert.assertEquals("abc1234", rawStr2);
		
	}
}
