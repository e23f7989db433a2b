package uts.sdk.modules.dKeepLive;

/**
 * 合并资源类
 *
 */

public final class R {
    private R() { }
}
