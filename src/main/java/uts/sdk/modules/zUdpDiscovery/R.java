package uts.sdk.modules.zUdpDiscovery;

/**
 * 合并资源类
 *
 */

public final class R {
    private R() { }
}
