/*
 * Describes one app by package key, display label, byte size and optional icon.
 */
package com.lanlato.cleanbox

import android.graphics.drawable.Drawable

data class AppInfo(val pkg: String, val label: String, val size: Long, val icon: Drawable?)
