package com.obvalin.teatalk.config;

/**
 * Server addresses. The host comes from the system property social.cin (this machine by default):
 * nav and checkpwd over HTTP on port 18082, the CIN socket on port 18083.
 */
public class AppDefaults {
    public static final String HOST = System.getProperty("social.cin", "127.0.0.1");
    public static final String[] navUrls = {HOST + ":18082"};
    public static final String[] gatewayUrls = {HOST + ":18082"};
    public static int serverIndex = 0;
    public static final String DEFAULT_SERVER_IPENDPOINT = HOST + ":18083";
    public static final String ENV = "local";
}
