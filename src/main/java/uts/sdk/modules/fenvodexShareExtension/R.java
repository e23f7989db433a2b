package uts.sdk.modules.fenvodexShareExtension;

/**
 * 合并资源类
 *
 */

public final class R {
    private R() { }
}
