/*
 * Carries a content string and an optional push text as a RongCloud message. encode writes both
 * into a JSON object as UTF-8 bytes, and the byte[] constructor reads the same two keys back, so
 * the two must change together.
 */
package cn.lanrabex.social.library.DataCenter.im.message;

import com.alibaba.fastjson.JSONObject;

import io.rong.imlib.MessageContent;
import io.rong.imlib.MessageTag;

import java.nio.charset.StandardCharsets;

/**
 * 自定义融云消息，content 为 FaceMessageContent 的 JSON；
 * 编码为 UTF-8 的 {"content":…,"pushContent":…}
 */
@MessageTag("GD:FaceMsg")
public class FaceMessage extends MessageContent {

	private String content;
	private String pushContent;

	public FaceMessage(String content) {
		this.content = content;
	}

	/**
	 * A key missing from the data leaves its field null.
	 */
	public FaceMessage(byte[] data) {
		JSONObject json = JSONObject.parseObject(new String(data, StandardCharsets.UTF_8));
		content = json.getString("content");
		pushContent = json.getString("pushContent");
	}

	@Override
	public byte[] encode() {
		return new JSONObject().fluentPut("content", content).fluentPut("pushContent", pushContent)
				.toJSONString().getBytes(StandardCharsets.UTF_8);
	}

	public String getContent() {
		return content;
	}

	public String getPushContent() {
		return pushContent;
	}

	public void setPushContent(String pushContent) {
		this.pushContent = pushContent;
	}
}
