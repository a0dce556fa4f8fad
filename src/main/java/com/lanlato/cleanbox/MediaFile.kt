/*
 * Identifies one media item by id and Uri, with its name and byte size.
 */
package com.lanlato.cleanbox

import android.net.Uri

data class MediaFile(val id: Long, val uri: Uri, val name: String, val size: Long)
