package com;

/**
 * The scheme, host and port here are tied to the pattern in isDefaultHostHttp.
 */
public class ZConfig {

    private static final String DEFAULT_HOSTNAME = "www.app-host.example";

    public static String defaultHostName() {
        return DEFAULT_HOSTNAME;
    }

    public static String getDefaultUrl() {
        return zServerUrl("https://" + DEFAULT_HOSTNAME + ":8088/ZWsWeb/");
    }

    /**
     * The setting "xreader.server" (a scheme, host and port, such as http://127.0.0.1:8329), when
     * given, takes the place of the scheme, host and port of a server url.
     */
    public static String zServerUrl(String url) {
        String server = System.getProperty("xreader.server");
        return server == null ? url : url.replaceFirst("^https?://[^/]+", server);
    }

    public static boolean isDefaultHostHttp(String host){
        if(host == null){
            return false;
        }
        return host.matches("(https?://)?www\\.app-host\\.example.*") || host.startsWith(zServerUrl("https://" + DEFAULT_HOSTNAME + "/"));
    }

    /**
     * 电子书阅读时的文字大小
     */
    public static final float ZPLAYER_TEXT_SIZE = 17f;
}
