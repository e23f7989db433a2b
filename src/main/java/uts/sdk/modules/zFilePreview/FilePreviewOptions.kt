package uts.sdk.modules.zFilePreview

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Without a title the chooser shows the module's default one.
 */
open class FilePreviewOptions(
    @JsonNotNull var filePath: String,
    var title: String? = null
) : UTSObject()
