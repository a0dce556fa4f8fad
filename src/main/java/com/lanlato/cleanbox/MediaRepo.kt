package com.lanlato.cleanbox

import android.content.ContentUris
import android.content.Context
import android.content.pm.ApplicationInfo
import android.provider.MediaStore
import java.io.File

/** Blocking loads of the installed apps and the device's media; callers run them off the main thread. */
object MediaRepo {

    /** Every app that is not a system app, sized by its installed package files; no icon when it has none. */
    fun loadApps(ctx: Context): List<AppInfo> {
        val pm = ctx.packageManager
        // `and` binds tighter than `==`, so this keeps only apps whose FLAG_SYSTEM bit is clear.
        return pm.getInstalledApplications(0).filter { it.flags and ApplicationInfo.FLAG_SYSTEM == 0 }.map { ai ->
            val files = listOfNotNull(ai.sourceDir) + ai.splitSourceDirs.orEmpty()
            AppInfo(ai.packageName, pm.getApplicationLabel(ai).toString(), files.sumOf { File(it).length() },
                if (ai.icon != 0) ai.loadIcon(pm) else null)
        }
    }

    /** The device's videos or images, one MediaFolder per bucket name. */
    fun loadFolders(ctx: Context, isVideo: Boolean): List<MediaFolder> {
        val base = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val cols = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)
        // Insertion order keeps folders in the order their first file came from the cursor.
        val folders = LinkedHashMap<String, MediaFolder>()
        // A null cursor leaves the list empty.
        ctx.contentResolver.query(base, cols, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(0)
                val bucket = c.getString(3) ?: ""
                folders.getOrPut(bucket) { MediaFolder(bucket) }.files +=
                    MediaFile(id, ContentUris.withAppendedId(base, id), c.getString(1) ?: "", c.getLong(2))
            }
        }
        return folders.values.toList()
    }
}
