/*
 * Drives MainActivity's Videos and Photos tabs under Robolectric against MediaStoreStub, which
 * serves the files of temporary folders as media rows. Each test builds Camera and Movies folders,
 * registers the stub over them, grants the given permissions and opens a tab, with Phone.settle
 * waiting out the off-thread load. Assertions check both the screen's text lines and the files
 * left on disk, covering folder listing, expanding, selection and the two delete paths.
 */
package com.lanlato.cleanbox

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Build
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubs.MediaStoreStub
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Set anew by each phone call. Its answer plays the user on the system delete screen.
     */
    private lateinit var stub: MediaStoreStub
    /**
     * This is a getter because tmp's root exists only once the rule has run, which is after
     * construction.
     */
    private val camera get() = File(tmp.root, "Camera")

    /** Photos a.jpg (2 KB) and b.png (4 KB) in Camera, a video clip.mp4 (8 KB) in Movies; opened on [tab]. */
    private fun phone(tab: Int, vararg access: String = arrayOf(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO)): MainActivity {
        val movies = tmp.newFolder("Movies")
        tmp.newFolder("Camera")
        File(camera, "a.jpg").writeBytes(ByteArray(2048))
        File(camera, "b.png").writeBytes(ByteArray(4096))
        File(movies, "clip.mp4").writeBytes(ByteArray(8192))
        // Each folder becomes one bucket, and the stub sorts files into kinds by extension, so
        // Camera holds only images and Movies only videos.
        stub = Phone.media(listOf(camera, movies))
        Phone.grantMedia(*access)
        return Phone.start().get().also { tab(it, tab) }
    }

    private fun tab(a: MainActivity, i: Int) {
        a.findViewById<TabLayout>(R.id.tabs).getTabAt(i)!!.select()
        // Selecting a tab starts a fresh load, which settle waits out.
        Phone.settle(a)
    }

    private fun tick(a: MainActivity, name: String) = Phone.row(a, name).findViewById<CheckBox>(R.id.cb).performClick()

    private fun delete(a: MainActivity) = a.findViewById<View>(R.id.btnDelete).performClick()

    @Test fun mediaTabsListTheirFoldersOrSayWhyNone() {
        val a = phone(1)
        // Movies has 1 item of 8 KB and is collapsed (chevron >). Camera is absent because it has
        // no videos.
        assertEquals(listOf("Tab: Videos", "[ ] Movies | 1 items · 8.0 KB >", "Summary: Nothing selected", "Delete: disabled"), Phone.screen(a))
        tab(a, 2)
        assertEquals(listOf("Tab: Photos", "[ ] Camera | 2 items · 6.0 KB >"), Phone.screen(a).take(2))
        // Emptying the folders on disk and then switching tabs shows that each tab reloads rather
        // than reusing its list.
        tmp.root.walk().filter { it.isFile }.forEach { it.delete() }
        tab(a, 1)
        assertEquals("Empty: No videos found", Phone.screen(a)[1])
        tab(a, 2)
        assertEquals("Empty: No photos found", Phone.screen(a)[1])
    }

    @Test fun tappingAFolderShowsThenHidesItsFiles() {
        val a = phone(1)
        Phone.row(a, "Movies").performClick()
        // Tapping a folder row expands it: the chevron turns to v, and the folder's files follow
        // it as rows.
        assertEquals(listOf("[ ] Movies | 1 items · 8.0 KB v", "[ ] clip.mp4 | 8.0 KB"), Phone.screen(a).subList(1, 3))
        assertEquals(R.drawable.ic_video, Phone.icon(Phone.row(a, "clip.mp4")))
        Phone.row(a, "Movies").performClick()
        assertEquals(listOf("Tab: Videos", "[ ] Movies | 1 items · 8.0 KB >", "Summary: Nothing selected"), Phone.screen(a).take(3))
    }

    @Test fun filesAndFolderCheckboxSelectMediaAndATabSwitchClearsIt() {
        val a = phone(2)
        // The Camera, a.jpg and b.png rows and the summary, each cut before its meta text.
        val ticks = { Phone.screen(a).subList(1, 5).map { it.substringBefore(" |") } }
        Phone.row(a, "Camera").performClick()
        Phone.row(a, "a.jpg").performClick()
        // A single file tick leaves the folder checkbox clear, since not all of its files are
        // selected.
        assertEquals(listOf("[ ] Camera", "[x] a.jpg", "[ ] b.png", "Summary: 1 selected · 2.0 KB"), ticks())
        tick(a, "Camera")
        // The folder's checkbox selects all its files: 2 KB + 4 KB gives 6.0 KB.
        assertEquals(listOf("[x] Camera", "[x] a.jpg", "[x] b.png", "Summary: 2 selected · 6.0 KB"), ticks())
        tick(a, "Camera")
        assertEquals(listOf("[ ] Camera", "[ ] a.jpg", "[ ] b.png", "Summary: Nothing selected"), ticks())
        tick(a, "b.png")
        assertEquals(listOf("Summary: 1 selected · 4.0 KB", "Delete: enabled"), Phone.screen(a).takeLast(2))
        // Leaving the tab and returning clears the selection.
        tab(a, 1)
        tab(a, 2)
        assertEquals(listOf("Summary: Nothing selected", "Delete: disabled"), Phone.screen(a).takeLast(2))
    }

    @Test fun deleteFromAndroid11GoesThroughTheSystemRequest() {
        val a = phone(2)
        Phone.row(a, "Camera").performClick()
        tick(a, "a.jpg")
        delete(a)
        // Cancelling leaves both files and the selection unchanged.
        stub.answer(a, confirm = false)
        Phone.settle(a)
        assertEquals(listOf("[x] a.jpg | 2.0 KB", "[ ] b.png | 4.0 KB", "Summary: 1 selected · 2.0 KB"), Phone.screen(a).subList(2, 5))
        assertEquals(listOf("a.jpg", "b.png"), camera.list()!!.sorted())
        delete(a)
        // Confirming deletes a.jpg, and the reload shows Camera holding only b.png at 4.0 KB.
        stub.answer(a, confirm = true)
        Phone.settle(a)
        assertEquals(listOf("b.png"), camera.list()!!.toList())
        assertEquals(listOf("Tab: Photos", "[ ] Camera | 1 items · 4.0 KB >", "Summary: Nothing selected", "Delete: disabled"), Phone.screen(a))
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast())
    }

    @Test fun deleteBeforeAndroid11AsksInADialogAndCountsOnlyRemovedFiles() {
        // Forces SDK 29 so the app takes its pre-Android 11 path, with READ_EXTERNAL_STORAGE as
        // the granted access.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        val a = phone(2, READ_EXTERNAL_STORAGE)
        // Ticking the collapsed folder selects both files, so the dialog asks about 2.
        tick(a, "Camera")
        delete(a)
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Delete 2 files?", ask.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        ask.getButton(BUTTON_NEGATIVE).performClick()
        // Cancel keeps the selection. With Camera collapsed, the summary is the third line.
        assertEquals("Summary: 2 selected · 6.0 KB", Phone.screen(a)[2])
        // a.jpg vanishes behind the app's back, so the stub's delete finds and removes only b.png,
        // and the toast counts 1.
        File(camera, "a.jpg").delete()
        delete(a)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        Phone.settle(a)
        assertEquals(emptyList<String>(), camera.list()!!.toList())
        assertEquals("Deleted 1 files", ShadowToast.getTextOfLatestToast())
        // With no files left, Camera is no longer a bucket, so the tab shows its empty message.
        assertEquals(listOf("Tab: Photos", "Empty: No photos found", "Summary: Nothing selected", "Delete: disabled"), Phone.screen(a))
    }
}
