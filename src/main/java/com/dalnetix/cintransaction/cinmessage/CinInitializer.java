package com.dalnetix.cintransaction.cinmessage;

import com.dalnetix.client.AllStarClient;
import com.dalnetix.client.NullLogger;

/**
 * Readies the CIN stack for a client: its classes log through AllStarClient's logger, so one that
 * discards everything stands in until a real one is set.
 */
public class CinInitializer {
	public static void initialize() {
		if (AllStarClient.getLogger() == null) AllStarClient.setLogger(new NullLogger());
	}
}
