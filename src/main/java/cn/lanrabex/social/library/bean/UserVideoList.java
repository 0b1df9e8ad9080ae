/*
 * Carries one page of a user's videos with its paging state. begin and finish are stored exactly
 * as given and read back unchanged, with no paging logic in this class.
 */
package cn.lanrabex.social.library.bean;

import java.util.List;

/**
 * 用户视频列表，begin/finish 为分页状态
 */
public class UserVideoList {

	private List<Video> videos;
	private int begin;
	private boolean finish;

	public List<Video> getVideos() {
		return videos;
	}

	public void setVideos(List<Video> videos) {
		this.videos = videos;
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
