/*
 * Preview options in JSON-object form; the ByJs entry points copy them into FilePreviewOptions,
 * and reading filePath before it is set throws.
 */
package uts.sdk.modules.zFilePreview

import io.dcloud.uts.UTSJSONObject

open class FilePreviewOptionsJSONObject : UTSJSONObject() {
    lateinit var filePath: String
    var title: String? = null
}
