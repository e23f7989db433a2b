package uts.sdk.modules.zWifiHotspot;

/**
 * 合并资源类
 *
 */

public final class R {
    private R() { }
}
