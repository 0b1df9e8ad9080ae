/*
 * Runs chunked file transfers driven by NameRequestHandler callbacks, with offset, stream and
 * fileSize as the shared progress state. A subclass builds the opening request in startRequest.
 * onAckWithIndex opens the file at the given index, and sendChunks sends up to five 8 KiB chunks
 * followed by a lookup request. onRemove finishes once offset has reached fileSize and otherwise
 * sends another round, while onAck finishes directly. finishTransfer and onSelect both drop the
 * task from the session handler's active tasks.
 */
package com.obvalin.teatalk.transfer;

import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.broker.handler.NameRequestHandler;
import com.obvalin.teatalk.application.CoreContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class FileTransferTask extends NameRequestHandler implements NameRequestHandler.NameCallback {

	protected String fileId;
	protected String filePath;
	protected int fileSize;
	protected int offset = 0;
	protected FileInputStream stream;
	protected byte[] chunkBuffer;

	/**
	 * Bounds the iterations of one sendChunks round, so at most five chunks go out before each
	 * lookup request; a failed read also uses up an iteration.
	 */
	private int maxRetries = 5;
	private int chunkSize = 8 * 1024;

	public void sendRequest(CinPacket request) {
		// Registers this task as the callback before sending, so replies reach its handlers.
		init(CoreContext.getInstance().listener, this);
		super.sendRequest(request);
	}

	public void seek(int offset) throws IOException {
		// The stream is opened once, and only when the file exists with a length equal to
		// fileSize; any other case throws FileNotFoundException.
		if (this.stream == null) {
			File chunkFile = new File(this.filePath);
			long chunkSize = chunkFile.length();

			if (!chunkFile.exists()) {
				throw new FileNotFoundException(this.filePath);
			} else if (chunkSize != this.fileSize) {
				throw new FileNotFoundException(this.filePath);
			} else
				this.stream = new FileInputStream(chunkFile);
		}

		if (offset > 0) {
			this.stream.getChannel().position(offset);
			this.offset = offset;
		}

		if (this.offset > 0)
			onSeeked();
	}

	// Returns the next part of the file, or null once the whole file has been read.
	public synchronized byte[] readChunk() throws IOException {
		byte[] resultData = null;

		// At the end the stream is closed and null is returned, which ends the sendChunks loop.
		if (this.offset == this.fileSize) {
			closeStream(true);
		} else if (this.offset != this.fileSize) {
			// A full chunk is used while more than chunkSize bytes remain; otherwise the remainder
			// is read. With fileSize 20000 the reads are 8192, 8192, then 3616 bytes, then null.
			if (this.offset < this.fileSize - this.chunkSize) {
				this.chunkBuffer = new byte[this.chunkSize];
			} else if ((this.fileSize % this.chunkSize == 0) && (this.fileSize > this.offset)) {
				this.chunkBuffer = new byte[this.fileSize - this.offset];
			} else {
				this.chunkBuffer = new byte[this.fileSize - this.offset];
			}

			this.stream.read(this.chunkBuffer);
			this.offset += this.chunkBuffer.length;

			resultData = this.chunkBuffer;
		}

		return resultData;
	}

	public synchronized void closeStream(boolean finish) throws IOException {
		if (this.stream != null) this.stream.close();
		this.stream = null;
	}

	public String getFileId() {
		return this.fileId;
	}

	public void sendChunks() {
		byte[] data;
		CinPacket request;
		
		// An IOException reports failure through onSelect, but the loop still goes on to its next
		// iteration.
		for (int i = 0; i < maxRetries; i++) {
			try {
				data = this.readChunk();
				if (data == null) break;
				
				request = NameRequestHandler.createBlobRequest(this.fileId, data);
				sendWithoutEvent(request);
			} catch (IOException ex) {
				ex.printStackTrace();
				onSelect(this.fileId);
			}
		}
		
		// Sent after every round, even when the file ended early.
		request = NameRequestHandler.createLookupRequest(this.fileId);
		sendRequest(request);
	}

	@Override
	public void onRemove(String fileId) {
		if (this.offset == this.fileSize) {
			finishTransfer();
		} else {
			this.onSeeked();
			sendChunks();
		}
	}

	/**
	 * Resumes at the given index. If the seek fails, the failure is reported and no chunks are
	 * sent.
	 */
	@Override
	public void onAckWithIndex(String fileId, int index) {
		try {
			this.seek(index);
		} catch (IOException ex) {
			ex.printStackTrace();
			this.onSelect(fileId);
			return;
		}
		
		sendChunks();
	}

	@Override
	public void onAck(String fileId) {
		finishTransfer();
	}

	public void finishTransfer() {
		if (this.stream != null) {
			try {
				this.stream.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			this.stream = null;
		}

		CoreContext.getInstance().manager.getSessionHandler().removeActiveTask(this.fileId);
	}

	@Override
	public void onSelect(String requestId) {
		CoreContext.getInstance().manager.getSessionHandler().removeActiveTask(this.fileId);
	}

	public abstract void startRequest();

	public abstract boolean cancelForPeer(String opId);

	public void onSeeked() {
	}
}
