/*
 * Links a chat message to another item by type and id, with the item's data carried inline.
 */
package cn.lanrabex.social.library.bean;

/**
 * 聊天消息关联的内容，refType 1 为视频
 */
public class Ref {

	private int refType;
	private long refId;
	/**
	 * Holds a Video; null when the payload has no refData key.
	 */
	private RefData refData;

	public int getRefType() {
		return refType;
	}

	public void setRefType(int refType) {
		this.refType = refType;
	}

	public long getRefId() {
		return refId;
	}

	public void setRefId(long refId) {
		this.refId = refId;
	}

	public RefData getRefData() {
		return refData;
	}

	public void setRefData(RefData refData) {
		this.refData = refData;
	}
}
