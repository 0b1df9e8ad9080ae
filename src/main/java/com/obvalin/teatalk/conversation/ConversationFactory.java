/*
 * Builds Conversation objects through the protected constructor. The name is set only when it is
 * non-empty, so a null or empty name leaves it null.
 */
package com.obvalin.teatalk.conversation;

import android.text.TextUtils;

public class ConversationFactory {
	public static Conversation createConversation(long timestamp, int type) {
		return createNamedConversation(timestamp, null, type);
	}

	public static Conversation createNamedConversation(long timestamp,
			String name, int type) {
		Conversation conversation = new Conversation(timestamp, type);
		if (!TextUtils.isEmpty(name)) {
			conversation.setName(name);
		}
		return conversation;
	}
}
