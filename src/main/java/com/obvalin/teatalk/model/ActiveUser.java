/*
 * Describes an active user through public fields plus hex-based accessors. getName/setName and
 * getMobileNum/setMobileNum convert between hex strings and the byte-array fields via CinUtils.
 * The String fields name and mobileNum are separate and change only by direct assignment.
 */
package com.obvalin.teatalk.model;

import com.dalnetix.cache.CinUtils;

/**
 * 活跃用户实体
 *
 */
public class ActiveUser {
    /** 用户ID */
    public long   userId;
    /** 手机号 */
    public String mobileNum;
    /** 号码字节数据 */
    public byte[] mobileNumBytes;
    /** 显示名称 */
    public String name;
    /** 显示名称字节数据 */
    public byte[] nameBytes;
    public String remark;
    /** 状态 */
    public int    status;
    public String password;
    public String token;

    public void setPassword(String password) {
        this.password = password;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getMobileNum() {
        // The result comes from mobileNumBytes and not from the mobileNum field, so the two can
        // hold different values.
        return CinUtils.toHex(mobileNumBytes);
    }

    public String getName() {
        return CinUtils.toHex(nameBytes);
    }

    public void setName(String name) {
        this.nameBytes = CinUtils.fromHex(name);
    }

    public void setMobileNum(String mobileNum) {
        this.mobileNumBytes = CinUtils.fromHex(mobileNum);
    }

    @Override
    public String toString() {
        return "ActiveUser [userId=" + userId + ", mobileNum=" + mobileNum + ", name=" + name + "]";
    }

}
