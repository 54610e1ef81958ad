package cn.calvoro.ipcall.util;

public class IOUtils {

	/**
	 * Turns \r\n and \r line ends into \n.
	 */
	public static String toUnixString(String text) {
		if (text == null) {
			return null;
		}
		return text.replace("\r\n", "\n").replace('\r', '\n');
	}
}
