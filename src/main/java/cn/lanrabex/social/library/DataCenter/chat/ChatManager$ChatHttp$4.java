package cn.lanrabex.social.library.DataCenter.chat;

import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;

/**
 * Passes start, success and failure straight to the caller's callback, unchanged; callback must be
 * non-null since each event calls it.
 */
class ChatManager$ChatHttp$4 implements IAsyncHttpResultCallback {
	final ChatManager.ChatHttp chatHttp;

	private final IAsyncHttpResultCallback callback;

	ChatManager$ChatHttp$4(ChatManager.ChatHttp http, IAsyncHttpResultCallback callback) {
		this.chatHttp = http;
		this.callback = callback;
	}

	@Override
	public void onSuccess(Object object) {
        callback.onSuccess(object);
	}

	@Override
	public void onStart() {
        callback.onStart();
	}

	@Override
	public void onFailure(String errMsg, int status) {
		callback.onFailure(errMsg, status);
	}
}
