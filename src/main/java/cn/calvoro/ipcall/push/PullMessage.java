/*
 * Holds one pulled message row and describes its table for Db: the constants name the columns and
 * getSql lists them with their types. The bean fields mirror the columns, except that the handler
 * state is a boolean in memory and a text column in the table.
 */
package cn.calvoro.ipcall.push;

import cn.calvoro.ipcall.db.Db;

/**
 * Content pulled from the server for one position ("open", "exit", "idle", "hang"), with its
 * limits. Stored in table "PullMessage".
 */
public class PullMessage implements Db.DbEntity {

	public static final String POS = "_pos";
	public static final String BEGIN = "_begin";
	public static final String END = "_end";
	public static final String COUNT = "_count";
	public static final String DISPLAY = "_display";
	public static final String DISPLAYCOUNT = "_displaycount";
	public static final String TYPE = "_type";
	public static final String FREE = "_free";
	public static final String BODY = "_body";
	public static final String HANDLERSTATE = "_handlerstate";

	String pos;
	String begin;
	String end;
	int count;
	int display;
	int displaycount;
	int type;
	int free;
	String body;
	boolean handlerState;

	/**
	 * Used by Db.onCreate, which needs only the table name and the columns.
	 */
	public PullMessage() {
	}

	/**
	 * free comes before type in the arguments, the reverse of the column order.
	 */
	public PullMessage(String pos, String begin, String end, int count, int display, int priority,
			int free, int type, String body, boolean handlerState) {
		this.pos = pos;
		this.begin = begin;
		this.end = end;
		this.count = count;
		this.display = display;
		this.free = free;
		this.type = type;
		this.body = body;
		this.handlerState = handlerState;
	}

	@Override
	public String getTableName() {
		return "PullMessage";
	}

	@Override
	public String[][] getSql() {
		// The "String" entries become TEXT through Db.columnType, while the "INTEGER" ones pass
		// through unchanged; _id is an INTEGER PRIMARY KEY with no matching field here.
		return new String[][] { { "_id", "INTEGER PRIMARY KEY" },
				{ POS, "String" }, { BEGIN, "String" }, { END, "String" },
				{ COUNT, "INTEGER" }, { DISPLAY, "INTEGER" },
				{ DISPLAYCOUNT, "INTEGER" }, { TYPE, "INTEGER" },
				{ FREE, "INTEGER" }, { BODY, "String" },
				{ HANDLERSTATE, "String" } };
	}

	public String getPos() {
		return pos;
	}

	public void setPos(String pos) {
		this.pos = pos;
	}

	public String getBegin() {
		return begin;
	}

	public void setBegin(String begin) {
		this.begin = begin;
	}

	public String getEnd() {
		return end;
	}

	public void setEnd(String end) {
		this.end = end;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getDisplay() {
		return display;
	}

	public void setDisplay(int display) {
		this.display = display;
	}

	public int getDisplaycount() {
		return displaycount;
	}

	public void setDisplaycount(int displaycount) {
		this.displaycount = displaycount;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getFree() {
		return free;
	}

	public void setFree(int free) {
		this.free = free;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public boolean isHandlerState() {
		return handlerState;
	}

	public void setHandlerState(boolean handlerState) {
		this.handlerState = handlerState;
	}

	/**
	 * Parses the stored text: "true" in any letter case gives true, and anything else, null
	 * included, gives false.
	 */
	public void setHandlerState(String handlerState) {
		this.handlerState = Boolean.parseBoolean(handlerState);
	}

	@Override
	public String toString() {
		return "PullMessage [pos=" + pos + ", begin=" + begin + ", end=" + end + ", count=" + count
				+ ", display=" + display + ", displaycount=" + displaycount + ", type=" + type
				+ ", free=" + free + ", body=" + body + ", handlerState=" + handlerState + "]";
	}
}
