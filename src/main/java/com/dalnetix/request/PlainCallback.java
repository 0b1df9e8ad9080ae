/*
 * Marker subtype of BaseRequest.Callback that adds no methods of its own.
 */
package com.dalnetix.request;

public interface PlainCallback extends BaseRequest.Callback {
	
}
