package cn.calvoro.ipcall;

@SuppressWarnings("all")
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
