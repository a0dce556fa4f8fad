/*
 * Wraps one MediaFile as a list row, which GroupAdapter binds with FileVH.
 */
package com.lanlato.cleanbox

class FileRow(val file: MediaFile) : Row()
