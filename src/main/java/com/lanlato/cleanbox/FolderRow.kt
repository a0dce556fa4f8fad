/*
 * Wraps one MediaFolder as a list row, shown as an expandable group header.
 */
package com.lanlato.cleanbox

class FolderRow(val folder: MediaFolder) : Row()
