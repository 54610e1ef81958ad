/*
 * Holds one contact that has a phone number: its id, display name, numbers and the T9 digit forms
 * of its name's pinyin, which the dial-pad search reads, plus match details that only copies made
 * by hit carry.
 */
package cn.calvoro.ipcall.contact;

import java.util.List;

/**
 * 一个有号码的联系人。ContactLoader.matcher 为每个命中复制一份，带上匹配种类和位置。
 */
public class ContactEntity {
	final long id;
	final String name;
	final List<String> phones;
	/** 排序用的拼音，如 "ZHANG SAN " */
	final String sortKey;
	/** 每个字一个 T9 数字（首字母） */
	final String mapingPinYinFirst;
	/** 全拼的 T9 数字串 */
	final String mapingPinYin;
	/** 每个字的全拼在 mapingPinYin 中的起点 */
	final int[] pinYinFirstPosition;
	/** 3 首字母中匹配，2 全拼中从某字开头匹配，1 号码匹配 */
	int matcherTpye;
	/**
	 * For type 3, the index in mapingPinYinFirst where the typed digits begin; for type 2, the
	 * index of the character whose pinyin starts the match; 0 for a number match.
	 */
	int nameStart;
	/**
	 * Index into phones of the matching number; 0 unless matcherTpye is 1.
	 */
	int matcherPhonePosition;

	ContactEntity(long id, String name, List<String> phones, String sortKey, String mapingPinYinFirst, String mapingPinYin, int[] pinYinFirstPosition) {
		this.id = id;
		this.name = name;
		this.phones = phones;
		this.sortKey = sortKey;
		this.mapingPinYinFirst = mapingPinYinFirst;
		this.mapingPinYin = mapingPinYin;
		this.pinYinFirstPosition = pinYinFirstPosition;
	}

	/**
	 * Copies the contact with its match details set, sharing the same phones list and position
	 * array, so a search never changes the loaded entry.
	 */
	ContactEntity hit(int type, int start, int phonePosition) {
		ContactEntity hit = new ContactEntity(id, name, phones, sortKey, mapingPinYinFirst, mapingPinYin, pinYinFirstPosition);
		hit.matcherTpye = type;
		hit.nameStart = start;
		hit.matcherPhonePosition = phonePosition;
		return hit;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<String> getPhones() {
		return phones;
	}

	public int getMatcherTpye() {
		return matcherTpye;
	}

	public String getMapingPinYinFirst() {
		return mapingPinYinFirst;
	}

	public int[] getPinYinFirstPosition() {
		return pinYinFirstPosition;
	}

	public int getNameStart() {
		return nameStart;
	}

	public int getMatcherPhonePosition() {
		return matcherPhonePosition;
	}
}
