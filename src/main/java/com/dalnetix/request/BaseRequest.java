/*
 * Base for requests sent as an HTTP GET to the url a subclass builds, with an optional body. A
 * response is decoded with StringCodec and parsed as a CinMessage. Response code -128 goes to the
 * subclass's handleResponse; any other code, or a timeout, goes to callback.onResult with the body
 * text or null as the error. Subclasses can override isValid to suppress that onResult call.
 */
package com.dalnetix.request;

import com.dalnetix.cache.StringCodec;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessageParser;
import com.dalnetix.http.HttpClient;
import com.dalnetix.http.handler.ResponseHandler;
import com.dalnetix.http.HttpMethod;
import com.dalnetix.http.HttpRequest;
import com.dalnetix.http.HttpResponse;

import java.net.URL;

public abstract class BaseRequest {
	public static interface Callback {
		public void onResult(String error);
	}
	
	protected String url;
	protected Callback callback;
	protected byte[] body;
	
	public void setCallback(Callback cb) {
		this.callback = cb;
	}
	
	public abstract void handleResponse(CinMessage resp);
	/**
	 * The default accepts every response; on a timeout it is called with null.
	 */
	protected boolean isValid(CinMessage response) {
		return true;
	}

	public void execute() throws Exception {
		final URL u = new URL(url);
		System.out.println("GET:" + u);
		HttpRequest request = new HttpRequest(HttpMethod.GET, u);
		if(body != null)
			request.setBody(body);
		HttpClient.getInstance().send(request, new ResponseHandler(){

			@Override
			public void onTimeout(HttpRequest request) {
				System.out.println("BaseRegisterHandler:Time out");
				if(isValid(null))
					callback.onResult(null);
			}

			@Override
			public void onResponse(HttpResponse resp) {
				CinMessage ret = CinMessageParser.parse(StringCodec.decode(resp.getContent()));
				System.out.println("Resp Ok:" + ret.toString());
				if(ret.isResponseCode((byte)-128)) {
					handleResponse(ret);
				} else {
					String error = null;
					// A non-success response without a body reports a null error, the same as a
					// timeout.
					if(ret.getBody() != null) {
						error = ret.getBody().getString();
					}
					if(isValid(ret))
						callback.onResult(error);
				}
			}});
	}
}
