package cn.lanrabex.social.library.DataCenter.chat;

import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpUploadCallback;

/**
 * Relays every upload event, progress included, to the caller's callback unchanged and in the
 * order received; callback must be non-null.
 */
class ChatManager$ChatHttp$1 implements IAsyncHttpUploadCallback {
	final ChatManager.ChatHttp chatHttp;

	private final IAsyncHttpUploadCallback callback;

	ChatManager$ChatHttp$1(ChatManager.ChatHttp http, IAsyncHttpUploadCallback callback) {
		this.chatHttp = http;
		this.callback = callback;
	}

	@Override
	public void onStart() {
		callback.onStart();
	}

	@Override
	public void onSuccess(Object object) {
		callback.onSuccess(object);
	}

	@Override
	public void onFailure(String errMsg, int status) {
		callback.onFailure(errMsg, status);
	}

	@Override
	public void onProgress(int uploadedSize, int totalSize) {
        callback.onProgress(uploadedSize, totalSize);
	}
}
