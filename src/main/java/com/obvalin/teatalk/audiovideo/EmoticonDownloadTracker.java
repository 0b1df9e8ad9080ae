/*
 * Tracks emoticon transfer tasks by token and updates them from single-emoticon download
 * broadcasts. The constructor first resets the stored emoticon status, then registers for
 * "NOTIFY_SINGLE_EMOTICON_DOWNLOAD". onReceive resolves the token through findEmoticon and sets a
 * retry count or error code according to the broadcast type. It then broadcasts a chat message
 * list refresh. findEmoticon checks the in-memory map first and falls back to EmoticonDao.
 */
package com.obvalin.teatalk.audiovideo;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.api.broadcast.DataBroadcast;
import com.android.api.d.Logger;
import com.obvalin.teatalk.application.RCSAppContext;
import com.obvalin.teatalk.conversation.TransferTask;
import com.obvalin.teatalk.database.dao.EmoticonDao;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class EmoticonDownloadTracker implements DataBroadcast.DataBroadcasterListener
{
	/**
	 * Outer key groups inner token-to-task maps; the only group written here is "-1".
	 */
	private HashMap<String,HashMap<String,TransferTask>> emoticonsByToken = new HashMap<String, HashMap<String,TransferTask>>();
	private BroadcastReceiver receiver = null;
	public EmoticonDownloadTracker() {
		
		EmoticonDao.resetStatus(RCSAppContext.getInstance().getContext().getContentResolver());
		registerReceiver5();
	}
	@Override
	public void onReceive(String action, int type, Bundle bundle) {
	
		if("NOTIFY_SINGLE_EMOTICON_DOWNLOAD".equals(action)){
			
			// Types 1048579 and 1048580 set retry count 2 and 3; type 1048577 copies the bundle's
			// "index" int into the error code.
			String token = bundle.getString("token");
			TransferTask task = findEmoticon(token);
			
			if(task == null)
			{
				Logger.infoFor(this, "onReceive-> type= " + type +
						" no task for token [action=NOTIFY_SINGLE_EMOTICON_DOWNLOAD]");
			}
			else if(type == 1048579)
			{		
				if(task.getRetryCount() != 2)
				{
					task.setRetryCount(2);
				}
				Logger.infoFor(this, "onReceive-> type= " + type +				
						" [action=NOTIFY_SINGLE_EMOTICON_DOWNLOAD]");
				
			}
			else if(type == 1048580)
			{		
				if(task.getRetryCount() != 3)
				{
					task.setRetryCount(3);
				}
				Logger.infoFor(this, "onReceive-> type= " + type +				
						" [action=NOTIFY_SINGLE_EMOTICON_DOWNLOAD]");
				
			}        
			else if(type == 1048577)
			{
				int currentSize = bundle.getInt("index");
				task.setErrorCode(currentSize);
				Logger.infoFor(this, "onReceive-> type= " + type + " / currentSize="	+ currentSize + " [action=NOTIFY_SINGLE_EMOTICON_DOWNLOAD]");
			}
			
			// Sent for every download broadcast, including ones whose token matched no task.
			RCSAppContext.getInstance().getBroadcast().sendBroadcast("NOTIFY_CHAT_MESSAGE_LIST_REFRESH", 0);
		}
		
	}
	
	/**
	 * The first group containing the token wins. On a miss the task is read from EmoticonDao by
	 * file id and cached; null is returned if the database has none.
	 */
	public TransferTask findEmoticon(String token){
		
		TransferTask emoticon = null;
		for (Map.Entry<String, HashMap<String,TransferTask>> item : emoticonsByToken.entrySet()) {
            HashMap<String,TransferTask> m = item.getValue();
            if(m.containsKey(token)) {
            	emoticon = m.get(token);
            	break;
            }
        }
		
		if(emoticon == null)
		{
			emoticon = EmoticonDao.findByFileId(RCSAppContext.getInstance().getContext().getContentResolver(),token);
			
			if(emoticon != null)
			{
				HashMap<String,TransferTask> m = new HashMap<String, TransferTask>();
				m.put(token, emoticon);
				// Replaces the whole "-1" group. After loading tokens t1 and then t2 from the
				// database, only t2 remains cached and t1 is queried again next time.
				emoticonsByToken.put("-1", m);
			}
		}
		
		return emoticon;
	}
	private void registerReceiver5()
    {
		receiver = RCSAppContext.getInstance().getBroadcast().getReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("NOTIFY_SINGLE_EMOTICON_DOWNLOAD");

        RCSAppContext.getInstance().getBroadcast().registerReceiver(receiver, intentFilter);
    }
	
	
	/**
	 * Orders tasks by ascending status, using the difference of the two status values.
	 */
	private Comparator<TransferTask> comparator = new Comparator() {

        @Override
        public int compare(Object left, Object right)
        {
        	return compareStatus((TransferTask)left,(TransferTask)right);
        }

        public int compareStatus(TransferTask left, TransferTask right)
        {
        	return left.getStatus() - right.getStatus();
        }
    };

    private static final String TAG = EmoticonDownloadTracker.class.getSimpleName();
}
