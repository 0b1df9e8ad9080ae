/*
 * Uploads one avatar file through the chunked flow of FileTransferTask. startRequest opens the
 * transfer with a flagged request carrying fileId and fileSize. Once the base class finishes, the
 * bytes found through avatarKey are sent as a named payload. A failed transfer also sends a
 * NOTIFY_UPDATE_SELF_AVATAR notice with false to the main side.
 */
package com.obvalin.teatalk.transfer;

import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.broker.handler.AccountHandler;
import com.dalnetix.broker.handler.NameRequestHandler;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.android.api.io.FileUtils2;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalkavsdk.service.guagua.CoreService;

import java.io.File;

public class AvatarUploadTask extends FileTransferTask {

	private String avatarKey;
	private File avatarFile;

	public AvatarUploadTask(String fileId, String avatarKey, String filePath) {
		this.avatarKey = avatarKey;
		this.filePath = filePath;
		this.fileId = fileId;

		this.avatarFile = new File(filePath);
		if (this.avatarFile.exists()) {
			// A missing file leaves fileSize at 0, and the exists check in seek later throws
			// FileNotFoundException.
			this.fileSize = (int) this.avatarFile.length();
		}
	}

	@Override
	public void finishTransfer() {
		super.finishTransfer();

		// The payload bytes are looked up by avatarKey, not read from avatarFile.
		byte[] avatarData = FileUtils2.readFileBytes(CoreContext.getInstance().getContext(), avatarKey);

		CoreContext.getInstance().manager.getEventHandler().sendRequest(AccountHandler.buildNamedPayload(this.fileId, this.fileSize, avatarData));
	}

	@Override
	public void onSelect(String requestId) {
		super.onSelect(requestId);
		CoreService.sendToMain("NOTIFY_UPDATE_SELF_AVATAR", false);
	}

	@Override
	public void startRequest() {
		CinPacket request = NameRequestHandler.createFlaggedRequest(this.fileId, this.fileSize);
		sendRequest(request);
	}

	@Override
	public boolean cancelForPeer(String opId) {
		return false;
	}
}
