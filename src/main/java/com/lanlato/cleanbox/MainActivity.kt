/*
 * Lists user-installed apps, videos or photos on one screen, lets the user select items, and
 * removes the selection through the platform's uninstall or media-delete flows. Each tab change or
 * reload fetches data on the IO dispatcher into the apps or folders fields, and rebuild flattens
 * them into adapter rows. Selections live in two sets that the adapter reads through lambdas, and
 * every toggle callback edits a set and then calls rebuild. Deletion starts an uninstall intent
 * for each selected package, or a media delete request, after which the tab reloads.
 */
package com.lanlato.cleanbox

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Results screen:
 *   Apps  — every user-installed app, uninstall through the system dialog
 *   Photos— image folders, tap to expand, bulk select
 *   Videos— same for videos
 */
class MainActivity : AppCompatActivity() {

    private lateinit var list: RecyclerView
    private lateinit var progress: ProgressBar
    private lateinit var empty: TextView
    private lateinit var summary: TextView
    private lateinit var btnDelete: Button
    private lateinit var adapter: GroupAdapter

    /**
     * Tab index as loadTab and rebuild read it: 0 is apps, 1 is videos, and any other value is
     * photos.
     */
    private var tab = 0
    private var folders: List<MediaFolder> = emptyList()
    private var apps: List<AppInfo> = emptyList()
    /**
     * Holds selected media by content Uri, so a selection survives folder collapse and row
     * rebuilds.
     */
    private val selMedia = HashSet<Uri>()
    private val selApps = HashSet<String>()
    /**
     * Set when uninstall dialogs are launched, so that onResume knows to reload the app list.
     */
    private var pendingAppRefresh = false

