/*
 * Public fields for a group chat user's access time and follow and like flags.
 */
package cn.lanrabex.social.library.bean;

public class UserBeanInGroupChat {
	
	public long accessTime;
	public boolean isFollowed;
	public boolean isLiked;
}
