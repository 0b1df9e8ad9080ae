/*
 * Represents a contact entry that can be passed between Android components as a Parcelable. Two
 * entries are equal when their ids match and their phone numbers match with a leading "+86"
 * ignored. Entries sort by foundWay first, then by a rule chosen per foundWay that uses sortIndex,
 * nameIndexs, indexs and pyname.
 */
package com.obvalin.teatalk.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class ContactItem implements Parcelable, Comparable {
	public String name;
	public String tag;
	/**
	 * Defaults to 4, the category in which compareItems treats every pair as equal.
	 */
	public int foundWay = 4;
	public String telnum;
	public String pyname;
	public String showPYName;
	public String group;
	public int[] indexs;
	public String remark;
	public int sortIndex = -1;
	public ArrayList<Integer> nameIndexs;
	public long id;
	public long uid;
    public String avatarKey;
	public long createTime;
	public int type;
	public String extra;
	public boolean selected;
	public boolean starred;
	
    public ContactItem() {
    }
    
    /**
     * userId is stored in id and contactId in uid, headUrl becomes avatarKey, and group starts
     * empty; foundWay, sortIndex and starred keep their defaults.
     */
    public ContactItem(String name, String telnum, String showPYName, String pyName, long userId, long contactId,
            long createTime, String headUrl, String remark, int type, String extra, boolean selected) {
        this.name = name;
        this.telnum = telnum;
        this.group = "";
        this.showPYName = showPYName;
        this.pyname = pyName;
        this.id = userId;
        this.createTime = createTime;
        this.avatarKey = headUrl;
        this.remark = remark;
        this.uid = contactId;
        this.type = type;
        this.selected = selected;
        this.extra = extra;
    }

    public static final Creator<ContactItem> CREATOR = new ContactItemCreator();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		dest.writeString(name);
		dest.writeString(tag);
		dest.writeString(telnum);
		dest.writeString(pyname);
		dest.writeString(showPYName);
		dest.writeString(group);
		dest.writeIntArray(indexs);
		dest.writeLong(id);
		dest.writeLong(createTime);
        dest.writeString(avatarKey);
		dest.writeLong(uid);
        dest.writeInt(type);
        dest.writeString(extra);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (id ^ (id >>> 32));
		// Stripping a leading "+86" makes "+86123" and "123" hash alike, which keeps hashCode
		// consistent with equals.
		result = prime * result + ((telnum == null) ? 0 : (telnum.startsWith("+86") ? telnum.substring(3) : telnum).hashCode());
		return result;
	}

	// 比较号码时忽略 +86 前缀
	boolean samePhoneNumber(String lp, String rp) {
		// Two nulls match, and one null never matches a non-null; at most one leading "+86" is
		// removed from each side.
		if (lp == null || rp == null)
			return lp == rp;

		if (lp.startsWith("+86"))
			lp = lp.substring(3);
		if (rp.startsWith("+86"))
			rp = rp.substring(3);

		return lp.equals(rp);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ContactItem other = (ContactItem) obj;
		if (id != other.id)
			return false;
		if (telnum == null) {
			if (other.telnum != null)
				return false;
		} else if (!samePhoneNumber(telnum, other.telnum))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ContactItemViewModel [name=" + name + ", foundWay=" + foundWay + ", telnum=" + telnum + ", pyname="
				+ pyname + ", showPYName=" + showPYName + ", group=" + group + ", indexs=" + Arrays.toString(indexs)
				+ ", sortIndex=" + sortIndex + ", nameIndexs=" + nameIndexs + ", id=" + id + ", uid="+uid+"]";
	}

	@Override
	public int compareTo(Object another) {
		ContactItem itb = (ContactItem) another;
		return compareItems(itb);
	}

	/**
	 * Lower foundWay sorts first, so 1 against 3 returns -2. Within the same foundWay, categories
	 * 1 and 3 compare sortIndex by subtraction and category 4 returns 0.
	 */
	public int compareItems(ContactItem itb) {
		int ret = 0;
		if (this.foundWay != itb.foundWay) {
			return (this.foundWay - itb.foundWay);
		} else {
			switch (this.foundWay) {
			case 1:
				ret = this.sortIndex - itb.sortIndex;
				break;
			case 2:
				// A null or empty name here gives 0. Otherwise a name starting upper-case sorts
				// before one that does not. Then fewer nameIndexs entries come first. Last, indexs
				// positions and the pyname characters at them are compared pair by pair, stopping
				// at the first difference.
				if (!TextUtils.isEmpty(this.name)) {
					boolean isThisFirstCharUpper = Character.isUpperCase(this.name.charAt(0));
					boolean isToSortUpper = Character.isUpperCase(itb.name.charAt(0));
					if (isThisFirstCharUpper && !isToSortUpper) {
						ret = -1;
					} else if (!isThisFirstCharUpper && isToSortUpper) {
						ret = 1;
					} else {
						ret = this.nameIndexs.size() - itb.nameIndexs.size();
						if (ret == 0) {
							// The loop length comes from this entry's indexs, and itb.indexs and
							// itb.pyname are read at the same positions, so the other entry's
							// arrays must be at least as long.
							int len = indexs.length;
							for (int i = 0; i < len; i++) {
								ret = (this.indexs[i] - itb.indexs[i]);
								if (ret == 0) {
									// 每次匹配关键字逐一比较
									ret = pyname.charAt(indexs[i]) - itb.pyname.charAt(indexs[i]);
									if (ret != 0) {// 已区分返回
										break;
									}
								} else {// 关键字位置不同返回
									break;
								}
							}
							if (ret == 0) {
								ret = pyname.charAt(indexs[0]) - itb.pyname.charAt(indexs[0]);
							}
						}
					}
				}
				break;
			case 3:
				ret = this.sortIndex - itb.sortIndex;
				break;
			case 4:
				break;
			}
		}
		return ret;
	}

}
