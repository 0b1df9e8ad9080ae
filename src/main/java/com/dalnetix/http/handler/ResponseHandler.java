package com.dalnetix.http.handler;

import com.dalnetix.http.HttpRequest;
import com.dalnetix.http.HttpResponse;

/**
 * Outcome of HttpClient.send: the response, or onTimeout when none came (no connection, or no
 * reply within the client's timeout).
 */
public interface ResponseHandler
{
	void onResponse(HttpResponse response);

	void onTimeout(HttpRequest request);
}
