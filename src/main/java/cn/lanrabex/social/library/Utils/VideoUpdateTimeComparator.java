/*
 * Orders Video objects by upload time with the newest first; compare simply delegates to
 * compareUploadTime.
 */
package cn.lanrabex.social.library.Utils;

import cn.lanrabex.social.library.bean.Video;

import java.util.Comparator;

public class VideoUpdateTimeComparator implements Comparator<Video>{

	@Override
	public int compare(Video lhs, Video rhs) {
		return compareUploadTime(lhs, rhs);
	}
	
	/**
	 * 根据视频的上传时间进行比较，较新的排在前面
	 */
	public int compareUploadTime(Video v1, Video v2){
		// A null on either side compares as equal to anything.
		if (v1 == null || v2 == null)
		return 0;
		// Returns 1 when v1 is older, so v1 sorts after v2 and the order is descending.
		if (v1.getUploadTime() < v2.getUploadTime())
		return 1;
		else if (v1.getUploadTime() == v2.getUploadTime())
		return 0;
		else
		return -1;
	}

}
