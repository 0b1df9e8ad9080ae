/*
 * Shares one static UserInfo across the whole process; it stays null until some caller assigns it.
 */
package cn.lanrabex.social.library.bean;

public class UserInfoAttention {
    public static UserInfo userInfo; // 关注/取关功能使用的他人资料对象

}
