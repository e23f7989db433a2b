package uts.sdk.modules.zHttpClient;

/**
 * 合并资源类
 *
 */

public final class R {
    private R() { }
}
