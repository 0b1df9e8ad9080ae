/*
 * Downloads one file of a bundle item through DownloadTask2, with mode 1 to 3 choosing which, and
 * mirrors the outcome into the stored message record. A successful session reports byte progress
 * for modes 2 and 3. onFinished and failed sessions both go to onTaskResult, and expiry writes
 * state 4. In mode 1 each finished thumbnail is announced to the main side with its path and
 * position, and the next item's thumbnail is queued, so the chain walks the bundle item by item.
 */
package com.obvalin.teatalk.transfer;

import android.content.ContentResolver;
import android.os.Bundle;

import com.dalnetix.message.PageEntry;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.database.dao.MessageDao2;
import com.obvalin.teatalk.sync.MessageDispatcher;
import com.obvalin.teatalk.conversation.TransferBundle;
import com.obvalin.teatalkavsdk.service.guagua.CoreService;

public class MessageThumbTask extends DownloadTask2 {

	private String peerId;
	private TransferBundle message;
	private int mode;
	private int position;

	public MessageThumbTask(String peerId, TransferBundle message, int mode, int position) {
		this.peerId = peerId;
		this.message = message;
		this.mode = mode;
		this.position = position;

		PageEntry entry = this.message.getItem(this.position);
		// Maps mode to id, size and path the same way the transfer tasks map type; any other mode
		// leaves all three unset.
		if (this.mode == 1) {
			this.url = entry.getThumbPath();
			this.totalSize = entry.getFileSize();
			this.filePath = entry.getSourceUrl();
		} else if (this.mode == 2) {
			this.url = entry.getName();
			this.totalSize = entry.getIndex();
			this.filePath = entry.getHdUrl();
		} else if (this.mode == 3) {
			this.url = entry.getCaption();
			this.totalSize = entry.getRotation();
			this.filePath = entry.getImageUrl();
		}
	}

	@Override
	public void onSessionResult(boolean success, String id) {
		super.onSessionResult(success, id);
		if (success) {
			if (this.mode == 2) {
				MessageDispatcher.notifyTransProcess(this.peerId, this.message.getLabel(), this.bytesReceived, this.position, false);
			} else if (this.mode == 3) {
				MessageDispatcher.notifyOriginFileProcess(this.peerId, this.message.getLabel(), this.bytesReceived, this.position);
			}
		} else {
			onTaskResult(false, this.peerId, this.message.getLabel(), this.mode);
		}
	}

	@Override
	public void onFinished() {
		super.onFinished();
		onTaskResult(true, this.peerId, this.message.getLabel(), this.mode);
	}

	public void onTaskResult(boolean success, String peerId, String opId, int mode) {
		DownloadManager2 manager = CoreContext.getInstance().manager.getSessionHandler();
		if (success) {
			// On success state 3 is written; on failure state 1 is written together with a status
			// 3 notice.
			updateState(3);
			if (this.mode == 1) {
				Bundle data = MessageDispatcher.makeMessageBundle(opId, peerId);
				data.putString("path", this.filePath);
				data.putInt("POSITION", this.position);
				CoreService.sendToMain("notify_thumb_receive", 1048579, data);
				// The chain stops after the last item: with three items, position 2 queues
				// nothing.
				if (this.position < this.message.getItemCount() - 1) {
					manager.enqueueMsgThumb(peerId, this.message, this.mode, this.position + 1);
				}
			} else if (mode == 2) {
				MessageDispatcher.notifyTransProcess(this.peerId, this.message.getLabel(), this.bytesReceived, this.position, false);
			} else if (mode == 3) {
				MessageDispatcher.notifyOriginFileProcess(this.peerId, this.message.getLabel(), this.bytesReceived, this.position);
			}
		} else {
			updateState(1);
			MessageDispatcher.sendStatus(peerId, opId, 3, 0L, false);
		}
	}

	@Override
	public void onSessionExpired(String requestId) {
		updateState(4);
	}

	// Stores the state of the current item in the saved message record.
	private void updateState(int state) {
		ContentResolver contentResolver = CoreContext.getInstance().getContext().getContentResolver();
		TransferBundle message = (TransferBundle) MessageDao2.findMessage(contentResolver, this.peerId, this.message.getLabel());
		if (message != null) {
			// The in-memory bundle is replaced by the stored copy before the state is written, so
			// the update lands on the saved record. If no record is found, nothing is written.
			this.message = message;
			// Mode 1 keeps the state in the entry's height and mode 2 in its width; mode 3
			// rewrites the record unchanged.
			if (this.mode == 1) {
				((PageEntry) message.getItems().get(this.position)).setHeight(state);
			} else if (this.mode == 2) {
				((PageEntry) message.getItems().get(this.position)).setWidth(state);
			}
			MessageDao2.updateMessageRecord(contentResolver, this.message, this.peerId);
		}
	}

	@Override
	public void resume() {
		super.resume();
		MessageDispatcher.sendStatus(this.peerId, this.message.getLabel(), 1, 0L, false);
	}
}
