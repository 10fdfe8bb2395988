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
        return "https://" + DEFAULT_HOSTNAME + ":8088/ZWsWeb/";
    }

    public static boolean isDefaultHostHttp(String host){
        if(host == null){
            return false;
        }
        return host.matches("(https?://)?www\\.app-host\\.example.*");
    }

    /**
     * 电子书阅读时的文字大小
     */
    public static final float ZPLAYER_TEXT_SIZE = 17f;
}
