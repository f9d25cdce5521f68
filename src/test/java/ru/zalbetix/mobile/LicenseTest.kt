/*
 * The licence dialog from the «i» button: summary, number, installation code and prices from the
 * stand-ins, its page and copy actions, the benefits menu answered by the refusing licence
 * server, and self-update found, downloaded and handed to the installer; then the rules beneath:
 * Pricing's parse and fetch, CustomerLicenseState's permissions, Distribution's fallback and the
 * "up to date" branch.
 */
package ru.zalbetix.mobile

import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.AssetManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.zalbetix.stubs.StubServers
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Starts the app against StubServers and drives its Compose UI. Some checks then call the licence
 * and pricing classes directly.
 */
@RunWith(AndroidJUnit4::class)
class LicenseTest {
    /**
     * An empty rule is used because startApp launches the activity itself.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private var server: HttpServer? = null

    @After fun stopServer() {
        server?.stop(0)
    }

    /**
     * commit writes the pricing, update and page addresses before returning, so they are in place
     * when startApp runs next.
     */
    private fun serve(folder: File): String {
        server = StubServers.start(folder)
        val address = StubServers.address(server!!)
        context().getSharedPreferences(ZalbeTixActivity.SETTINGS, Context.MODE_PRIVATE).edit()
            .putString("pricing", "$address/pricing.json").putString("updates", "$address/android/")
            .putString("pages", "$address/pages").commit()
        return address
    }

