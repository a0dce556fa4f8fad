package com.lanlato.cleanbox

/** The "All apps" group row. */
class AppsHeaderRow(val apps: List<AppInfo>) : Row()
