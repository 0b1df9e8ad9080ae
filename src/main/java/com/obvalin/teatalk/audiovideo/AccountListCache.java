/*
 * Holds the current account's messages, queried once from MessageDao by the account's user id at
 * construction; clear() empties that same list in place and does not reload it.
 */
package com.obvalin.teatalk.audiovideo;

import com.obvalin.teatalk.application.RCSAppContext;
import com.obvalin.teatalk.database.dao.MessageDao;
import com.obvalin.teatalk.model.OutgoingMessage;

import java.util.List;

public class AccountListCache
{
	private List<OutgoingMessage> entries;
	public AccountListCache() {
		load();
	}
	private void load()
	{
		this.entries = MessageDao.queryAll(RCSAppContext.getInstance().getContext().getContentResolver(),RCSAppContext.getInstance().mAccount.userId);		
	}
	public void clear()
	{
		this.entries.clear();
	}
}
