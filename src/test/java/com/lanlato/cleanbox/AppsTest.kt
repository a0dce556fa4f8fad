/*
 * Drives MainActivity under Robolectric through its Apps tab, the media-access request on start,
 * and the fmt size formatter, reading results as Phone.screen's text lines. Each test installs
 * fake APKs from a fresh temporary folder, so the app list holds those packages plus the app's own
 * package, sized by file length. Screen assertions rely on a fixed shape: the tab line first, one
 * line per row, then the summary and Delete lines.
 */
package com.lanlato.cleanbox

import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.view.View
import android.widget.CheckBox
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppsTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Two fake APKs of 2048 and 1024 bytes become user apps listed as 2.0 KB and 1.0 KB. With
     * grant off, the activity starts by asking for media access. Returns the activity controller
     * so a test can pause and resume it.
     */
    private fun phone(grant: Boolean = true) = tmp.newFolder("apps").let { dir ->
        File(dir, "com.example.notes.apk").writeBytes(ByteArray(2048))
        File(dir, "org.sample.game.apk").writeBytes(ByteArray(1024))
        Phone.installApps(dir)
        if (grant) Phone.grantMedia()
        Phone.start()
    }

    /**
     * Summary and Delete are always the screen's last two lines.
     */
    private fun bar(a: MainActivity) = Phone.screen(a).takeLast(2)

    @Test fun startAsksForMediaAccessAndLoadsOnEitherAnswer() {
        val a = phone(grant = false).get()
        val ask = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO), ask.requestedPermissions.toList())
        // No rows appear until the permission request is answered.
        assertEquals(emptyList<View>(), Phone.rows(a))
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        Phone.settle(a)
        assertEquals("Tab: Apps", Phone.screen(a)[0])
        // 3 apps means the two fake APKs plus the app's own package, which is not a system app.
        assertTrue(Phone.screen(a)[1].startsWith("[ ] All apps | 3 apps · "))
        a.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        Phone.settle(a)
        // Denied access still lets the Apps tab load, but media tabs show the access message
        // instead of files.
        assertEquals(listOf("Tab: Videos", "Empty: Allow media access to list files", "Summary: Nothing selected"), Phone.screen(a).take(3))
    }

    @Test fun appsTabListsEachUserAppUnderAnAllAppsHeader() {
        // This package has an icon resource but no sourceDir, so it sizes to 0 B and the header
        // total is own + 2048 + 1024 + 0.
        val withIcon = ApplicationInfo().apply { packageName = "org.sample.icon"; icon = android.R.drawable.star_on }
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .installPackage(PackageInfo().apply { packageName = withIcon.packageName; applicationInfo = withIcon })
        val a = phone().get()
        val own = File(a.applicationInfo.sourceDir).length()
        assertEquals(listOf("Tab: Apps", "[ ] All apps | 4 apps · ${fmt(own + 3072)}"), Phone.screen(a).take(2))
        assertTrue(Phone.screen(a).containsAll(listOf("[ ] CleanBox | ${fmt(own)}", "[ ] com.example.notes | 2.0 KB",
            "[ ] org.sample.game | 1.0 KB", "[ ] org.sample.icon | 0 B", "Summary: Nothing selected", "Delete: disabled")))
        // An app without an icon resource falls back to ic_apps in its row, while one with an icon
        // shows its own.
        assertEquals(R.drawable.ic_apps, Phone.icon(Phone.row(a, "com.example.notes")))
        assertEquals(android.R.drawable.star_on, Phone.icon(Phone.row(a, "org.sample.icon")))
    }

    @Test fun rowCheckboxAndHeaderSelectApps() {
        val a = phone().get()
        // The checkbox mark of every row, skipping the tab line and the summary and Delete lines.
        val ticks = { Phone.screen(a).drop(1).dropLast(2).map { it.take(3) }.toSet() }
        Phone.row(a, "com.example.notes").performClick()
        assertEquals(listOf("Summary: 1 selected · 2.0 KB", "Delete: enabled"), bar(a))
        // Ticking game's checkbox and then unticking notes' leaves only game selected, hence 1.0
        // KB.
        Phone.row(a, "org.sample.game").findViewById<CheckBox>(R.id.cb).performClick()
        Phone.row(a, "com.example.notes").findViewById<CheckBox>(R.id.cb).performClick()
        assertEquals("Summary: 1 selected · 1.0 KB", bar(a)[0])
        // Clicking the header row selects every app, and its checkbox then clears them all.
        Phone.row(a, "All apps").performClick()
        assertEquals(setOf("[x]"), ticks())
        Phone.row(a, "All apps").findViewById<CheckBox>(R.id.cb).performClick()
        assertEquals(setOf("[ ]"), ticks())
        assertEquals(listOf("Summary: Nothing selected", "Delete: disabled"), bar(a))
    }

    @Test fun deleteUninstallsEachSelectedAppAndTheListReloadsOnResume() {
        val c = phone()
        val a = c.get()
        Phone.row(a, "com.example.notes").performClick()
        Phone.row(a, "org.sample.game").performClick()
        a.findViewById<View>(R.id.btnDelete).performClick()
        // generateSequence stops at the first null, draining every started activity. There is one
        // ACTION_DELETE per selected package, compared as a set, so their order is not asserted.
        assertEquals(setOf("android.intent.action.DELETE package:com.example.notes", "android.intent.action.DELETE package:org.sample.game"),
            generateSequence { shadowOf(a).nextStartedActivity }.map { "${it.action} ${it.data}" }.toSet())
        assertEquals(listOf("Summary: Nothing selected", "Delete: disabled"), bar(a))
        // Only game is removed, as if one uninstall were confirmed and the other cancelled;
        // resuming reloads the list to 2 apps.
        shadowOf(a.packageManager).deletePackage("org.sample.game")
        c.pause().resume()
        Phone.settle(a)
        assertTrue(Phone.screen(a)[1].startsWith("[ ] All apps | 2 apps · "))
        assertTrue(Phone.screen(a).none { "org.sample.game" in it })
    }

    @Test fun fmtPicksTheUnitByPowersOf1024AndShowsNothingAsZeroBytes() {
        // Each unit is 1024 times the last. Zero and negative sizes print 0 B, and sizes past TB
        // stay in TB, so 2^50 bytes prints 1024.0 TB.
        assertEquals(listOf("0 B", "0 B", "1023.0 B", "1.0 KB", "1.5 KB", "1.0 MB", "1.0 GB", "1.0 TB", "1024.0 TB"),
            listOf(0L, -5L, 1023L, 1024L, 1536L, 1L shl 20, 1L shl 30, 1L shl 40, 1L shl 50).map(::fmt))
    }
}
