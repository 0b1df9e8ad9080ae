/*
 * Downloads the thumbnails of a SyncGroup's items in order through DownloadTask2. Each finished
 * item notifies the main side with the topic version, local path and position. It then queues the
 * next position via enqueueRawMessage until the last item is done. On expiry the task is removed
 * by its requestId.
 */
package com.obvalin.teatalk.transfer;

import android.os.Bundle;

import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.conversation.TransferRequest;
import com.obvalin.teatalk.sync2.SyncGroup;
import com.obvalin.teatalkavsdk.service.guagua.CoreService;

public class TopicThumbTask extends DownloadTask2 {

	private int position;
	private SyncGroup topic;

	public TopicThumbTask(SyncGroup topic, int position) {
		this.position = position;
		this.topic = topic;

		TransferRequest request = topic.items.get(this.position);
		this.url = request.url;
		// The local path comes from the item's mimeType field and the size from its duration
		// field.
		this.filePath = request.mimeType;
		this.totalSize = request.duration;
	}

	@Override
	public void onFinished() {
		super.onFinished();

		Bundle data = new Bundle();
		data.putLong("TOPIC_ID", this.topic.version);
		data.putString("path", this.filePath);
		data.putInt("POSITION", this.position);

		CoreService.sendToMain("NOTIFY_SOCIAL_TOPIC_THUMB_RECEIVE", 1048579, data);
		if (this.position < this.topic.items.size() - 1) {
			CoreContext.getInstance().manager.getSessionHandler().enqueueRawMessage(this.topic, this.position + 1);
		}
	}

	@Override
	public void onSessionExpired(String requestId) {
		CoreContext.getInstance().manager.getSessionHandler().removeTask(requestId);
	}
}
