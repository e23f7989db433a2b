/*
 * Result of reading video metadata, with width, height, duration and thumbnail path marked
 * JsonNotNull and an optional errMsg.
 */
package uts.sdk.modules.zFilePreview

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class VideoMetaResult(
    var success: Boolean = false,
    @JsonNotNull var width: Number,
    @JsonNotNull var height: Number,
    @JsonNotNull var duration: Number,
    @JsonNotNull var thumbnailPath: String,
    var errMsg: String? = null
) : UTSObject()