    /**
     * Runs whatever the grant result is; loadTab re-checks hasPerms itself and shows the empty
     * message when access is still missing.
     */
    private val permLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { loadTab() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        list = findViewById(R.id.list)
        progress = findViewById(R.id.progress)
        empty = findViewById(R.id.empty)
        summary = findViewById(R.id.summary)
        btnDelete = findViewById(R.id.btnDelete)

        list.layoutManager = LinearLayoutManager(this)
        // The adapter holds no selection state of its own; it asks through these lambdas, and each
        // callback edits activity state and then calls rebuild.
        adapter = GroupAdapter(
            isMediaSelected = { it in selMedia },
            isAppSelected = { it in selApps },
            onToggleFolder = ::toggleFolder,
            onExpandFolder = { f -> f.expanded = !f.expanded; rebuild() },
            onToggleFile = { toggleUri(it.uri) },
            onToggleAllApps = ::toggleAllApps,
            onToggleApp = { toggleApp(it.pkg) }
        )
        list.adapter = adapter

        findViewById<TabLayout>(R.id.tabs).addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(t: TabLayout.Tab) {
                // Both sets are cleared so that the summary bar never counts items from the
                // previous tab.
                tab = t.position; selMedia.clear(); selApps.clear()
                updateBar(); loadTab()
            }
            override fun onTabUnselected(t: TabLayout.Tab) {}
            override fun onTabReselected(t: TabLayout.Tab) {}
        })

        btnDelete.setOnClickListener { performDelete() }
        ensurePermissions()
    }

    override fun onResume() {
        super.onResume()
        // returning from the system uninstall dialog
        if (pendingAppRefresh) { pendingAppRefresh = false; if (tab == 0) loadTab() }
    }

    /**
     * From Android 13 the granular media permissions apply, and hasPerms needs both of them.
     */
    private fun neededPerms(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        }

    private fun hasPerms() =
        neededPerms().all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    private fun ensurePermissions() {
        if (hasPerms()) loadTab() else permLauncher.launch(neededPerms())
    }

    private fun loadTab() {
        progress.visibility = View.VISIBLE
        empty.visibility = View.GONE
        lifecycleScope.launch {
            // The apps tab does not need media permission, so only the media branch checks it.
            if (tab == 0) {
                apps = withContext(Dispatchers.IO) { MediaRepo.loadApps(this@MainActivity) }
            } else {
                if (!hasPerms()) {
                    progress.visibility = View.GONE; adapter.submit(emptyList())
                    setEmpty(true, "Allow media access to list files"); return@launch
                }
                folders = withContext(Dispatchers.IO) {
                    MediaRepo.loadFolders(this@MainActivity, isVideo = tab == 1)
                }
            }
            progress.visibility = View.GONE
            rebuild()
        }
    }

    /**
     * Flattens the current state into rows. For example, two folders with the first expanded and
     * holding 3 files give 5 rows. The apps header appears only when at least one app is listed.
     */
    private fun rebuild() {
        val rows = mutableListOf<Row>()
        if (tab == 0) {
            adapter.mediaIcon = R.drawable.ic_apps
            if (apps.isNotEmpty()) rows += AppsHeaderRow(apps)
            for (a in apps) rows += AppRow(a)
            setEmpty(apps.isEmpty(), "No user apps found")
        } else {
            adapter.mediaIcon =
                if (tab == 1) R.drawable.ic_video else R.drawable.ic_photo
            for (f in folders) {
                rows += FolderRow(f)
                if (f.expanded) for (m in f.files) rows += FileRow(m)
            }
            setEmpty(folders.isEmpty(), if (tab == 1) "No videos found" else "No photos found")
        }
        adapter.submit(rows)
        updateBar()
    }

    private fun setEmpty(show: Boolean, msg: String) {
        empty.text = msg
        empty.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun toggleUri(u: Uri) {
        // add returns false when the item is already present, so this one call both selects and
        // deselects.
        if (!selMedia.add(u)) selMedia.remove(u)
        rebuild()
    }

    private fun toggleApp(p: String) {
        if (!selApps.add(p)) selApps.remove(p)
        rebuild()
    }

    private fun toggleFolder(f: MediaFolder) {
        // A folder counts as fully selected only if it has files and every one is selected. A
        // partly selected folder therefore becomes fully selected, and an empty folder is left
        // unchanged.
        val allSel = f.files.isNotEmpty() && f.files.all { it.uri in selMedia }
        if (allSel) f.files.forEach { selMedia.remove(it.uri) }
        else f.files.forEach { selMedia.add(it.uri) }
        rebuild()
    }

    private fun toggleAllApps(a: List<AppInfo>) {
        val allSel = a.isNotEmpty() && a.all { it.pkg in selApps }
        if (allSel) a.forEach { selApps.remove(it.pkg) }
        else a.forEach { selApps.add(it.pkg) }
        rebuild()
    }

    /**
     * Totals come from the currently loaded lists, so selected entries missing from the latest
     * load are not counted. For example, two selected apps of sizes 10 and 20 show "2 selected"
     * with fmt(30).
     */
    private fun updateBar() {
        val count: Int
        val size: Long
        if (tab == 0) {
            val sel = apps.filter { it.pkg in selApps }
            count = sel.size; size = sel.sumOf { it.size }
        } else {
            val sel = folders.flatMap { it.files }.filter { it.uri in selMedia }
            count = sel.size; size = sel.sumOf { it.size }
        }
        summary.text = if (count == 0) "Nothing selected"
        else "$count selected · ${fmt(size)}"
        btnDelete.isEnabled = count > 0
    }

    private fun performDelete() {
        if (tab == 0) {
            if (selApps.isEmpty()) return
            // One uninstall dialog is started per package. The selection is cleared without
            // waiting for the results, and the app list refreshes in onResume.
            pendingAppRefresh = true
            selApps.toList().forEach { pkg ->
                // system uninstall confirm dialog
                startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:$pkg")))
            }
            selApps.clear(); updateBar()
            return
        }
        if (selMedia.isEmpty()) return
        val uris = selMedia.toList()
        // On Android 11 and later the system shows its own confirmation. Older versions use this
        // app's dialog and delete each row directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val pi = MediaStore.createDeleteRequest(contentResolver, uris)
            deleteLauncher.launch(
                IntentSenderRequest.Builder(pi.intentSender).build()
            )
        } else {
            AlertDialog.Builder(this)
                .setTitle("Delete ${uris.size} files?")
                .setMessage("This permanently deletes the selected files from your device.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Delete") { _, _ ->
                    var done = 0
                    // A failure on one Uri is swallowed and does not stop the rest, and done
                    // counts only rows the resolver reported removed, so the toast may show fewer
                    // than uris.size.
                    for (u in uris) try {
                        if (contentResolver.delete(u, null, null) > 0) done++
                    } catch (_: Exception) {}
                    selMedia.clear(); updateBar(); loadTab()
                    Toast.makeText(this, "Deleted $done files", Toast.LENGTH_SHORT).show()
                }
                .show()
        }
    }

    /**
     * Only RESULT_OK clears the selection and reloads; if the user cancels, the selection and list
     * stay as they were.
     */
    private val deleteLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { res ->
        if (res.resultCode == Activity.RESULT_OK) {
            selMedia.clear(); updateBar(); loadTab()
            Toast.makeText(this, "Deleted", Toast.LENGTH_SHORT).show()
        }
    }
}
