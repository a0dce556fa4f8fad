package com.lanlato.cleanbox

import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.MediaStoreStub
import java.io.File

/** Plays the phone's part for the start and the tests: apps, media, access, and what the screen shows. */
object Phone {
    /**
     * A getter, since Robolectric gives each test a fresh application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Installs each <package>.apk of [dir] as a user app, labelled by its file name. */
    fun installApps(dir: File) = dir.listFiles { f -> f.extension == "apk" }.orEmpty().sorted().forEach { f ->
        val info = ApplicationInfo().apply { packageName = f.nameWithoutExtension; sourceDir = f.path; nonLocalizedLabel = packageName }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = info.packageName; applicationInfo = info })
    }

    /**
     * The stub registers under the media store's authority, so the app's queries reach it.
     */
    fun media(folders: List<File>) = Robolectric.setupContentProvider(MediaStoreStub::class.java, "media").also { it.folders = folders }

    fun grantMedia(vararg perms: String = arrayOf(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO)) = shadowOf(app).grantPermissions(*perms)

    fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().also { settle(it.get()) }

    /** Runs the main thread until the tab's load, which runs on an IO thread, has come back. */
    fun settle(a: MainActivity) {
        val progress = a.findViewById<View>(R.id.progress)
        // At most 1000 rounds of 5 ms, about 5 s; if the load is still running then, it returns
        // without failing.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (progress.visibility != View.VISIBLE) return
            Thread.sleep(5)
        }
    }

    fun rows(a: MainActivity): List<View> = a.findViewById<RecyclerView>(R.id.list).run {
        // RecyclerView creates children only on layout; a 20000 px height lets every row be laid
        // out, not just the first screenful.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 20000)
        (0 until childCount).map { getChildAt(it) }
    }

    fun row(a: MainActivity, name: String) = rows(a).first { it.findViewById<TextView>(R.id.name).text == name }

    fun icon(row: View) = shadowOf(row.findViewById<ImageView>(R.id.icon).drawable).createdFromResId

    /** The screen as text: tab, one line a row (checkbox, name, meta, chevron), empty message, summary, Delete. */
    fun screen(a: MainActivity): List<String> {
        val tabs = a.findViewById<TabLayout>(R.id.tabs)
        val text = { id: Int -> a.findViewById<TextView>(id) }
        return listOf("Tab: " + tabs.getTabAt(tabs.selectedTabPosition)!!.text) + rows(a).map { r ->
            val chevron = r.findViewById<View>(R.id.chevron)?.takeIf { it.visibility == View.VISIBLE }
            (if (r.findViewById<CheckBox>(R.id.cb).isChecked) "[x] " else "[ ] ") +
                r.findViewById<TextView>(R.id.name).text + " | " + r.findViewById<TextView>(R.id.meta).text +
                (if (chevron == null) "" else if (chevron.rotation == 0f) " >" else " v")
        } + listOfNotNull(text(R.id.empty).takeIf { it.visibility == View.VISIBLE }?.let { "Empty: " + it.text }) +
            listOf("Summary: " + text(R.id.summary).text, "Delete: " + if (a.findViewById<View>(R.id.btnDelete).isEnabled) "enabled" else "disabled")
    }
}
