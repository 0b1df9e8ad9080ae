/*
 * Plain holder for a pushed item: module and function names, an inner content string and a long
 * timestamp. The implicit no-argument constructor and one setter per field let fastjson fill it
 * from JSON.
 */
package cn.lanrabex.social.library.DataCenter.im.message;

/**
 * FaceMessage 的内容：模块、功能、内容 JSON、时间戳
 */
public class FaceMessageContent {

	private String pushModule;
	private String pushFunction;
	private String content;
	private long timestamp;

	public String getPushModule() {
		return pushModule;
	}

	public void setPushModule(String pushModule) {
		this.pushModule = pushModule;
	}

	public String getPushFunction() {
		return pushFunction;
	}

	public void setPushFunction(String pushFunction) {
		this.pushFunction = pushFunction;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
