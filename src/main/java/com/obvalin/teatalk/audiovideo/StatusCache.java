/*
 * Extends ToggleState and keeps a resolver. initialize runs before the resolver is assigned, and
 * both it and onReceive have empty bodies, so pendingItems stays null.
 */
package com.obvalin.teatalk.audiovideo;

import android.content.ContentResolver;
import android.os.Bundle;

import com.android.api.broadcast.DataBroadcast;
import com.obvalin.teatalk.model.AccountInfo;

import java.util.ArrayList;

public class StatusCache extends ToggleState implements DataBroadcast.DataBroadcasterListener
{	
	private ArrayList<AccountInfo> pendingItems = null;
	private ContentResolver resolver = null;
	
	public StatusCache(ContentResolver resolver){
		initialize();
		
		this.resolver = resolver;
	}
	
	public void initialize(){
		
	}

	@Override
	public void onReceive(String action, int type, Bundle bundle) { 
				
	}
}
