/*
 * Exposes the share-extension bridge as replaceable function values, each returning a fixed
 * negative result here (false or null), so callers see the bridge as unavailable with nothing
 * pending.
 */
package uts.sdk.modules.fenvodexShareExtension

val isShareBridgeAvailable: () -> Boolean = { false }
val getPendingShareManifestPath: () -> String? = { null }
val readShareManifest: (manifestPath: String) -> String? = { _ -> null }
val clearPendingShareManifest: (manifestPath: String) -> Boolean = { _ -> false }
val writeShareExtensionDeviceContext: (contextJson: String) -> Boolean = { _ -> false }

/**
 * Each ByJs wrapper forwards its argument unchanged to the function value of the same name.
 */
fun isShareBridgeAvailableByJs(): Boolean = isShareBridgeAvailable()
fun getPendingShareManifestPathByJs(): String? = getPendingShareManifestPath()
fun readShareManifestByJs(manifestPath: String): String? = readShareManifest(manifestPath)
fun clearPendingShareManifestByJs(manifestPath: String): Boolean = clearPendingShareManifest(manifestPath)
fun writeShareExtensionDeviceContextByJs(contextJson: String): Boolean = writeShareExtensionDeviceContext(contextJson)
