/*
 * Downloads one of three files of a single MediaTransfer, chosen by type, and chains the rest
 * through enqueueFavoriteFile. Type 1 is followed by type 2, unless the message's getType() is 9,
 * in which case the message is shared at once. Type 2 is followed by type 3 only when an original
 * path exists, and type 3 always ends with the share to peerId. Once cancelForPeer sets paused,
 * the finish, failure and progress callbacks do nothing.
 */
package com.obvalin.teatalk.transfer;

import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.broker.handler.NameRequestHandler;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.messaging.MessageConverter;
import com.obvalin.teatalk.sync.MessageDispatcher;
import com.obvalin.teatalk.conversation.MediaTransfer;

public class MediaDownloadTask extends FileTransferTask {

	private int type;
	private MediaTransfer message;
	private String peerId;
	private boolean paused;
	private int chatType;
	private String requestId;

	public MediaDownloadTask(int chatType, int type, String peerId, MediaTransfer message, String requestId) {
		this.paused = false;
		this.type = type;
		this.message = message;
		this.peerId = peerId;
		this.requestId = requestId;
		this.chatType = chatType;
		if (this.type == 1) {
			this.fileId = message.getThumbnailName();
			this.fileSize = message.getFileSize();
			this.filePath = message.getLocalPath();
		} else if (this.type == 2) {
			this.fileId = message.getSourceName();
			// The type 2 size is read from getType(), the same value finishTransfer compares with
			// 9.
			this.fileSize = message.getType();
			this.filePath = message.getRemoteUrl();
		} else if (this.type == 3) {
			this.fileId = message.getOriginalPath();
			this.fileSize = message.getThumbnailSize();
			this.filePath = message.getThumbnailUrl();
		}
	}

	@Override
	public void startRequest() {
		CinPacket request;
		if (this.chatType == 2) {
			// The third argument is -1 for chatType 2, getEnd() for chatType 1 and getStart()
			// otherwise.
			request = NameRequestHandler.createRequest(this.fileId, this.fileSize, -1L);
		} else if (this.chatType == 1) {
			request = NameRequestHandler.createRequest(this.fileId, this.fileSize, this.message.getEnd());
		} else {
			request = NameRequestHandler.createRequest(this.fileId, this.fileSize, this.message.getStart());
		}

		sendRequest(request);
	}

	@Override
	public void finishTransfer() {
		if (!this.paused) {
			// The base cleanup runs before the next step is queued or the share is sent.
			super.finishTransfer();
			if (this.type == 1) {
				if (this.message.getType() == 9) {
					sendShare();
				} else {
					CoreContext.getInstance().manager.getSessionHandler().enqueueFavoriteFile(2, this.chatType, this.peerId,
							this.message, this.requestId);
				}
			} else if (this.type == 2) {
				if (this.message.hasOriginalPath()) {
					CoreContext.getInstance().manager.getSessionHandler().enqueueFavoriteFile(3, this.chatType, this.peerId,
							this.message, this.requestId);
				} else {
					sendShare();
				}
			} else if (this.type == 3) {
				sendShare();
			}
		}
	}

	@Override
	public void onSelect(String requestId) {
		if (!this.paused) {
			super.onSelect(requestId);
			MessageDispatcher.sendStatus(this.peerId, this.message.getLabel(), 3, 0L, true);
		}
	}

	@Override
	public void onSeeked() {
		if (!this.paused) {
			if (this.type == 2) {
				MessageDispatcher.notifyTransProcessDefault(this.peerId, this.message.getLabel(), this.offset, true);
			} else if (this.type == 3) {
				// Adds getType(), the type 2 size, so progress carries on past the type 2 file: a
				// 4000-byte type 2 file plus offset 500 reports 4500.
				MessageDispatcher.notifyTransProcessDefault(this.peerId, this.message.getLabel(), this.offset + this.message.getType(), true);
			}
		}
	}

	@Override
	public boolean cancelForPeer(String opId) {
		if (opId.equals(this.message.getLabel())) {
			CinPacket request = createNameRequest(this.fileId);
			sendRequest(request);
			this.paused = true;
			// Unlike the failure status, the cancel status carries -1 instead of 0.
			MessageDispatcher.sendStatus(this.peerId, opId, 3, -1L, true);
			return true;
		}
		
		return false;
	}

	// The finished file goes out as a message to the peer; the reply is matched by requestId.
	private void sendShare() {
		CoreContext.getInstance().manager.getMessageHandler().sendWithObject(MessageConverter.buildMessage(true, this.chatType,
				CoreContext.getInstance().activeUser.userId, this.peerId, this.message), this.requestId);
	}
}
