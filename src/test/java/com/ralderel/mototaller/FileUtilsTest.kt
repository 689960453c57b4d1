/*
 * Robolectric tests of FileUtils. Two images created back to back must get different files and
 * URIs in a "photos" folder, and PDF names must keep only characters that are safe in a file name.
 */
package com.ralderel.mototaller

import androidx.test.core.app.ApplicationProvider
import com.ralderel.mototaller.util.FileUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileUtilsTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test fun imagesMadeInTheSameSecondGetDistinctFiles() {
        clearFileProviderCache()
        val (first, firstUri) = FileUtils.newImage(context)
        val (second, secondUri) = FileUtils.newImage(context)
        assertNotEquals(first, second)
        assertNotEquals(firstUri, secondUri)
        assertEquals("photos", first.parentFile!!.name)
    }

    @Test fun pdfNamesKeepOnlySafeCharacters() {
        // The space and the slash in "Orden 12/3" each become an underscore, and ".pdf" is
        // appended.
        assertEquals("Orden_12_3.pdf", FileUtils.pdfFile(context, "Orden 12/3").name)
    }
}
