/*
 * The job, as a new user runs it: «Экран» on home offers the own number and password, Android's
 * capture consent starts ShareScreenService, home reports the open access and then the device
 * that views it, and «Экран» again closes it; the password and the number are kept.
 */
package ru.zalbetix.mobile

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Bundle
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

/** Capture consent as Android gives it: a token that MediaProjectionManager turns into a projection. */
fun consent(): Intent = Intent().putExtras(Bundle().apply {
    putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", Binder().apply {
        attachInterface(ReflectionHelpers.createNullProxy(IMediaProjection::class.java), IMediaProjection::class.java.name)
    })
})

/** Taps «Открыть доступ» in the share dialog, consents, and returns the start the app asked for. */
fun consentToShare(activity: ZalbeTixActivity, compose: ComposeTestRule): Intent {
    compose.onNodeWithText("Открыть доступ").performClick()
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, consent())
    return shadowOf(context() as Application).nextStartedService
}

/** Runs the started service as Android would (Robolectric runs no started service by itself). */
fun run(start: Intent): ServiceController<ShareScreenService> =
    Robolectric.buildService(ShareScreenService::class.java, start).create().startCommand(0, 1)

@RunWith(AndroidJUnit4::class)
class ShareScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun shareViewedAndClosed() {
        val activity = startApp(compose, "0") // no valid own number kept yet: the app makes one
        compose.onNodeWithText("Экран").performClick()
        val message = compose.onNodeWithText("Пароль: ", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text]
        val start = consentToShare(activity, compose)
        val number = start.getStringExtra("number")!!
        val password = start.getStringExtra("password")!!
        assertEquals("Номер: $number\nПароль: $password", message.joinToString())
        val service = run(start)
        waitFor("the open access") { runCatching { compose.onNodeWithText("Доступ открыт · $number").assertExists() }.isSuccess }
        compose.onNodeWithContentDescription("Закрыть доступ к экрану").assertExists()
        val phone = context().getSharedPreferences(ShareScreenService.PHONE_PREFERENCES, Context.MODE_PRIVATE)
        waitFor("the kept password and number") {
            SavedComputers(context()).ownPassword() == password && phone.getString("phone_number", null) == number
        }

        NativeBridge.request("viewer-attach", """{"number":"$number","password":"$password","peer_number":"0421"}""")
        waitFor("the viewer") { runCatching { compose.onNodeWithText("Экран просматривается · устройство 0421").assertExists() }.isSuccess }

        compose.onNodeWithText("Экран").performClick()
        assertEquals(ShareScreenService.STOP, shadowOf(context() as Application).nextStartedService.action)
        service.destroy()
        waitFor("the closed access") { runCatching { compose.onNodeWithText("Доступ к экрану закрыт").assertExists() }.isSuccess }
        compose.onNodeWithContentDescription("Показать экран устройства").assertExists()
    }
}
