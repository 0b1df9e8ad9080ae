/*
 * Holds one entry from the enterprise address book. listEmployees in EnterpriseDao fills it
 * through the six-argument constructor from memory-table rows. matchMode, sortIndex and checked
 * are public fields that callers set during search and selection.
 */
package com.obvalin.enterprise.addin.data.model;

import java.io.Serializable;

public class EnterpriseContact implements Serializable {
	// 联系人类型
	public enum ContactType {
		ENTERPRISE, GROUP, PRIV_BUDDY, // 企业通讯录,群组,一对一会话
	}

	// 联系人匹配模式
	public enum MatchMode {
		MA_EMPTY, MA_NAME, MA_PINYIN, MA_PHONE, // 空,匹配姓名，匹配拼音，匹配号码
	}

	private ContactType contactType; // 联系人类型
	private long id; // 号码，企业ID，Group Id
	private String mobileNum; // MSISDN, Group Id
	private String name; // 名字，昵称
	private String portrait;
	private String mood;
	/**
	 * Receives the row's type column, one of the EnterpriseUris LEVEL_ values, e.g. 3 for an
	 * employee row.
	 */
	private short type;

	public MatchMode matchMode;

	public static class Member {

	}

	public Member[] members; // 用于群中联系人

	/**
	 * The six-argument constructor sets this to -1, but the no-argument constructor does not set
	 * it, so it stays 0 there.
	 */
	public int sortIndex;

	public boolean checked; // 为 true 表示选中

	public EnterpriseContact() {
		contactType = ContactType.ENTERPRISE;
		matchMode = MatchMode.MA_EMPTY;
		members = null;
	}

	public EnterpriseContact(long id, String mobileNum, String name,
			String portrait, short type, String mood) {
		this.id = id;
		this.mobileNum = mobileNum;
		this.name = name;
		this.portrait = portrait;
		this.mood = mood;
		this.type = type;
		sortIndex = -1;
		checked = false;
		contactType = ContactType.ENTERPRISE;
		matchMode = MatchMode.MA_EMPTY;
		members = null;
	}

	public String getName() {
		return name;
	}

	public String getMood() {
		return mood;
	}

	public String getPortrait() {
		return portrait;
	}

	public long getId() {
		return id;
	}

	public String getMobileNum() {
		return mobileNum;
	}
}
