/*
 * Private action strings for alarm and notification-click intents; the receivers compare against
 * the same literal strings.
 */
package uts.sdk.modules.dKeepLive

// 常量定义
private const val ACTION_NOTIFICATION_CLICK = "uts.sdk.modules.dKeepLive.NOTIFICATION_CLICK"
private const val ACTION_ALARM = "uts.sdk.modules.dKeepLive.ALARM"
