/*
 * Shows a flat list of folder, file, apps-header and app rows, with each checkbox state read
 * through the isMediaSelected and isAppSelected callbacks. Folder and apps-header rows share the
 * group layout and HeaderVH, while file and app rows share the file layout and FileVH. Clicks only
 * call the caller's callbacks, and the adapter never changes rows or selection itself. A checkbox
 * shows selection as of its last bind, so any change appears only after a rebind, such as a call
 * to submit. fmt turns byte counts into the size text in each row's meta line.
 */
package com.lanlato.cleanbox

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class GroupAdapter(
    private val isMediaSelected: (Uri) -> Boolean,
    private val isAppSelected: (String) -> Boolean,
    private val onToggleFolder: (MediaFolder) -> Unit,
    private val onExpandFolder: (MediaFolder) -> Unit,
    private val onToggleFile: (MediaFile) -> Unit,
    private val onToggleAllApps: (List<AppInfo>) -> Unit,
    private val onToggleApp: (AppInfo) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replaced whole by submit, and positions index straight into it.
     */
    private var rows: List<Row> = emptyList()
    /**
     * One resource for every file row, read at bind time, so a change shows only on rows bound
     * afterwards.
     */
    var mediaIcon: Int = R.drawable.ic_photo

    companion object { const val T_FOLDER = 0; const val T_FILE = 1; const val T_APPS_HEADER = 2; const val T_APP = 3 }

    /**
     * Nothing is diffed, so every visible row is rebound.
     */
    fun submit(list: List<Row>) { rows = list; notifyDataSetChanged() }
    override fun getItemCount() = rows.size
    /**
     * The when has no else, so every Row subtype must have a branch here.
     */
    override fun getItemViewType(position: Int) = when (rows[position]) {
        is FolderRow -> T_FOLDER
        is FileRow -> T_FILE
        is AppsHeaderRow -> T_APPS_HEADER
        is AppRow -> T_APP
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        return when (viewType) {
            // Both header kinds use the group layout, and every other type uses the file layout.
            T_FOLDER, T_APPS_HEADER -> HeaderVH(inf.inflate(R.layout.row_group, parent, false))
            else -> FileVH(inf.inflate(R.layout.row_file, parent, false))
        }
    }

    override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) {
        // The casts hold because getItemViewType paired each row class with the holder built for
        // its type.
        when (val r = rows[pos]) {
            is FolderRow -> (h as HeaderVH).bindFolder(r.folder)
            is AppsHeaderRow -> (h as HeaderVH).bindApps(r.apps)
            is FileRow -> (h as FileVH).bindFile(r.file)
            is AppRow -> (h as FileVH).bindApp(r.app)
        }
    }

    inner class HeaderVH(v: View) : RecyclerView.ViewHolder(v) {
        private val cb: CheckBox = v.findViewById(R.id.cb)
        private val name: TextView = v.findViewById(R.id.name)
        private val meta: TextView = v.findViewById(R.id.meta)
        private val chevron: ImageView = v.findViewById(R.id.chevron)

        fun bindFolder(f: MediaFolder) {
            name.text = f.name
            meta.text = "${f.files.size} items · ${fmt(f.totalSize)}"
            chevron.visibility = View.VISIBLE
            // The chevron turns 90 degrees while the folder is expanded.
            chevron.rotation = if (f.expanded) 90f else 0f
            // This drops any listener a recycled view still holds, so setting isChecked below
            // triggers no callback.
            cb.setOnCheckedChangeListener(null)
            // The box is checked only if the folder has files and all of them are selected. An
            // empty or partly selected folder shows as unchecked.
            cb.isChecked = f.files.isNotEmpty() && f.files.all { isMediaSelected(it.uri) }
            cb.setOnClickListener { onToggleFolder(f) }
            // Tapping the row body expands the folder, and only the checkbox toggles selection.
            itemView.setOnClickListener { onExpandFolder(f) }
        }

        fun bindApps(apps: List<AppInfo>) {
            name.text = "All apps"
            meta.text = "${apps.size} apps · ${fmt(apps.sumOf { it.size })}"
            chevron.visibility = View.GONE
            cb.setOnCheckedChangeListener(null)
            cb.isChecked = apps.isNotEmpty() && apps.all { isAppSelected(it.pkg) }
            cb.setOnClickListener { onToggleAllApps(apps) }
            // Tapping anywhere on the row acts like tapping the checkbox.
            itemView.setOnClickListener { cb.performClick() }
        }
    }

    inner class FileVH(v: View) : RecyclerView.ViewHolder(v) {
        private val cb: CheckBox = v.findViewById(R.id.cb)
        private val icon: ImageView = v.findViewById(R.id.icon)
        private val name: TextView = v.findViewById(R.id.name)
        private val meta: TextView = v.findViewById(R.id.meta)

        fun bindFile(f: MediaFile) {
            icon.setImageResource(mediaIcon)
            name.text = f.name; meta.text = fmt(f.size)
            cb.setOnCheckedChangeListener(null)
            cb.isChecked = isMediaSelected(f.uri)
            val click = View.OnClickListener { onToggleFile(f) }
            // The checkbox and the whole row both toggle this one file.
            cb.setOnClickListener(click); itemView.setOnClickListener(click)
        }

        fun bindApp(a: AppInfo) {
            // Apps with no icon get the generic app drawable.
            if (a.icon != null) icon.setImageDrawable(a.icon) else icon.setImageResource(R.drawable.ic_apps)
            name.text = a.label; meta.text = fmt(a.size)
            cb.setOnCheckedChangeListener(null)
            cb.isChecked = isAppSelected(a.pkg)
            val click = View.OnClickListener { onToggleApp(a) }
            cb.setOnClickListener(click); itemView.setOnClickListener(click)
        }
    }
}

/**
 * The unit index is floor(log base 1024 of bytes), capped at TB. For 1536, log1024 is about 1.06,
 * giving 1536/1024 = "1.5 KB". 500 gives "500.0 B", and 2^50 gives "1024.0 TB". Zero or negative
 * values give "0 B". String.format uses the default locale, so the decimal mark can vary.
 */
fun fmt(bytes: Long): String {
    if (bytes <= 0) return "0 B"
    val units = arrayOf("B", "KB", "MB", "GB", "TB")
    val unit = (Math.log10(bytes.toDouble()) / Math.log10(1024.0)).toInt().coerceIn(0, units.size - 1)
    return String.format("%.1f %s", bytes / Math.pow(1024.0, unit.toDouble()), units[unit])
}
