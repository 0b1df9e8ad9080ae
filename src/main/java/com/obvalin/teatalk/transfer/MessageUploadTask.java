/*
 * Uploads the files of a multi-item TransferBundle one at a time: position picks the PageEntry,
 * and type (1 to 3) picks which of its files. startRequest opens each upload with a flagged
 * request. Each finish queues the next step through enqueueFavoriteOrigin. Type 1 goes to type 2
 * of the same item, and type 2 goes to type 3 when the entry has a caption; otherwise the chain
 * moves to type 1 of the next item. After the last item the bundle is sent as a record request.
 * There is no pause, progress report or peer cancel.
 */
package com.obvalin.teatalk.transfer;

import com.dalnetix.broker.handler.NameRequestHandler;
import com.dalnetix.broker.handler.RecordHandler;
import com.dalnetix.message.PageEntry;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.messaging.MessageConverter;
import com.obvalin.teatalk.sync.FavoriteListener;
import com.obvalin.teatalk.conversation.TransferBundle;

public class MessageUploadTask extends FileTransferTask {

	private int type;
	private int position;
	private int chatType;
	private int requestId;

	private TransferBundle message;
	private PageEntry entry;
	private String peerId;

	public MessageUploadTask(int type, int position, int chatType, TransferBundle message, String peerId, int requestId) {
		this.type = type;
		this.position = position;
		this.message = message;
		this.peerId = peerId;
		this.chatType = chatType;
		this.requestId = requestId;

		this.entry = this.message.getItem(this.position);
		if (this.type == 1) {
			this.fileId = this.entry.getThumbPath();
			this.fileSize = this.entry.getFileSize();
			this.filePath = this.entry.getSourceUrl();
		} else if (this.type == 2) {
			this.fileId = this.entry.getName();
			this.fileSize = this.entry.getIndex();
			this.filePath = this.entry.getHdUrl();
		} else if (this.type == 3) {
			this.fileId = this.entry.getCaption();
			this.fileSize = this.entry.getRotation();
			this.filePath = this.entry.getImageUrl();
		}
	}

	@Override
	public void startRequest() {
		CinPacket request = NameRequestHandler.createFlaggedRequest(this.fileId, this.fileSize);
		sendRequest(request);
	}

	@Override
	public void finishTransfer() {
		super.finishTransfer();
		if (this.type == 1) {
			CoreContext.getInstance().manager.getSessionHandler().enqueueFavoriteOrigin(2, this.position, this.chatType,
					this.message, this.peerId, this.requestId);
		} else if (this.type == 2) {
			// The caption check uses the entry read when the task was built.
			if (this.entry.hasCaption()) {
				CoreContext.getInstance().manager.getSessionHandler().enqueueFavoriteOrigin(3, this.position, this.chatType,
						this.message, this.peerId, this.requestId);
			} else if (this.position == this.message.getItems().size() - 1) {
				sendUploadMessage();
			} else {
				CoreContext.getInstance().manager.getSessionHandler().enqueueFavoriteOrigin(1, this.position + 1, this.chatType,
						this.message, this.peerId, this.requestId);
			}
		} else if (this.type == 3) {
			if (this.position == this.message.getItems().size() - 1) {
				sendUploadMessage();
			} else {
				CoreContext.getInstance().manager.getSessionHandler().enqueueFavoriteOrigin(1, this.position + 1, this.chatType,
						this.message, this.peerId, this.requestId);
			}
		}
	}

	private void sendUploadMessage() {
		CinPacket packet = MessageConverter.buildMessage(true, this.chatType, CoreContext.getInstance().activeUser.userId, this.peerId,
				this.message);

		// A new FavoriteListener is made for each send. The packet is wrapped in a record request
		// with the numeric requestId and sent with the bundle label.
		FavoriteListener listener = new FavoriteListener();
		listener.sendMessageWithArg(RecordHandler.createRecordRequest(this.requestId, packet), this.message.getLabel());
	}

	@Override
	public void onSelect(String requestId) {
		super.onSelect(requestId);
	}

	@Override
	public void onSeeked() {
	}

	@Override
	public boolean cancelForPeer(String opId) {
		return false;
	}
}
