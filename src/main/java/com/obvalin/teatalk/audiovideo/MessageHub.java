package com.obvalin.teatalk.audiovideo;

/**
 * State of the second call manager, which counts as a call in progress while it is active,
 * running or connected.
 */
public interface MessageHub {
    boolean isActive();

    boolean isRunning();

    boolean isConnected();
}
