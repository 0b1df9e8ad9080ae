/*
 * Declares an empty marker interface with no methods.
 */
package com.obvalin.webrtc;

public interface SessionMarker {
}
