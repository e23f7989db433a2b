package uts.sdk.modules.zHttpServer;

/**
 * 合并资源类
 *
 */

public final class R {
private R() { }
}
