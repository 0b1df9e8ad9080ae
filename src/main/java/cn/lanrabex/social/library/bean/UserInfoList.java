/*
 * Holds a page of UserInfo results, a second recommendUsers list, and the begin and finish fields;
 * every field has a getter and setter for fastjson.
 */
package cn.lanrabex.social.library.bean;

import java.util.List;

/**
 * 用户列表，begin/finish 为分页状态
 */
public class UserInfoList {

	private List<UserInfo> users;
	/** 搜索无结果时的推荐用户 */
	private List<UserInfo> recommendUsers;
	private int begin;
	private boolean finish;

	public List<UserInfo> getUsers() {
		return users;
	}

	public void setUsers(List<UserInfo> users) {
		this.users = users;
	}

	public List<UserInfo> getRecommendUsers() {
		return recommendUsers;
	}

	public void setRecommendUsers(List<UserInfo> recommendUsers) {
		this.recommendUsers = recommendUsers;
	}

	public int getBegin() {
		return begin;
	}

	public void setBegin(int begin) {
		this.begin = begin;
	}

	public boolean isFinish() {
		return finish;
	}

	public void setFinish(boolean finish) {
		this.finish = finish;
	}
}
