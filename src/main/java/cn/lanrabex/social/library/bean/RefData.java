/*
 * Wrapper holding the Video that a Ref points to.
 */
package cn.lanrabex.social.library.bean;

/**
 * 关联内容数据
 */
public class RefData {

	private Video video;

	public Video getVideo() {
		return video;
	}

	public void setVideo(Video video) {
		this.video = video;
	}
}
