package stubs

import android.app.Activity
import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Stands in for the device's media store (authority "media") under Robolectric, over folders of files: each
 * folder is one bucket, its files are images or videos by extension. It also stands in for the system's delete
 * confirmation screen, on which [answer] plays the user.
 */
class MediaStoreStub : ContentProvider() {
    var folders: List<File> = emptyList()
    private var requested: List<Uri> = emptyList()

    /** The files of the uri's kind ("images" or "video", its second path segment). */
    private fun files(uri: Uri) = folders.flatMap { it.listFiles().orEmpty().sorted() }
        .filter { (KINDS[it.extension.lowercase()] ?: "") == uri.pathSegments[1] }

    private fun id(f: File) = f.path.hashCode().toLong() and 0xffffffffL

    /**
     * Selection, its arguments and the sort order are ignored in this stub; the real media store
     * filters and sorts by them.
     */
    override fun query(uri: Uri, cols: Array<String>?, sel: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(cols).apply {
            for (f in files(uri)) addRow(cols!!.map {
                when (it) {
                    MediaColumns._ID -> id(f)
                    MediaColumns.DISPLAY_NAME -> f.name
                    MediaColumns.SIZE -> f.length()
                    MediaColumns.BUCKET_DISPLAY_NAME -> f.parentFile!!.name
                    else -> null
                }
            })
        }

    override fun delete(uri: Uri, sel: String?, args: Array<String>?) =
        if (files(uri).find { id(it) == ContentUris.parseId(uri) }?.delete() == true) 1 else 0

    /** MediaStore.createDeleteRequest: keeps the uris and hands back the confirmation screen's PendingIntent. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != MediaStore.CREATE_DELETE_REQUEST_CALL) return null
        val clip = extras!!.getParcelable<ClipData>(MediaStore.EXTRA_CLIP_DATA)!!
        requested = (0 until clip.itemCount).map { clip.getItemAt(it).uri }
        val screen = PendingIntent.getActivity(context, 0, Intent("stubs.CONFIRM_DELETE"), PendingIntent.FLAG_IMMUTABLE)
        return Bundle().apply { putParcelable(MediaStore.EXTRA_RESULT, screen) }
    }

    /** The user's answer on the confirmation screen: confirm deletes the files and returns RESULT_OK. */
    fun answer(activity: Activity, confirm: Boolean) {
        if (confirm) requested.forEach { delete(it, null, null) }
        shadowOf(activity).callOnActivityResult(shadowOf(activity).lastIntentSenderRequest.requestCode,
            if (confirm) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    /**
     * Inserts and updates do nothing in this stub, unlike the real media store.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<String>?) = 0

    companion object {
        private val KINDS = listOf("jpg", "jpeg", "png", "gif", "webp", "heic").associateWith { "images" } +
            listOf("mp4", "mkv", "webm", "3gp", "mov").associateWith { "video" }
    }
}
