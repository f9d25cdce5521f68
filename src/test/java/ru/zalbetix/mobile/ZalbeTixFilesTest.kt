/*
 * «Записи» and «Файлы» from home: recordings are listed newest first and open through the
 * ZalbeTixFiles provider; a file that the viewer sends to the shared phone is named. Then the
 * provider's rules: kinds, name patterns, the canonical folder, read-only modes and queries.
 */
package ru.zalbetix.mobile

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AndroidJUnit4::class)
class ZalbeTixFilesTest {
    /**
     * The rule launches no activity; each test starts the app through startApp(compose).
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Creates the recordings folder if it is missing, writes the bytes and sets the modification
     * time. This lets list order be set apart from the name.
     */
    private fun recording(name: String, bytes: ByteArray, modified: Long) =
        File(ScreenRecordingService.folder(context().filesDir).apply { mkdirs() }, name).apply {
            writeBytes(bytes)
            setLastModified(modified)
        }

    @Test fun recordingsListedNewestFirstAndOpenThroughProvider() {
        val activity = startApp(compose)
        compose.onNodeWithText("Записи").performClick()
        // With no recordings the dialog shows the empty message. Cancelling it lets the next click
        // open a fresh dialog that reads the folder again.
        compose.onNodeWithText("Записей пока нет").assertExists()
        ShadowDialog.getLatestDialog().cancel()
        // The newer recording has the lower number: the list goes by time, not by name.
        recording("DeskBridge-2.mp4", ByteArray(10), 1_000_000)
        // These bytes differ from the other file's ten zeros, so the read-back at the end shows
        // that this file, and not the other, was served.
        recording("DeskBridge-1.mp4", byteArrayOf(0, 0, 0, 24, 102, 116, 121, 112), 2_000_000)
        compose.onNodeWithText("Записи").performClick()
        // A substring match collects both rows in display order, so index 0 is the top row.
        val listed = compose.onAllNodesWithText("DeskBridge-", substring = true)
        listed[0].assert(hasText("DeskBridge-1.mp4"))
        listed[1].assert(hasText("DeskBridge-2.mp4"))
        compose.onNodeWithText("DeskBridge-1.mp4").performClick()
        // nextStartedActivity hands over the intent that the click started, and a second call
        // would not return it again.
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("content://ru.zalbetix.mobile.files/recording/DeskBridge-1.mp4"), view.data)
        assertEquals("video/mp4", view.type)
        // Without the read grant, the receiving viewer could not open the content URI.
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The provider is registered only here, so the resolver call below reaches ZalbeTixFiles
        // under this authority.
        Robolectric.setupContentProvider(ZalbeTixFiles::class.java, "ru.zalbetix.mobile.files")
        assertArrayEquals(byteArrayOf(0, 0, 0, 24, 102, 116, 121, 112),
            context().contentResolver.openInputStream(view.data!!)!!.use { it.readBytes() })
    }

    @Test fun fileSentByViewerIsNamed() {
        val activity = startApp(compose)
        compose.onNodeWithText("Экран").performClick()
        // The intent returned after consent carries the password extra that the viewer needs at
        // attach.
        val start = consentToShare(activity, compose)
        val service = run(start)
        // The finally block stops the service even when an assertion fails, so no session is left
        // running for later tests.
        try {
            // The status naming the own number 4321 shows the host session is open before a viewer
            // attaches.
            waitFor("the host session") { ShareScreenService.status == "Доступ открыт · 4321" }
            val viewer = JSONObject().put("number", "4321").put("password", start.getStringExtra("password"))
            assertEquals("{\"ok\":true}", NativeBridge.request("viewer-attach", viewer.toString()))
            assertEquals("{\"ok\":true}", NativeBridge.request("viewer-send", """{"name":"акт сверки.txt","text":"итого 42"}"""))
            // The incoming name is set after the bridge call returns, so it is polled.
            waitFor("the received event") { ShareScreenService.latestIncoming == "акт сверки.txt" }
            compose.onNodeWithText("Файлы").performClick()
            compose.onNodeWithText("Последний полученный файл: акт сверки.txt", substring = true).assertExists()
            compose.onNodeWithText("Открыть загрузки").performClick()
            assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).nextStartedActivity.action)
            // The sent text lands unchanged in the public Downloads folder, under the name the
            // viewer gave.
            assertEquals("итого 42", File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "акт сверки.txt").readText())
        } finally {
            stop(service)
        }
    }

    @Test fun providerServesOnlyKnownFilesReadOnly() {
        val files = Robolectric.setupContentProvider(ZalbeTixFiles::class.java, "ru.zalbetix.mobile.files")
        // The content "apk" is 3 bytes, the SIZE the query below expects.
        val update = File(MobileUpdates.folder(context()).apply { mkdirs() }, "ZalbeTix-Android-1.2.0-preview.apk").apply { writeText("apk") }
        recording("DeskBridge-7.mp4", ByteArray(5), 0)
        fun uri(kind: String, name: String) = ZalbeTixFiles.uri(context(), kind, name)
        assertEquals(ZalbeTixFiles.APK, files.getType(uri("update", update.name)))
        assertEquals("video/mp4", files.getType(uri("recording", "DeskBridge-7.mp4")))
        // Each is refused with IllegalArgumentException: a name of the other kind in both
        // directions, an unknown kind, a .part ending, a name holding "../", and an extra path
        // segment.
        for (refused in listOf(uri("recording", update.name), uri("update", "DeskBridge-7.mp4"), uri("photo", "DeskBridge-7.mp4"),
                uri("recording", "DeskBridge-7.mp4.part"), uri("recording", "../recordings/DeskBridge-7.mp4"),
                uri("recording", "DeskBridge-7.mp4").buildUpon().appendPath("x").build()))
            assertThrows(IllegalArgumentException::class.java) { files.openFile(refused, "r") }
        // A link that fits the pattern but points out of the folder is refused too.
        Files.createSymbolicLink(File(ScreenRecordingService.folder(context().filesDir), "DeskBridge-8.mp4").toPath(), update.toPath())
        assertThrows(IllegalArgumentException::class.java) { files.openFile(uri("recording", "DeskBridge-8.mp4"), "r") }
        // Every mode but "r" fails with FileNotFoundException, including "rt".
        for (mode in listOf("w", "rw", "rt")) assertThrows(FileNotFoundException::class.java) { files.openFile(uri("update", update.name), mode) }
        // A null projection yields display name then size, in that order.
        files.query(uri("update", update.name), null, null, null, null)!!.use {
            assertArrayEquals(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), it.columnNames)
            assertTrue(it.moveToFirst())
            assertEquals(update.name, it.getString(0))
            assertEquals(3L, it.getLong(1))
        }
        // Columns follow the asked projection, so SIZE is at 0; the unknown "_data" column comes
        // back null.
        files.query(uri("recording", "DeskBridge-7.mp4"), arrayOf(OpenableColumns.SIZE, "_data"), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(5L, it.getLong(0))
            assertTrue(it.isNull(1))
        }
        // A name that fits the pattern but has no file gives an empty cursor rather than null.
        // Opening it throws FileNotFoundException, not the IllegalArgumentException that pattern
        // failures raise.
        assertEquals(0, files.query(uri("recording", "DeskBridge-9.mp4"), null, null, null, null)!!.use { it.count })
        assertThrows(FileNotFoundException::class.java) { files.openFile(uri("recording", "DeskBridge-9.mp4"), "r") }
    }
}
