/*
 * Marker subtype of BaseRequest.Callback with onResult as its only method.
 */
package com.dalnetix.request;

public interface SimpleCallback extends BaseRequest.Callback {

}