    @Test fun licenseDialogPricesActionsAndUpdate() {
        val address = serve(File("stubs/servers/files"))
        val activity = startApp(compose)
        // The update check runs in the background, so waitFor polls until the icon's description
        // gains the update suffix.
        waitFor("the update badge") { runCatching { compose.onNodeWithContentDescription("Лицензия и подписка. Доступно обновление").assertExists() }.isSuccess }
        compose.onNodeWithContentDescription("Лицензия и подписка. Доступно обновление").performClick()
        compose.onNodeWithText("Лицензия не активна: сервер лицензий отказал в проверке").assertExists()
        // The number 4321 appears twice in the dialog.
        compose.onAllNodesWithText("4321").assertCountEquals(2)
        // The installation code shown must equal the one stored in the settings.
        val code = context().getSharedPreferences(ZalbeTixActivity.SETTINGS, Context.MODE_PRIVATE).getString("installation", "")!!
        compose.onNodeWithText(code).assertExists()
        // Prices load separately and show the month price as 349,00 ₽.
        waitFor("the prices") { runCatching { compose.onNodeWithText("1 месяц · 349,00 ₽", substring = true).assertExists() }.isSuccess }

        compose.onNodeWithText("Скопировать код установки").performScrollTo().performClick()
        assertEquals(code, activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals("Код установки скопирован", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Код лицензии").performScrollTo().performClick()
        // The activation page gets the installation code as a query parameter. The purchase page
        // gets the licence number.
        assertEquals("$address/pages/activate?code=$code", shadowOf(activity).nextStartedActivity.dataString)
        compose.onNodeWithText("Купить лицензию").performScrollTo().performClick()
        assertEquals("$address/pages/buy?number=4321", shadowOf(activity).nextStartedActivity.dataString)

        // The update is downloaded into MobileUpdates.folder and handed to the installer. The
        // handoff uses a content URI under the update path, the APK type and a read grant.
        updateButton().performScrollTo().performClick()
        var installer: Intent? = null
        waitFor("the installer") { installer = shadowOf(activity).nextStartedActivity; installer != null }
        assertEquals("content://ru.zalbetix.mobile.files/update/ZalbeTix-Android-1.1.0-preview.apk", installer!!.dataString)
        assertEquals(ZalbeTixFiles.APK, installer!!.type)
        assertTrue(installer!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(File(MobileUpdates.folder(activity), "ZalbeTix-Android-1.1.0-preview.apk").isFile)

        // Number release is disabled. The refund request goes to the stub licence server, which
        // refuses it, and the toast reports the refusal.
        compose.onNodeWithText("Номер и возврат").performScrollTo().performClick()
        compose.onNodeWithText("Освободить номер").assertIsNotEnabled()
        compose.onNodeWithText("Запросить возврат").performClick()
        waitFor("the licence server's answer") { ShadowToast.getTextOfLatestToast() == "Сервер лицензий отказал в запросе" }
    }

    private fun updateButton() = compose.onNodeWithContentDescription("Проверить обновление")

    @Test fun sameVersionIsUpToDateAndShowsNoBadge() {
        // This server has only a version file holding 1.0.0. The icon keeps its plain description
        // and the check reports the newest version installed.
        val folder = File(context().cacheDir, "server/android").apply { mkdirs() }
        File(folder, "version").writeText("1.0.0\n")
        serve(folder.parentFile!!)
        startApp(compose)
        compose.onNodeWithContentDescription("Лицензия и подписка").performClick()
        updateButton().performScrollTo().performClick()
        waitFor("the answer") { ShadowToast.getTextOfLatestToast() == "Установлена последняя версия" }
    }

    @Test fun unreadableChannelIsRestricted() {
        // Distribution caches the channel in a static field. It is cleared before and after the
        // test, so the broken context is read fresh and later tests do not inherit "restricted".
        val cached = Distribution::class.java.getDeclaredField("channel").apply { isAccessible = true }
        cached.set(null, null)
        try {
            val broken = object : ContextWrapper(context()) {
                override fun getAssets(): AssetManager = throw IllegalStateException()
            }
            // When reading assets throws, the channel falls back to "restricted", which turns off
            // both self-update and purchase links. With the real context, both are on.
            assertEquals("restricted", Distribution.channel(broken))
            assertFalse(Distribution.selfUpdate(broken))
            assertFalse(Distribution.purchaseLinks(broken))
        } finally {
            cached.set(null, null)
        }
        assertTrue(Distribution.selfUpdate(context()) && Distribution.purchaseLinks(context()))
    }

    /**
     * Builds valid pricing JSON; any one argument can be swapped for a bad value.
     */
    private fun prices(month: Any = "349.00", schema: Any = 1, currency: String = "RUB") = JSONObject()
        .put("schema_version", schema).put("revision", 1)
        .put("policy", JSONObject().put("currency", currency)
            .put("prices", JSONObject().put("month", month).put("half_year", "1790.00").put("year", "2990.00")))
        .toString()

    @Test fun pricingParseIsStrict() {
        val snapshot = Pricing.parse(prices())
        // A snapshot's JSON parses back to the same JSON.
        assertEquals(snapshot.toJson(), Pricing.parse(snapshot.toJson()).toJson())
        // Rejected cases: schema 2, or schema given as a string; a currency other than RUB; a
        // month price of 0.99; a leading zero; one decimal; a number instead of a string; trailing
        // text; a top-level array.
        for (bad in listOf(prices(schema = 2), prices(schema = "1"), prices(currency = "USD"), prices(month = "0.99"),
                prices(month = "01.00"), prices(month = "349.5"), prices(month = 349), prices() + "{}", "[]"))
            assertThrows(bad, IOException::class.java) { Pricing.parse(bad) }
    }

    /**
     * A fake connection that serves the given status, type, length and body from memory. connect
     * and disconnect do nothing.
     */
    private class Answer(val code: Int, val type: String?, val body: String, val length: Long = body.toByteArray().size.toLong()) :
        HttpURLConnection(URL("http://127.0.0.1/")) {
        override fun getResponseCode() = code
        override fun getContentType() = type
        override fun getContentLengthLong() = length
        override fun getInputStream() = ByteArrayInputStream(body.toByteArray())
        override fun connect() {}
        override fun disconnect() {}
        override fun usingProxy() = false
    }

    private fun fetch(answer: Answer) = Pricing.Request({ answer }, 1_000, 1_000).fetch()

    @Test fun pricingFetchChecksStatusTypeSizeAndCancel() {
        // The content type matches whatever its case and with a charset parameter.
        assertEquals("349.00", fetch(Answer(200, "Application/JSON; charset=utf-8", prices())).month)
        assertThrows(IOException::class.java) { fetch(Answer(404, "application/json", prices())) }
        assertThrows(IOException::class.java) { fetch(Answer(200, "text/plain", prices())) }
        // A declared length over 16 KiB is refused. With the length unknown (-1), a body over 16
        // KiB fails while it is read.
        assertThrows(IOException::class.java) { fetch(Answer(200, "application/json", prices(), length = 16L * 1024 + 1)) }
        assertThrows(IOException::class.java) { fetch(Answer(200, "application/json", prices() + " ".repeat(16 * 1024), length = -1)) }
        val cancelled = Pricing.Request({ Answer(200, "application/json", prices()) }, 1_000, 1_000)
        // Cancelling before fetch makes fetch throw InterruptedIOException.
        cancelled.cancel()
        assertThrows(InterruptedIOException::class.java) { cancelled.fetch() }
    }

    private fun state(json: String) = CustomerLicenseState(JSONObject(json))

    @Test fun licenseStatePermissions() {
        val eligible = """"eligible":true,"period_expires":99,"first_choice_available":true"""
        // The period is unexpired, first choice is open and a bonus number is present, so
        // selection, release and refund are all allowed.
        val chooser = state("""{"annual_benefit":{$eligible,"bonus_number":"0123","number":"0123"},"number_options":{"numbers":["0456","0456","1234","0000",7,"0789"]}}""")
        assertTrue(chooser.canSelect() && chooser.canRelease() && chooser.canRequestRefund() && !chooser.canRetry())
        // Only 0456 and 0789 remain: the duplicate collapses, and 1234, 0000 and the non-string 7
        // are dropped.
        assertEquals(listOf("0456", "0789"), chooser.numbers().toList())
        // Without a bonus number, neither selection nor release is allowed.
        val manual = state("""{"annual_benefit":{$eligible,"number":"0123"}}""")
        assertFalse(manual.canSelect() || manual.canRelease())
        // Remaining changes without a first choice do not allow selection.
        val spent = state("""{"annual_benefit":{"eligible":true,"period_expires":99,"changes_remaining":2}}""")
        assertFalse(spent.canSelect())
        // While a request is pending, only retry is allowed.
        val pending = state("""{"pending":true,"annual_benefit":{"administrator":true,"number":"0123"}}""")
        assertTrue(pending.canRetry())
        assertFalse(pending.canSelect() || pending.canRelease() || pending.canRequestRefund())
        // A pending recovery allows neither retry nor refund, and a malformed fingerprint reads as
        // an empty string.
        val recovery = state("""{"pending":true,"recovery":{"fingerprint":"bad"}}""")
        assertFalse(recovery.canRetry() || recovery.canRequestRefund())
        assertEquals("", recovery.fingerprint)
        // period_expires 0 blocks selection even with first choice open.
        assertFalse(state("""{"annual_benefit":{"eligible":true,"period_expires":0,"first_choice_available":true}}""").canSelect())
    }
}
