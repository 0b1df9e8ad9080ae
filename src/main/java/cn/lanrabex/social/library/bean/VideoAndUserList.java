/*
 * Holds one page of VideoAndUser results with an int begin value and a flag that marks the list as
 * finished.
 */
package cn.lanrabex.social.library.bean;

import java.util.List;

public class VideoAndUserList {

	private int begin;
	private boolean isFinish;
	
	private List<VideoAndUser> videos;

	public int getBegin() {
		return begin;
	}

	public void setBegin(int begin) {
		this.begin = begin;
	}

	public boolean isFinish() {
		return isFinish;
	}

	/**
	 * Pairing setFinish with the isFinish getter exposes a bean property named finish.
	 */
	public void setFinish(boolean isFinish) {
		this.isFinish = isFinish;
	}

	public List<VideoAndUser> getVideos() {
		return videos;
	}

	public void setVideos(List<VideoAndUser> videos) {
		this.videos = videos;
	}
	
	
	
}
