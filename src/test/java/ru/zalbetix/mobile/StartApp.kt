/*
 * The README's start command: runs ZalbeTix in Robolectric, its host, with the stand-ins (the
 * native core from stubs/native, the pricing and update servers from stubs/servers), lets the
 * splash end, writes what the screen shows to target/zalbetix-home.png and prints the texts that
 * home shows. It is no test: its name keeps it out of the test suite.
 */
package ru.zalbetix.mobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import ru.zalbetix.stubs.StubServers
import java.io.File
import java.io.FileOutputStream

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val server = StubServers.start(File("stubs/servers/files"))
        try {
            val address = StubServers.address(server)
            context().getSharedPreferences(ZalbeTixActivity.SETTINGS, Context.MODE_PRIVATE).edit()
                .putString("pricing", "$address/pricing.json").putString("updates", "$address/android/").commit()
            val activity = startApp(compose, null)
            idle(1_000)
            val screen = activity.window.decorView
            val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(picture))
            FileOutputStream("target/zalbetix-home.png").use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            println("ZalbeTix home (picture: target/zalbetix-home.png):\n  " + texts.joinToString("\n  "))
        } finally {
            server.stop(0)
        }
    }
}
