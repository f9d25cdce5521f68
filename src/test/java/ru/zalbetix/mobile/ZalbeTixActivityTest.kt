/*
 * The start: the splash plays first, then home shows the own number, the core's readiness and
 * the four orbit buttons.
 */
package ru.zalbetix.mobile

import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Runs under the AndroidJUnit4 runner; the activity is built and stepped through its lifecycle by
 * hand through the controller from createApp.
 */
@RunWith(AndroidJUnit4::class)
class ZalbeTixActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The splash sits in the content until the lifecycle runs; after that, a Compose tree holds
     * home.
     */
    @Test fun splashThenHomeWithOwnNumberAndOrbit() {
        val controller = createApp("4321")
        assertTrue(content(controller.get()).getChildAt(0) is StartupSplash)
        // Only after start, post-create, resume and visible does the splash give way to the
        // Compose home.
        controller.start().postCreate(null).resume().visible()
        assertTrue(content(controller.get()).getChildAt(0) is ComposeView)
        compose.onNodeWithText("4321").assertExists()
        // "Экран" turns enabled only after the core answers, so it is polled; assertIsEnabled
        // throws until then, and runCatching turns that into false.
        waitFor("the core's answer") { runCatching { compose.onNodeWithText("Экран").assertIsEnabled() }.isSuccess }
        // Once the core has answered, the other three orbit buttons are checked once each, without
        // waiting.
        for (label in listOf("Файлы", "Записи", "Turbo")) compose.onNodeWithText(label).assertIsEnabled()
    }
}
