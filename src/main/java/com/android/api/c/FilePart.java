/*
 * Holds one file to upload: its path, the form field name it is sent under, the UploadItem it
 * belongs to, and the progress and state that MultipartUploadTask updates while sending it.
 */
package com.android.api.c;

import java.io.Serializable;

public class FilePart implements Serializable {

	private UploadItem item = null;

	// 文件路径
	private String filePath = null;
	private String tag = "";

	// 文件总大小
	private long size = -1;
	// 上传进度
	private long progress = 0;
	// 状态
	private int state = -1;

	private String formKey = null;

	public FilePart(UploadItem item, String filePath, String formKey) {
		this.filePath = filePath;
		this.formKey = formKey;
		this.item = item;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Part[");
		sb.append("path:" + this.filePath);
		sb.append("size:" + this.size + "|");
		sb.append("]");
		return sb.toString();
	}

	public void setProgress(long progress) {
		this.progress = progress;
	}

	/**
	 * The upload task sets 0 when it starts, 2 once connected and 5 on failure.
	 */
	public void setState(int state) {
		this.state = state;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getFormKey() {
		return formKey;
	}

	public UploadItem getItem() {
		return item;
	}

}
