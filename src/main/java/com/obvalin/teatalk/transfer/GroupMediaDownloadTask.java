/*
 * Downloads the files of a multi-item TransferBundle one at a time: position picks the PageEntry,
 * and type (1 to 3) picks which of its three files. Each finished download queues the next step
 * through enqueueFavoriteMsg. Type 1 leads to type 2 of the same item, and type 2 leads to type 3
 * if the item has a caption. Otherwise downloadNext moves on to type 1 of the next item. After the
 * last item the whole bundle goes to peerId as a message. Once cancelForPeer sets paused, the
 * finish, failure and progress callbacks do nothing.
 */
package com.obvalin.teatalk.transfer;

import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.broker.handler.NameRequestHandler;
import com.dalnetix.message.PageEntry;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.messaging.MessageConverter;
import com.obvalin.teatalk.sync.MessageDispatcher;
import com.obvalin.teatalk.conversation.TransferBundle;

public class GroupMediaDownloadTask extends FileTransferTask {

	private boolean paused;
	private TransferBundle message;
	private String peerId;
	private int type;
	private String requestId;
	private int chatType;
	private int position;
	private PageEntry group;

	public GroupMediaDownloadTask(int chatType, int position, int type, String peerId, TransferBundle message, String requestId) {
		this.message = message;
		this.peerId = peerId;
		this.type = type;
		this.requestId = requestId;
		this.chatType = chatType;
		this.position = position;

		this.group = message.getItem(this.position);
		// Each type takes its id, size and local path from different getters of the entry; any
		// other type leaves all three unset.
		if (this.type == 1) {
			this.fileId = this.group.getThumbPath();
			this.fileSize = this.group.getFileSize();
			this.filePath = this.group.getSourceUrl();
		} else if (this.type == 2) {
			this.fileId = this.group.getName();
			this.fileSize = this.group.getIndex();
			this.filePath = this.group.getHdUrl();
		} else if (this.type == 3) {
			this.fileId = this.group.getCaption();
			this.fileSize = this.group.getRotation();
			this.filePath = this.group.getImageUrl();
		}
	}

	@Override
	public void startRequest() {
		CinPacket request;
		// The third argument is -1 for chatType 2, getEnd() for chatType 1 and getStart() for any
		// other value.
		if (this.chatType == 2) {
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
		// While paused not even the base cleanup runs, so the stream and the active-task entry
		// stay as they are.
		if (!this.paused) {
			super.finishTransfer();
			if (this.type == 1) {
				CoreContext.getInstance().manager.getSessionHandler().enqueueFavoriteMsg(2, this.position, this.chatType, this.peerId,
						this.message, this.requestId);
			} else if (this.type == 2) {
				if (this.message.getItem(this.position).hasCaption()) {
					CoreContext.getInstance().manager.getSessionHandler().enqueueFavoriteMsg(3, this.position, this.chatType, this.peerId,
							this.message, this.requestId);
				} else {
					downloadNext();
				}
			} else if (this.type == 3) {
				downloadNext();
			}
		}
	}

	private void downloadNext() {
		// With three items, finishing item 2 sends the share, while finishing item 0 queues type 1
		// for item 1.
		if (this.position == this.message.getItemCount() - 1) {
			sendShare();
		} else {
			CoreContext.getInstance().manager.getSessionHandler().enqueueFavoriteMsg(1, this.position + 1, this.chatType, this.peerId,
					this.message, this.requestId);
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
				MessageDispatcher.notifyTransProcess(this.peerId, this.message.getLabel(), this.offset, this.position, true);
			} else if (this.type == 3) {
				// getIndex() is the type 2 file size, so progress carries on from where that file
				// ended. With 5000 bytes there and offset 1200 here, 6200 is reported.
				MessageDispatcher.notifyTransProcess(this.peerId, this.message.getLabel(), this.offset + this.group.getIndex(), this.position, true);
			}
		}
	}

	@Override
	public boolean cancelForPeer(String opId) {
		// Only a task whose bundle label matches opId stops. It sends a name request for fileId
		// and then ignores later callbacks.
		if (opId.equals(this.message.getLabel())) {
			CinPacket request = createNameRequest(this.fileId);
			sendRequest(request);
			this.paused = true;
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
