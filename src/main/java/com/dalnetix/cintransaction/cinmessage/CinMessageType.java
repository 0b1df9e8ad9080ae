package com.dalnetix.cintransaction.cinmessage;

/**
 * Whether a message is a request (its type is a method, 0 or above) or a response (a status code
 * below 0).
 */
public enum CinMessageType {
	CinRequest, CinResponse
}
