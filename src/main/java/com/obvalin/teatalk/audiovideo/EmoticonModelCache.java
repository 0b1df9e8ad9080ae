/*
 * Holds a resolver and a model list that starts empty. loadModels and onReceive have empty bodies,
 * so the list stays empty after construction and broadcasts change nothing.
 */
package com.obvalin.teatalk.audiovideo;

import android.content.ContentResolver;
import android.os.Bundle;

import com.android.api.broadcast.DataBroadcast;
import com.obvalin.teatalk.model.EmoticonModel;

import java.util.ArrayList;
import java.util.List;

public class EmoticonModelCache implements DataBroadcast.DataBroadcasterListener
{
	private ContentResolver resolver = null;
	private List<EmoticonModel> models = new ArrayList<EmoticonModel>();
	
	public EmoticonModelCache(ContentResolver resolver){
		this.resolver = resolver;
		loadModels();
	}
	
	private void loadModels(){
		
	}

	@Override
	public void onReceive(String action, int message, Bundle bundle) {
		
	}

    private static final String TAG = EmoticonModelCache.class.getSimpleName();
}
