/*
 * Wraps one AppInfo as a list row, which GroupAdapter binds with FileVH.
 */
package com.lanlato.cleanbox

class AppRow(val app: AppInfo) : Row()
