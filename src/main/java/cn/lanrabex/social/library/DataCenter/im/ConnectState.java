/*
 * Enumerates connection states, from connected and connecting to disconnected, kicked offline,
 * failed login and closed.
 */
package cn.lanrabex.social.library.DataCenter.im;

public enum ConnectState{
    KICKED_OFFLINE_BY_OTHER_CLIENT,
    DISCONNECTED,
    CONNECTED,
    CONNECTING,
    UNKNOWN,
    NETWORK_UNAVAILABLE,
    LOGIN_FAILED,
    LOGOUT,
    DISCONNECTED_WITHOUT_WARNING,
    CLOSED_OR_ERROR
}
