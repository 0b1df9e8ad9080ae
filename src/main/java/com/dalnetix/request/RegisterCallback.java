/*
 * Marker subtype of BaseRequest.Callback; it declares no methods beyond onResult.
 */
package com.dalnetix.request;

public interface RegisterCallback extends BaseRequest.Callback {

}
