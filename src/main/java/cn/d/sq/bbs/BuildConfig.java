package cn.d.sq.bbs;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
