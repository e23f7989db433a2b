/*
 * Result of a file pick; path, name and size are marked JsonNotNull, while errMsg may stay null.
 */
package uts.sdk.modules.zFilePreview

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class PickFileResult(
    var success: Boolean = false,
    @JsonNotNull var path: String,
    @JsonNotNull var name: String,
    @JsonNotNull var size: Number,
    var errMsg: String? = null
) : UTSObject()
