/*
 * Holds the state of one file transfer: task id, session key, local and remote locations and
 * names, width, height, media type, size, and the retry, priority, pause and error values. The
 * four-argument constructor parses the BodyMessage value as a CinMessage and fills the file fields
 * from its tags. Everything after that is plain getters and setters.
 */
package com.obvalin.teatalk.conversation;

import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessageParser;

import java.io.File;

/**
 * 传输任务
 */
public class TransferTask {
	/**
	 * Status, retry count, priority and error code all start at zero.
	 */
	private int status = 0;
	private int width = 0;
	private int height = 0;
	private int retryCount = 0;	
	private int priority = 0;
	private int errorCode = 0;
	private long taskId = 0;
	private String remoteUrl = null;
	private String localUrl = null;
	private boolean paused = false;
	private String sessionKey;
	
	private String localFileName;	// 本地文件名
	private String remoteFileName;
	
	private int mediaType;
	private int fileSize;

	public TransferTask() {
		
	}
	
	/**
	 * Reads tags 1, 2 and 4 to 7 from the parsed body; tag 3 is not read.
	 */
	public TransferTask(long taskId, String currentPath, BodyMessage bodyMessage, String sessionKey) {
		this.taskId = taskId;
		this.sessionKey = sessionKey;
		CinMessage message = CinMessageParser.parse(bodyMessage.getValue());
		// Each path is currentPath joined directly to the base name with no separator added, so
		// currentPath needs a trailing separator. For example, "/im/" plus "a.jpg" gives
		// "/im/a.jpg". A null name gives the text "null" at the end.
		this.localFileName = baseName(message.getParameter((byte) 1).getString());
		this.localUrl = currentPath + localFileName;
		this.remoteFileName = baseName(message.getParameter((byte) 2).getString());
		this.remoteUrl = currentPath + remoteFileName;
		// Each long tag value is narrowed to int, so values beyond the int range wrap.
		this.width = (int) message.getParameter((byte) 4).getLong();
		this.height  = (int) message.getParameter((byte) 5).getLong();
		this.mediaType = (int) message.getParameter((byte) 6).getLong();
		this.fileSize = (int) message.getParameter((byte) 7).getLong();
	} 

	/**
	 * Cuts a name to its last path segment, turns "." and ".." into an empty string, and returns
	 * null for null.
	 */
	private static String baseName(String name) {
		if (name == null) {
			return null;
		}
		String base = new File(name).getName();
		if ("..".equals(base) || ".".equals(base)) {
			return "";
		}
		return base;
	}
	
	public int getStatus() {
		return this.status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public int getWidth() {
		return this.width;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	public int getHeight() {
		return this.height;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}
	
	public int getRetryCount() {
		return this.retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}
	
	public long getTaskId() {
		return this.taskId;
	}
	
	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}
	
	public String getRemoteUrl() {
		return this.remoteUrl;
	}
	
	public void setRemoteUrl(String remoteUrl) {
		this.remoteUrl = remoteUrl;
	}
	
	public String getLocalUrl() {
		return this.localUrl;
	}
	
	public void setLocalUrl(String localUrl) {
		this.localUrl = localUrl;
	}
	
	public String getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public void setErrorCode(int ec) {
		errorCode = ec;
	}

	public String getRemoteFileName() {
		return remoteFileName;
	}

	public void setRemoteFileName(String remoteFileName) {
		this.remoteFileName = remoteFileName;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public String getLocalFileName() {
		return localFileName;
	}

	public void setLocalFileName(String localFileName) {
		this.localFileName = localFileName;
	}

	public int getMediaType() {
		return mediaType;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}
	
}
