package uts.sdk.modules.zFilePreview

import io.dcloud.uts.UTSObject

/**
 * errMsg is set only when success is false.
 */
open class FilePreviewResult(
    var success: Boolean = false,
    var errMsg: String? = null
) : UTSObject()
