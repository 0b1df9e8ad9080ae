/*
 * Uploads up to three files of one MediaTransfer in sequence, with type choosing which, and sends
 * the share message after the last one. Finishing type 1 queues type 2 through
 * enqueueFavoriteThumb, unless the share's getType() is 9. Type 2 queues type 3 only when an
 * original path exists, and type 3 always sends.
 */
package com.obvalin.teatalk.transfer;

import com.dalnetix.broker.handler.NameRequestHandler;
import com.dalnetix.broker.handler.RecordHandler;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.messaging.MessageConverter;
import com.obvalin.teatalk.sync.FavoriteListener;
import com.obvalin.teatalk.conversation.MediaTransfer;

public class ShareUploadTask extends FileTransferTask {

	private MediaTransfer share;
	private String peerId;
	private int type;
	private int chatType;
	private int requestId;

	public ShareUploadTask(int type, int chatType, MediaTransfer share, String peerId, int requestId) {
		this.type = type;
		this.share = share;
		this.peerId = peerId;
		this.chatType = chatType;
		this.requestId = requestId;

		if (this.type == 1) {
			this.fileId = share.getThumbnailName();
			this.fileSize = share.getFileSize();
			this.filePath = share.getLocalPath();
		} else if (this.type == 2) {
			this.fileId = share.getSourceName();
			// Type 2 takes its size from getFileSize(), the same getter as type 1.
			this.fileSize = share.getFileSize();
			this.filePath = share.getRemoteUrl();
		} else if (this.type == 3) {
			this.fileId = share.getOriginalPath();
			this.fileSize = share.getThumbnailSize();
			this.filePath = share.getThumbnailUrl();
		}
	}

	@Override
	public void startRequest() {
		CinPacket request = NameRequestHandler.createFlaggedRequest(this.fileId, this.fileSize);
		sendRequest(request);
	}

	@Override
	public void finishTransfer() {
		// The base cleanup drops the active task before any follow-up is queued.
		super.finishTransfer();
		
		if (this.type == 1) {
			if (this.share.getType() == 9) {
				sendUploadMessage();
			} else {
				CoreContext.getInstance().manager.getSessionHandler().enqueueFavoriteThumb(2, this.chatType, this.share, this.peerId, this.requestId);
			}
		} else if (this.type == 2) {
			if (this.share.hasOriginalPath()) {
				CoreContext.getInstance().manager.getSessionHandler().enqueueFavoriteThumb(3, this.chatType, this.share, this.peerId, this.requestId);
			} else {
				sendUploadMessage();
			}
		} else if (this.type == 3) {
			sendUploadMessage();
		}
	}

	private void sendUploadMessage() {
		CinPacket packet = MessageConverter.buildMessage(true, this.chatType, CoreContext.getInstance().activeUser.userId, this.peerId,
				this.share);

		// The built message is wrapped in a record request with requestId and sent through a new
		// FavoriteListener under the share's label.
		FavoriteListener listener = new FavoriteListener();
		listener.sendMessageWithArg(RecordHandler.createRecordRequest(this.requestId, packet), this.share.getLabel());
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
		// Peer cancel is not supported; the result is always false.
		return false;
	}
}
