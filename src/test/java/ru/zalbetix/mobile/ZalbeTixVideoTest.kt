/*
 * «Turbo» on home opens the Video and Turbo dialog: with the licence refused it says why Turbo is
 * off, and a switch keeps only what the app allows. Then TurboPolicy's order of conditions.
 */
package ru.zalbetix.mobile

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ZalbeTixVideoTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun turboDialogSaysWhyAndKeepsOnlyWhatIsAllowed() {
        val activity = startApp(compose)
        compose.onNodeWithText("Turbo").performClick()
        compose.onNodeWithText("Ожидаем проверку подписки и лимита Turbo сервером").assertExists()
        // No hardware H.264 decoder here: turning the switch on is refused and it stays off.
        val hardware = compose.onNodeWithContentDescription("Аппаратное видео H.264")
        hardware.assertIsEnabled().assertIsOff().performClick()
        hardware.assertIsOff()
        compose.onNodeWithContentDescription("Turbo · экспериментальный").assertIsNotEnabled().assertIsOff()
        val settings = activity.getSharedPreferences(ZalbeTixActivity.SETTINGS, Context.MODE_PRIVATE)
        assertFalse(settings.getBoolean("hardware", true))
        assertFalse(settings.contains("turbo"))
    }

    @Test fun turboPolicyNamesTheFirstUnmetCondition() {
        val messages = listOf("Аппаратное видео и Turbo доступны с Android 10", "Ожидаем проверку подписки и лимита Turbo сервером",
            "Нужна действующая подписка и доступное время Turbo", "Для Turbo включите аппаратное видео H.264")
        for (failing in messages.indices) {
            // This condition and all later ones unmet: the message names this one.
            val met = { condition: Int -> condition < failing }
            assertEquals(messages[failing], TurboPolicy.explanation(if (met(0)) 29 else 28, met(1), met(2), met(3)))
            // Only this condition unmet: Turbo can be neither chosen nor requested.
            val only = { condition: Int -> condition != failing }
            assertFalse(TurboPolicy.canSelect(if (only(0)) 29 else 28, only(1), only(2), only(3)))
            assertFalse(TurboPolicy.requested(if (only(0)) 29 else 28, only(1), only(2), only(3), true))
        }
        assertTrue(TurboPolicy.explanation(29, true, true, true).startsWith("Turbo доступен"))
        assertTrue(TurboPolicy.requested(29, true, true, true, true))
        assertFalse(TurboPolicy.requested(29, true, true, true, false))
    }
}
