package com.lanlato.cleanbox

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The start: mvn test -Dtest=Start -Ddevice=DIR runs CleanBox on a phone with DIR's apps and media. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        // Fails at once without -Ddevice.
        val dir = File(System.getProperty("device") ?: error("give the phone's folder: -Ddevice=DIR"))
        Phone.installApps(File(dir, "apps"))
        // Every subfolder except apps becomes a media bucket, in name order.
        Phone.media(dir.listFiles { f -> f.isDirectory && f.name != "apps" }.orEmpty().sorted())
        Phone.grantMedia()
        Phone.screen(Phone.start().get()).forEach(::println)
    }
}
