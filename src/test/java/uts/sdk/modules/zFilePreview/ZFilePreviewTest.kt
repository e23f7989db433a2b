/*
 * Tests the file-preview module and the share-extension stubs under Robolectric. Each test hands a
 * fresh application to the host and writes docs/report.pdf into its files folder. The entries are
 * then called directly, and the started activities are read back from the shadow of the
 * application or of a given activity. The preview and share intents arrive wrapped in a chooser.
 * The inner intent carries a content URI from the module's FileProvider authority. Copy, MIME
 * lookup, the Android fallbacks and the unavailable share bridge are checked through return
 * values.
 */
package uts.sdk.modules.zFilePreview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import app.fenvodex.link.Calls
import app.fenvodex.link.startHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.fenvodexShareExtension.clearPendingShareManifestByJs
import uts.sdk.modules.fenvodexShareExtension.getPendingShareManifestPathByJs
import uts.sdk.modules.fenvodexShareExtension.isShareBridgeAvailableByJs
import uts.sdk.modules.fenvodexShareExtension.readShareManifestByJs
import uts.sdk.modules.fenvodexShareExtension.writeShareExtensionDeviceContextByJs
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ZFilePreviewTest {
    private val app = startHost()
    private val file = File(app.filesDir, "docs/report.pdf").apply { parentFile!!.mkdirs(); writeText("pdf") }

    init {
        // FileProvider keeps its roots in a static cache, and every test has new app folders.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
    }

    private fun options(path: String, title: String? = null) = FilePreviewOptionsJSONObject().apply { filePath = path; this.title = title }

    /**
     * Checks that the started intent is a chooser and returns the VIEW or SEND intent it wraps.
     */
    private fun inner(chooser: Intent): Intent {
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun openPreviewStartsAChooserAroundView() {
        val result = openNativePreviewByJs(options("file://" + file.path, "Open with"))
        assertTrue(result.success)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals("Open with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val view = inner(chooser)
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content", view.data!!.scheme)
        assertEquals("app.fenvodex.link.z_file_preview_provider", view.data!!.authority)
        assertEquals("application/pdf", view.type)
        // The read grant is needed for the receiving app to open the content URI.
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        val missing = openNativePreviewByJs(options(file.path + ".none"))
        assertFalse(missing.success)
        // A missing file gives success false and an errMsg made of the module's prefix followed by
        // the path as passed.
        assertEquals("文件不存在: " + file.path + ".none", missing.errMsg)
    }

    @Test
    fun theHostsActivityStartsTheChooserWithTheDefaultTitle() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Once an activity is handed to the host, the chooser is started from that activity; with
        // no title option the default title is used.
        startHost(activity)
        assertTrue(openNativePreviewByJs(options(file.path)).success)
        assertEquals("选择应用打开文件", shadowOf(activity).nextStartedActivity.getCharSequenceExtra(Intent.EXTRA_TITLE))
    }

    @Test
    fun shareSendsTheFileAsAStream() {
        assertTrue(shareFileWithSystemByJs(options(file.path)).success)
        val send = inner(shadowOf(app).nextStartedActivity)
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/pdf", send.type)
        @Suppress("DEPRECATION")
        assertEquals(FileProvider.getUriForFile(app, "app.fenvodex.link.z_file_preview_provider", file), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun copyTakesFileUrisPathsAndContentUris() {
        val content = FileProvider.getUriForFile(app, "app.fenvodex.link.z_file_preview_provider", file).toString()
        // Each source form copies into its own new folder, so the copy must create missing parent
        // folders; the source is the assert message, naming the form that failed.
        for ((i, source) in listOf("file://" + file.path, file.path, content).withIndex()) {
            val dest = File(app.cacheDir, "new$i/copy.pdf")
            assertTrue(source, copyContentUriToFileByJs(source, dest.path))
            assertEquals("pdf", dest.readText())
        }
        // A missing source returns false.
        assertFalse(copyContentUriToFileByJs(file.path + ".none", File(app.cacheDir, "x").path))
    }

    @Test
    fun mimeTypesComeFromTheSystemThenTheModulesTable() {
        assertEquals("application/pdf", getMimeType("a.PDF"))
        assertEquals("text/plain", getMimeType("/x/server.log"))
        assertEquals("*/*", getMimeType("/x/README"))
        assertEquals("*/*", getMimeType("/x/a.unknownext"))
    }

    @Test
    fun pickerAndVideoMetaFallBackOnAndroid() {
        val calls = Calls()
        pickFileNativeByJs(calls.callback)
        // On Android the picker answers through the callback with a failure result.
        val picked = calls.next() as PickFileResult
        assertFalse(picked.success)
        assertEquals("Not implemented on Android", picked.errMsg)
        val meta = getVideoMetaAndThumbnailByJs(file.path, null)
        assertFalse(meta.success)
        assertEquals("Fallback to Native.js on Android", meta.errMsg)
    }

    @Test
    fun theShareBridgeIsUnavailable() {
        assertFalse(isShareBridgeAvailableByJs())
        assertNull(getPendingShareManifestPathByJs())
        assertNull(readShareManifestByJs("/m"))
        assertFalse(clearPendingShareManifestByJs("/m"))
        assertFalse(writeShareExtensionDeviceContextByJs("{}"))
    }
}
