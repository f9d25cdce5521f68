/*
 * Test helpers: start ZalbeTixActivity the way the launcher does, let the splash end, and wait
 * for what the activity's worker threads post back to the main thread.
 */
package ru.zalbetix.mobile

import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.time.Duration

fun context(): Context = ApplicationProvider.getApplicationContext()

/** Creates the app's activity as the launcher does, with the given own phone number kept. */
fun createApp(number: String? = "4321"): ActivityController<ZalbeTixActivity> {
    if (number != null) context().getSharedPreferences(ShareScreenService.PHONE_PREFERENCES, Context.MODE_PRIVATE)
        .edit().putString("phone_number", number).commit()
    return Robolectric.buildActivity(ZalbeTixActivity::class.java).create()
}

/**
 * Starts the app and waits until the native core has answered. Robolectric runs animation frames
 * as soon as the window shows, so the splash has ended once visible() returns.
 */
fun startApp(compose: ComposeTestRule, number: String? = "4321"): ZalbeTixActivity {
    val activity = createApp(number).start().postCreate(null).resume().visible().get()
    waitFor("the core's answer") { runCatching { compose.onNodeWithText("Экран").assertIsEnabled() }.isSuccess }
    return activity
}

/** The activity's own content: the splash, or home and the views above it. */
fun content(activity: ZalbeTixActivity): ViewGroup =
    activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

/** Advances the main looper's clock by the given time, running what falls due. */
fun idle(millis: Long = 0) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}

/** Runs the main looper until the condition holds, for work that other threads post back. */
fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.nanoTime() + 10_000_000_000L
    while (!condition()) {
        if (System.nanoTime() > deadline) fail("Timed out waiting for $what")
        Thread.sleep(10)
        idle(20)
    }
}
