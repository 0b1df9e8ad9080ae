/*
 * Keeps a lazily loaded list of emoticon packages and updates their progress and status from
 * broadcasts. The constructor registers for download-status and install actions, keeps the
 * resolver and resets stored package status. Download-status broadcasts find a package by token or
 * file id and set its downloaded size or status 5. Install broadcasts find it by the "KEY" file
 * id, then either record the thumbnail path, set status 8 and notify the UI, or set status 9. Both
 * lookups load the list from EmoticonPackageDao on first use.
 */
package com.obvalin.teatalk.audiovideo;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.api.broadcast.DataBroadcast;
import com.obvalin.teatalk.application.RCSAppContext;
import com.obvalin.teatalk.database.dao.EmoticonPackageDao;
import com.obvalin.teatalk.model.UserInfo2;

import java.util.Comparator;
import java.util.List;

public class EmoticonManager implements DataBroadcast.DataBroadcasterListener
{
	private ContentResolver resolver = null;
    private List<UserInfo2> emoticons;
    private BroadcastReceiver receiver = null;

    public static String currentId = null;

    private static final String TAG = EmoticonManager.class.getSimpleName();
	
	public EmoticonManager(ContentResolver resolver){
		
		registerReceiver6();
		this.resolver = resolver;

        EmoticonPackageDao.resetStatus(resolver);
	}

    @Override
    public void onReceive(String action, int type, Bundle bundle)
    {
        if ("NOTIFY_EMOTICON_DOWNLOAD_STATUS".equals(action))
        {
            switch (type)
            {
                case 1048577:
                {
                    // "index" is read as an int size here, while type 1048580 reads the same key
                    // as a long id.
                    int currentSize = bundle.getInt("index");
                    String token = bundle.getString("token");
                    UserInfo2 item = findByToken(token);
                    if (item != null)
                    {
                        item.setDownloaded(currentSize);
                    }
                    break;
                }
                case 1048580:
                {
                    long taskId = bundle.getLong("index");
                    UserInfo2 item = findByIndex(taskId);
                    if (item != null)
                    {
                        item.setStatus(5);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        else if (action.equals("NOTIFY_EMOTICON_INSTALL"))
        {
            // The install outcome is chosen by type: 1048579 takes the success path, and every
            // other type sets status 9.
            long fileId = bundle.getLong("KEY");
            UserInfo2 item = findByIndex(fileId);
            if (item != null)
            {
                if (type == 1048579)
                {
                    // The thumbnail path is queried before status 8 is set and the UI completion
                    // broadcast goes out.
                    item.setNormalPath(EmoticonPackageDao.queryPanelThumbPath(resolver,item.getFileId()));
                    item.setStatus(8);
                    RCSAppContext.getInstance().getBroadcast()
                            .sendBroadcast("NOTIFY_EMOTICON_INSTALL_UI_COMPLETE", 1048581);

                }
                else
                {
                    item.setStatus(9);
                }
            }
        }
    }

	/**
	 * Matches getFileId against id and returns the first hit, or null; the list is loaded once and
	 * not refreshed afterwards.
	 */
	public UserInfo2 findByIndex(long id) {

        if (emoticons == null)
        {
            loadEmoticons();
        }
        for (UserInfo2 i : emoticons)
        {
            if (i.getFileId() == id)
            {
                return i;
            }
        }
		return null;
	}
	
	/**
	 * Matches the package file name against the token; like findByIndex it loads the list on first
	 * call.
	 */
	public UserInfo2 findByToken(String token) {
		
		if(emoticons == null)
		{
			loadEmoticons();
		}
		for (UserInfo2 i : emoticons) {
            if (i.getFileName().equals(token))
            {
				return i;
			}
		}
		return null;
	}

    /**
     * Removes only the first entry whose file id is -100000 and then stops, so a second such entry
     * would stay in the list.
     */
    private void loadEmoticons()
    {
        emoticons = EmoticonPackageDao.queryAll(resolver);
        for (int i = 0; i < emoticons.size(); i++)
        {
            if (emoticons.get(i).getFileId() == (long) -100000)
            {
                emoticons.remove(i);
                break;
            }
        }
    }
	
	private void registerReceiver6()
    {
		receiver = RCSAppContext.getInstance().getBroadcast().getReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("NOTIFY_EMOTICON_DOWNLOAD_STATUS");
        intentFilter.addAction("NOTIFY_EMOTICON_INSTALL");

        RCSAppContext.getInstance().getBroadcast().registerReceiver(receiver, intentFilter);
    }
	
	
	/**
	 * Orders packages by ascending uploaded value, using the difference of the two values.
	 */
	private Comparator<UserInfo2> comparator = new Comparator() {

    	@Override
    	public int compare(Object left, Object right)
        {
        	return compareUploaded((UserInfo2)left, (UserInfo2)right);
        }

        public int compareUploaded(UserInfo2 left, UserInfo2 right)
        {
        	return left.getUploaded() - right.getUploaded();
        }
    };
	
}
