package com.lanlato.cleanbox

/**
 * Shared as a mutable list, and expanded is changed in place between submits.
 */
data class MediaFolder(
    val name: String,
    val files: MutableList<MediaFile> = mutableListOf(),
    var expanded: Boolean = false
) {
    /** Total bytes this folder's files take up. */
    val totalSize get() = files.sumOf { it.size }
}
