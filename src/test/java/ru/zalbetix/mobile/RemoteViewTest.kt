/*
 * Connecting to a PC from home as a new user would, with the core's stand-in and its PCs
 * (stubs/native/computers.tsv); the remote view with its viewer session; the saved PCs and their
 * menu.
 */
package ru.zalbetix.mobile

import android.animation.ValueAnimator
import android.graphics.SurfaceTexture
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AndroidJUnit4::class)
class RemoteViewTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Runs what a test left on the main looper. Robolectric drops it before the next test; left
     * there by the end of the remote view test, it stalled Compose's snapshot updates in the tests
     * after it (Compose never got idle again).
     */
    @After fun settle() = idle(100)

    @Test fun connectToPcAndBack() {
        val activity = startApp(compose)
        // A wrong password, an unknown number: the core's error shows, and the form keeps them.
        type("Номер устройства", "4821")
        type("Пароль ZalbeTix", "sosna-2024")
        connect()
        waitForText("Неверный пароль")
        retype("Номер устройства", "1111")
        connect()
        waitForText("Устройство 1111 не найдено")
        compose.onNodeWithText("Номер устройства").assert(hasText("1111"))
        assertNull(remoteView(activity))
        // The right ones: the PC's remote view, and the PC is saved.
        retype("Номер устройства", "4821")
        retype("Пароль ZalbeTix", "Sosna-2024")
        connect()
        waitFor("the remote view") { remoteView(activity) != null }
        assertEquals("Рабочий ПК", caption(activity))
        // No hardware H.264 decoder on this phone: no viewer session.
        assertEquals(View.INVISIBLE, remoteView(activity)!!.getChildAt(0).visibility)
        val saved = SavedComputers(context())
        assertEquals("""[{"number":"4821","name":"Рабочий ПК"}]""", saved.devices())
        assertEquals("Sosna-2024" to "4821", saved.password("4821") to saved.last())
        activity.onBackPressedDispatcher.onBackPressed()
        assertNull(remoteView(activity))
        assertFalse(activity.isFinishing)
        compose.onNodeWithText("Ваши устройства").assertExists()
        compose.onNodeWithText("Устройство 1111 не найдено").assertDoesNotExist()
    }

    @Test fun remoteViewRunsTheViewerSession() {
        addAvcDecoder()
        SavedComputers(context()).save("1375", "Домашний компьютер", "kvartira77")
        val controller = createApp().start().postCreate(null).resume().visible()
        val activity = controller.get()
        waitFor("the core's answer") { runCatching { compose.onNodeWithText("Экран").assertIsEnabled() }.isSuccess }
        compose.onNodeWithText("Домашний компьютер").performScrollTo().performClick()
        waitFor("the remote view") { remoteView(activity) != null }
        // Full screen over home, the bridge lines moved by the start's animator (which Robolectric
        // runs two rounds only: the test sets its place).
        val remote = remoteView(activity)!!
        assertEquals(content(activity).width to content(activity).height, remote.width to remote.height)
        val animator = field<ValueAnimator>(activity, "animator")
        animator.setCurrentFraction(0.25f)
        assertEquals(false to 135, lines(remote))
        // The viewer, with the core's session and no Turbo (no licence). Given a surface (which
        // Robolectric never gives a TextureView), it restarts the bridge and waits there for video.
        val texture = remote.getChildAt(0) as TextureView
        val viewer = texture.surfaceTextureListener as AvcViewer
        assertEquals(View.VISIBLE, texture.visibility)
        assertFalse(field<Boolean>(viewer, "smoothPlayback"))
        val session = coreSession()
        assertNotEquals(0L, session)
        viewer.onSurfaceTextureAvailable(SurfaceTexture(0), remote.width, remote.height)
        assertEquals(session + 1, coreSession())
        Thread.sleep(400)
        assertTrue(avcWorkerRunning())
        activity.onDimensions(1920, 1080)
        assertEquals("Домашний компьютер · 1920×1080", caption(activity))
        activity.onDimensions(0, 0)
        assertEquals("Домашний компьютер", caption(activity))
        val before = System.nanoTime()
        assertTrue(remote.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40f, 40f, 0)))
        assertTrue(field<Long>(viewer, "interactiveUntil") > before)
        // Wider than tall, the banner layout; back upright, the full one.
        for ((turn, fraction, expected) in listOf(Triple("+land", 0.5f, true to 270), Triple("+port", 0.75f, false to 405))) {
            RuntimeEnvironment.setQualifiers(turn)
            controller.configurationChange(context().resources.configuration)
            idle(100)
            animator.setCurrentFraction(fraction)
            assertEquals(expected, lines(remote))
        }
        // The Video and Turbo dialog opens over the remote view.
        assertTrue(remote.getChildAt(2).performClick())
        compose.onNodeWithText("Ожидаем проверку подписки и лимита Turbo сервером").assertExists()
        compose.onNodeWithText("Готово").performScrollTo().performClick()
        // Back stops the viewer and ends the session through the core.
        activity.onBackPressedDispatcher.onBackPressed()
        assertNull(remoteView(activity))
        assertEquals(View.INVISIBLE, texture.visibility)
        waitFor("the end of the session") { coreSession() == 0L && !avcWorkerRunning() }
    }

    @Test fun savedPcsAndTheirMenu() {
        SavedComputers(context()).apply {
            save("9046", "Ноутбук бухгалтерии", "")
            save("1375", "Домашний компьютер", "kvartira77")
        }
        val activity = startApp(compose)
        compose.onNodeWithText("Ваши устройства").assertExists()
        // With a password it connects at a tap; without one the form opens on its number.
        compose.onNodeWithText("Домашний компьютер").performScrollTo().performClick()
        waitFor("the remote view") { remoteView(activity) != null }
        activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("Ноутбук бухгалтерии").performScrollTo().performClick()
        compose.onNodeWithText("Номер устройства").assert(hasText("9046"))
        type("Пароль ZalbeTix", "bux-otdel")
        connect()
        waitFor("the remote view") { remoteView(activity) != null }
        assertEquals("Ноутбук бухгалтерии", caption(activity))
        assertEquals("bux-otdel", SavedComputers(context()).password("9046"))
        activity.onBackPressedDispatcher.onBackPressed()
        // The menu: a changed password that is wrong keeps the saved one; connect; delete.
        menu("Изменить пароль")
        compose.onNodeWithText("Номер устройства").assert(hasText("1375"))
        type("Пароль ZalbeTix", "kvartira78")
        connect()
        waitForText("Неверный пароль")
        assertEquals("kvartira77", SavedComputers(context()).password("1375"))
        menu("Подключиться")
        waitFor("the remote view") { remoteView(activity) != null }
        assertEquals("Домашний компьютер", caption(activity))
        activity.onBackPressedDispatcher.onBackPressed()
        menu("Удалить")
        waitFor("the list without it") { runCatching { compose.onNodeWithText("Домашний компьютер").assertDoesNotExist() }.isSuccess }
        val saved = SavedComputers(context())
        assertEquals("""[{"number":"9046","name":"Ноутбук бухгалтерии"}]""", saved.devices())
        assertEquals("", saved.last())
    }

    private fun type(field: String, text: String) = compose.onNodeWithText(field).performScrollTo().performTextInput(text)

    private fun retype(field: String, text: String) {
        compose.onNodeWithText(field).performTextClearance()
        type(field, text)
    }

    private fun connect() = compose.onNodeWithText("Подключиться").performScrollTo().performClick()

    /** Picks an item of «Домашний компьютер»'s menu. */
    private fun menu(item: String) {
        compose.onNodeWithContentDescription("Действия с Домашний компьютер").performScrollTo().performClick()
        compose.onNode(hasText(item) and hasAnyAncestor(hasAnyDescendant(hasText("Номер устройства 1375"))))
            .performScrollTo().performClick()
    }

    private fun waitForText(text: String) =
        waitFor("«$text»") { runCatching { compose.onNodeWithText(text).assertExists() }.isSuccess }

    private fun remoteView(activity: ZalbeTixActivity): FrameLayout? =
        (0 until content(activity).childCount).map(content(activity)::getChildAt).firstOrNull { it.background is BridgeLines } as FrameLayout?

    private fun caption(activity: ZalbeTixActivity): String =
        (remoteView(activity)!!.getChildAt(1) as TextView).text.toString()

    /** The overlay's bridge lines: their banner layout, and their step. */
    private fun lines(remote: FrameLayout) =
        (remote.background as BridgeLines).let { field<Boolean>(it, "banner") to field<Int>(it, "motionStep") }
}
