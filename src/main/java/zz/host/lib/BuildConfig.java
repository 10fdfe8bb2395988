package zz.host.lib;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
