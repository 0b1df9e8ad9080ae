/*
 * Creates a SyncGroup with a fresh random hex groupId and a new TransferDescriptor owner; all
 * other fields keep their defaults.
 */
package com.obvalin.teatalk.sync2;

import com.dalnetix.cache.CinUtils;
import com.obvalin.teatalk.conversation.TransferDescriptor;

public class SyncGroupFactory {
	public static SyncGroup createGroup() {
		SyncGroup group = new SyncGroup();
		group.groupId = CinUtils.randomUuidHex();
		group.owner = new TransferDescriptor();
		return group;
	}
}
