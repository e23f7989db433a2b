/*
 * Describes one uploaded multipart part: its form field name, client filename, temporary path on
 * disk and byte size.
 */
package uts.sdk.modules.zHttpServer

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class UploadFile(
  @JsonNotNull open var name: String,
  @JsonNotNull open var fileName: String,
  @JsonNotNull open var tempFilePath: String,
  @JsonNotNull open var size: Number
) : UTSObject()
