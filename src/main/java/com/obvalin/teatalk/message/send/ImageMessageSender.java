/*
 * Handles a parsed group response by building a SyncGroup and saving it with TopicDao. Only when
 * the response carried page entries is the group enqueued on the session handler. Each page entry
 * becomes a TransferRequest whose two paths point under AppConfig.IMAGE_PATH.
 */
package com.obvalin.teatalk.message.send;

import android.content.ContentResolver;
import android.text.TextUtils;

import com.dalnetix.broker.handler.codec.ResponseParser;
import com.dalnetix.message.PageEntry;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.config.AppConfig;
import com.obvalin.teatalk.store.TopicDao;
import com.obvalin.teatalk.conversation.TransferDescriptor;
import com.obvalin.teatalk.conversation.TransferRequest;
import com.obvalin.teatalk.sync2.SyncGroup;
import com.obvalin.teatalk.sync2.SyncGroupFactory;

import java.util.ArrayList;
import java.util.List;

public class ImageMessageSender implements ResponseParser.Callback {

	public ImageMessageSender(long userId) {
		this.userId = userId;
	}

	private long userId;

	@Override
	public void onParsed(long groupId, long version, List<Long> memberIDs, long groupType, String groupName,
			List<PageEntry> pages, String description, long imId) {
		SyncGroup syncGroup = SyncGroupFactory.createGroup();
		// Parameters are stored in fields with different names, for example groupId into version
		// and imId into lastSync; readers of SyncGroup depend on this pairing.
		syncGroup.version = groupId;
		syncGroup.memberCount = version;
		syncGroup.memberIds = memberIDs;
		syncGroup.createdTime = groupType;
		syncGroup.groupName = groupName;
		syncGroup.lastSync = imId;
		syncGroup.state = 2;
		boolean isTaskCreated = false;
		syncGroup.items = new ArrayList<TransferRequest>();
		if (pages != null && !pages.isEmpty()) {
			isTaskCreated = true;

			for (PageEntry datum : pages) {
				TransferRequest subTransferTask = new TransferRequest(
						datum.getName(), datum.getIndex(), datum.getThumbPath(), datum.getFileSize());
				// For example, an entry named abc with thumbPath t1 gives IMAGE_PATH + abc.jpg in
				// description and IMAGE_PATH + t1_thumb.jpg in mimeType.
				subTransferTask.description = AppConfig.IMAGE_PATH
						+ datum.getName() + ".jpg";
				subTransferTask.mimeType = AppConfig.IMAGE_PATH
						+ datum.getThumbPath() + "_thumb.jpg";
				syncGroup.items.add(subTransferTask);
			}
		}

		// With a null or empty description, owner is left as the factory created it.
		if (!TextUtils.isEmpty(description)) {
			syncGroup.owner = new TransferDescriptor();
			syncGroup.owner.filePath = description;
		}
		
		ContentResolver resolver = CoreContext.getInstance().getContext().getContentResolver();
		// The group is saved even when there are no pages, so such a response is stored but never
		// enqueued.
		TopicDao.saveTopic(resolver, syncGroup);

		// 只有存在图片时才启动传输
		if (isTaskCreated) {
			CoreContext.getInstance().manager.getSessionHandler().enqueueRawMessage(syncGroup, 0);
		}
	}
}
