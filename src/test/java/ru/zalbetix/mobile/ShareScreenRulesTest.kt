/*
 * The rules that screen sharing rests on, with the native core's stand-in playing the viewer: a
 * refused capture leaves a status and, without PhoneControlService, control cannot be allowed; a
 * refused host-start and a failed session stop the service and keep their reason; a viewer
 * without a valid number shows as a device without a number; a viewer's inputs reach
 * PhoneControlService as gestures, and control ends while viewed once that service goes away.
 */
package ru.zalbetix.mobile

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.HandlerThread
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

/** The start that the app sends after consent, sharing under number with password 135790. */
fun start(number: String): Intent = Intent(context(), ShareScreenService::class.java)
    .putExtra("number", number).putExtra("password", "135790")
    .putExtra("result", Activity.RESULT_OK).putExtra("capture", consent())

/** Destroys the service and waits until its capture thread has torn the session down. */
fun stop(service: ServiceController<ShareScreenService>) {
    service.destroy()
    ReflectionHelpers.getField<HandlerThread>(service.get(), "captureThread").join(10_000)
}

@RunWith(AndroidJUnit4::class)
class ShareScreenRulesTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun refusedCapture() {
        val activity = startApp(compose)
        compose.onNodeWithText("Экран").performClick()
        compose.onNode(isToggleable()).assertIsNotEnabled()
        compose.onNodeWithText("Открыть доступ").performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        compose.onNodeWithText("Android не разрешил показ экрана").assertExists()
    }

    @Test fun refusedStartAndFailedSessionStopWithTheirReason() {
        val refused = run(start("12"))
        waitFor("the refusal") { shadowOf(refused.get()).isStoppedBySelf }
        assertEquals("Доступ не открыт · Номер подключения должен состоять из 4 цифр", ShareScreenService.status)
        stop(refused)

        val failed = run(start("4321"))
        waitFor("the open access") { ShareScreenService.status == "Доступ открыт · 4321" }
        NativeBridge.request("network-drop", "null")
        waitFor("the failure") { shadowOf(failed.get()).isStoppedBySelf }
        stop(failed)
        assertEquals("Соединение с сервером потеряно", ShareScreenService.status)
    }

    @Test fun viewerWithoutValidNumberThenLeaving() {
        startApp(compose)
        val service = run(start("4321"))
        waitFor("the open access") { ShareScreenService.status == "Доступ открыт · 4321" }
        NativeBridge.request("viewer-attach", """{"number":"4321","password":"135790","peer_number":"0000"}""")
        waitFor("the viewer") { runCatching { compose.onNodeWithText("Экран просматривается · устройство без номера").assertExists() }.isSuccess }
        NativeBridge.request("viewer-leave", "null")
        waitFor("the viewer gone") { runCatching { compose.onNodeWithText("Доступ открыт · 4321").assertExists() }.isSuccess }
        stop(service)
    }

    @Test fun inputsBecomeGesturesUntilControlGoesAway() {
        val phone = Robolectric.buildService(PhoneControlService::class.java).create()
        phone.get().onServiceConnected()
        val activity = startApp(compose)
        compose.onNodeWithText("Экран").performClick()
        compose.onNode(isToggleable()).performClick()
        val start = consentToShare(activity, compose)
        assertTrue(start.getBooleanExtra("control", false))
        val service = run(start)
        waitFor("the open access") { ShareScreenService.status.startsWith("Доступ открыт") }
        NativeBridge.request("viewer-attach", """{"number":"4321","password":"${start.getStringExtra("password")}"}""")
        waitFor("the viewer") { ShareScreenService.connectedViewer == "" }
        NativeBridge.request("viewer-input", """{"inputs":[{"action":"down","x":0.5,"y":0.5},{"action":"move","x":0.6,"y":0.5},{"action":"up","x":0.7,"y":0.5}]}""")
        val gestures = shadowOf(phone.get()).gesturesDispatched
        waitFor("the gestures") { gestures.size == 3 }
        assertTrue(gestures[0].description().getStroke(0).willContinue())
        assertFalse(gestures[2].description().getStroke(0).willContinue())

        phone.destroy()
        val notices = shadowOf(activity.getSystemService(NotificationManager::class.java))
        waitFor("the notice without control") { notices.getNotification(170)?.extras?.getString(Notification.EXTRA_TITLE) == "ZalbeTix · показ экрана" }
        assertTrue(NativeBridge.request("viewer-input", """{"inputs":[]}""").contains("Управление не разрешено"))
        stop(service)
    }
}
