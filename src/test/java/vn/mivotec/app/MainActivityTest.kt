/*
 * Drives MainActivity through Robolectric and checks what it does from the outside: the WebView it
 * places first in its layout, the scripts it evaluates there, the shared preferences file,
 * dialogs, toasts and started activities. Key tests send raw KeyEvents through dispatchKeyEvent
 * and read back the last evaluated script, using a marker script to prove that nothing was sent.
 * Tests open a new activity when it must read freshly saved settings, and they idle the main
 * looper so that posted work such as finishing or recreating has run before they assert.
 */
package vn.mivotec.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.KeyEvent.ACTION_DOWN
import android.view.KeyEvent.ACTION_UP
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Runs the full setup lifecycle up to resumed and visible. The optional intent carries extras
     * such as the virtual keyboard switch.
     */
    private fun mo(y: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, y).setup()
    /**
     * The activity's root layout is the first child of the content frame. The WebView sits at
     * index 0 of it and the ☰ button at index 1.
     */
    private fun khung(a: android.app.Activity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    private fun web(a: MainActivity) = khung(a).getChildAt(0) as WebView
    private fun cuoi(a: MainActivity) = shadowOf(web(a)).lastEvaluatedJavascript
    private fun prefs(a: android.app.Activity) = a.getSharedPreferences("sanguo_app", 0)
    /**
     * Builds KeyEvent(downTime 0, eventTime luc, action, code, repeat count lap, no meta state,
     * deviceId may, scancode 0). KeyMap.Bang.tra skips deviceId -1, which equals
     * KeyCharacterMap.VIRTUAL_KEYBOARD, unless the virtual keyboard switch is on; the default 1 is
     * not skipped.
     */
    private fun phim(a: android.app.Activity, hd: Int, ma: Int, lap: Int = 0, luc: Long = 0, may: Int = 1) =
        a.dispatchKeyEvent(KeyEvent(0, luc, hd, ma, lap, 0, may, 0))
    private fun su(loai: String, k: String) = "document.dispatchEvent(new KeyboardEvent('$loai',{key:'$k',bubbles:true}));"
    /**
     * Evaluates the bare marker "moc", so cuoi returns "moc" until the activity evaluates
     * something else. Asserting "moc" afterwards proves that no key script was sent.
     */
    private fun moc(a: MainActivity) = web(a).evaluateJavascript("moc", null)
    /**
     * Calls a bridge method by reflection on the object registered as SanguoNative, as page
     * JavaScript would. The first method with that name is taken, so overloads are not told apart.
     */
    private fun cau(a: MainActivity, ham: String, v: Any) = shadowOf(web(a)).getJavascriptInterface("SanguoNative")
        .let { c -> c.javaClass.methods.first { it.name == ham }.apply { isAccessible = true }.invoke(c, v) }
    /**
     * Runs tasks posted to the main looper, such as finishing after a dialog button or recreating
     * after the render process is gone.
     */
    private fun ngu() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Returns null when no dialog has been shown yet. job5 relies on this to prove that the
     * long-press menu has not opened.
     */
    private fun hop() = ShadowDialog.getLatestDialog() as AlertDialog?
    private fun tieuDe(d: AlertDialog) = d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text
    /**
     * A main-frame GET request with a user gesture. Tests change only its URL.
     */
    private fun yeuCau(u: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(u)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun job1_moGame() {
        val a = mo().get()
        val w = web(a)
        assertEquals(MainActivity.URL_GOC, shadowOf(w).lastLoadedUrl)
        assertTrue(w.settings.javaScriptEnabled && w.settings.domStorageEnabled)
        assertTrue(w.settings.userAgentString.endsWith("SanguoApp/1.0"))
        assertTrue(shadowOf(w).getJavascriptInterface("SanguoNative") != null)
        assertEquals("☰", (khung(a).getChildAt(1) as TextView).text)
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // A URL saved under "url" replaces URL_GOC for any activity opened afterwards.
        prefs(a).edit().putString("url", "https://game-host.example/play-ver-3/").commit()
        assertEquals("https://game-host.example/play-ver-3/", shadowOf(web(mo().get())).lastLoadedUrl)
    }

    /**
     * With the WebView package reporting this old version, the page is never loaded and an update
     * dialog appears instead. Its positive button finishes the activity once the looper runs.
     */
    @Test fun job2_webViewCu() {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { versionName = "66.0.3359.158" })
        val a = mo().get()
        assertNull(shadowOf(web(a)).lastLoadedUrl)
        val d = hop()!!
        assertEquals("Cần cập nhật WebView", tieuDe(d))
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ngu()
        assertTrue(a.isFinishing)
    }

    /**
     * The orientation is saved after launch, yet the finished page still gets it. The whole shim
     * asset is evaluated with __HUONG__ replaced by the saved value.
     */
    @Test fun job3_shimTheoHuong() {
        val a = mo().get()
        prefs(a).edit().putString("ori", "landscape").commit()
        shadowOf(web(a)).webViewClient.onPageFinished(web(a), MainActivity.URL_GOC)
        val shim = File("src/main/assets/shim.js").readText()
        assertEquals(shim.replace("__HUONG__", "landscape"), cuoi(a))
    }

    /**
     * The page gets keydown on the first press and keyup on release.
     */
    @Test fun job4_phimCung() {
        val c = mo()
        val a = c.get()
        assertTrue(phim(a, ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        assertEquals(su("keydown", "ArrowUp"), cuoi(a))
        moc(a)
        // Neither an auto-repeat (repeat count 1) nor a second plain press while DPAD_UP is still
        // held sends anything. An unmapped digit and a virtual keyboard key are dropped too, so
        // cuoi stays at the marker.
        phim(a, ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, lap = 1)
        phim(a, ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)
        phim(a, ACTION_DOWN, KeyEvent.KEYCODE_5)                   // không có trong bảng
        phim(a, ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, may = -1)  // bàn phím ảo
        assertEquals("moc", cuoi(a))
        phim(a, ACTION_UP, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(su("keyup", "ArrowUp"), cuoi(a))
        phim(a, ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)
        // Pausing releases keys that are still held, so ArrowLeft is not left stuck down in the
        // page.
        c.pause()
        assertEquals(su("keyup", "ArrowLeft"), cuoi(a))

        // With the phim_ao extra set, the same virtual keyboard event (deviceId -1) is mapped and
        // sent.
        val ao = mo(Intent(a, MainActivity::class.java).putExtra("phim_ao", true)).get()
        phim(ao, ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, may = -1)
        assertEquals(su("keydown", "ArrowDown"), cuoi(ao))
    }

    /**
     * '#' is held back so that a long press can open the app menu.
     */
    @Test fun job5_phimThang() {
        val a = mo().get()
        moc(a)
        // The press is consumed (true) but nothing reaches the page yet. A release 100 ms later
        // counts as a short press and ends with keyup '#'.
        assertTrue(phim(a, ACTION_DOWN, KeyEvent.KEYCODE_POUND, luc = 5000))
        assertEquals("moc", cuoi(a))
        phim(a, ACTION_UP, KeyEvent.KEYCODE_POUND, luc = 5100)
        assertEquals(su("keyup", "#"), cuoi(a))
        moc(a)
        phim(a, ACTION_DOWN, KeyEvent.KEYCODE_POUND, luc = 6000)
        // Held from 6000 ms, there is no dialog at 7100 (1100 ms). At 7200 (1200 ms) the menu
        // titled Minh Châu Tam Quốc opens, and the later release sends nothing.
        phim(a, ACTION_DOWN, KeyEvent.KEYCODE_POUND, lap = 1, luc = 7100)
        assertNull(hop())
        phim(a, ACTION_DOWN, KeyEvent.KEYCODE_POUND, lap = 2, luc = 7200)
        assertEquals("Minh Châu Tam Quốc", tieuDe(hop()!!))
        phim(a, ACTION_UP, KeyEvent.KEYCODE_POUND, luc = 7300)
        assertEquals("moc", cuoi(a))

        // Once the user has mapped any digit key, a freshly opened activity sends '#' down at once
        // instead of holding it back.
        KeyMap.luu(a, KeyEvent.KEYCODE_5, "Enter")
        val b = mo().get()
        phim(b, ACTION_DOWN, KeyEvent.KEYCODE_POUND, luc = 0)
        assertEquals(su("keydown", "#"), cuoi(b))
    }

    @Test fun job6_menu() {
        val a = mo().get()
        val w = shadowOf(web(a))
        // chon taps ☰ and picks row i of the menu list. The rows used here are 0 portrait, 1
        // landscape, 3 follow the device, 4 key setup and 6 reset the game URL.
        fun chon(i: Int) { khung(a).getChildAt(1).performClick(); hop()!!.listView.performItemClick(null, i, 0L) }
        chon(0)   // đã là dọc -> không làm gì
        assertEquals(0, w.reloadInvocations)
        chon(1)
        assertEquals("Đổi hướng màn hình", tieuDe(hop()!!))
        // The choice is not saved before it is confirmed. A missing "ori" reads as portrait here.
        assertEquals("portrait", prefs(a).getString("ori", "portrait"))
        hop()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming saves landscape, applies SCREEN_ORIENTATION_LANDSCAPE and reloads the page
        // once.
        ngu()
        assertEquals("landscape", prefs(a).getString("ori", null))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.requestedOrientation)
        assertEquals(1, w.reloadInvocations)
        chon(3)   // theo máy: không hỏi
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, a.requestedOrientation)
        // Each applied orientation change reloads the page again, so the count reaches 2.
        assertEquals(2, w.reloadInvocations)
        prefs(a).edit().putString("url", "https://game-host.example/play-ver-2/").commit()
        // Reset replaces the saved play-ver-2 URL with URL_GOC and loads it.
        chon(6)
        assertEquals(MainActivity.URL_GOC, w.lastLoadedUrl)
        assertEquals(MainActivity.URL_GOC, prefs(a).getString("url", null))
        chon(4)
        assertEquals(KeyLearnActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    /**
     * Learns DPAD_UP as Enter in KeyLearnActivity, checks that the already open MainActivity sends
     * Enter for it, then clears the mapping and gets ArrowUp back. KeyMap.Bang reads the saved
     * pairs on every lookup, so no reopen is needed.
     */
    @Test fun job7_caiPhim() {
        val a = mo().get()
        val k = Robolectric.buildActivity(KeyLearnActivity::class.java).setup().get()
        val ds = (khung(k) as ScrollView).getChildAt(0) as LinearLayout
        fun muc(dau: String) = (0 until ds.childCount).map { ds.getChildAt(it) as TextView }.first { it.text.startsWith(dau) }
        muc("Enter").performClick()
        phim(k, ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)
        phim(k, ACTION_UP, KeyEvent.KEYCODE_DPAD_UP)
        phim(a, ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(su("keydown", "Enter"), cuoi(a))
        // Release first: a press while DPAD_UP is still counted as held would not be sent (see
        // job4).
        phim(a, ACTION_UP, KeyEvent.KEYCODE_DPAD_UP)
        muc("Xoá").performClick()
        phim(a, ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(su("keydown", "ArrowUp"), cuoi(a))
    }

    /**
     * Orientation requests from the page are saved in a normalized form and applied without
     * reloading. landscape-primary becomes landscape, portrait-secondary and natural become
     * portrait, and landscape_sensor is kept as given.
     */
    @Test fun job8_huongTuGame() {
        val a = mo().get()
        val luu = { prefs(a).getString("ori", null) }
        cau(a, "lockOrientation", "landscape-primary")
        assertEquals("landscape", luu())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.requestedOrientation)
        assertEquals(0, shadowOf(web(a)).reloadInvocations)
        cau(a, "lockOrientation", "landscape_sensor")
        assertEquals("landscape_sensor", luu())
        cau(a, "lockOrientation", "portrait-secondary")
        assertEquals("portrait", luu())
        cau(a, "lockOrientation", "natural")
        assertEquals("portrait", luu())
    }

    /**
     * While the page reports that a text field has focus, mapped keys, down or up, are not sent.
     * setTyping(false) makes them flow again.
     */
    @Test fun job9_dangGo() {
        val a = mo().get()
        moc(a)
        cau(a, "setTyping", true)
        phim(a, ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)
        phim(a, ACTION_UP, KeyEvent.KEYCODE_POUND)
        assertEquals("moc", cuoi(a))
        cau(a, "setTyping", false)
        phim(a, ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(su("keydown", "ArrowRight"), cuoi(a))
    }

    /**
     * The shim's error code becomes a toast that points the user to the ☰ menu.
     */
    @Test fun job10_shimBaoLoi() {
        cau(mo().get(), "baoLoi", "khong_cam_duoc_lock")
        assertEquals("Không cắm được nút xoay của game — dùng menu ☰", ShadowToast.getTextOfLatestToast())
    }

    /**
     * An https link under the play path stays in the WebView and is saved as the game URL. Another
     * https page on the same host also stays but leaves the saved URL alone. A plain http link
     * goes out with ACTION_VIEW.
     */
    @Test fun job11_lienKet() {
        val a = mo().get()
        val k = shadowOf(web(a)).webViewClient
        assertTrue(!k.shouldOverrideUrlLoading(web(a), yeuCau("https://game-host.example/play-ver-2/")))
        assertEquals("https://game-host.example/play-ver-2/", prefs(a).getString("url", null))
        assertTrue(!k.shouldOverrideUrlLoading(web(a), yeuCau("https://game-host.example/news")))
        assertEquals("https://game-host.example/play-ver-2/", prefs(a).getString("url", null))
        assertTrue(k.shouldOverrideUrlLoading(web(a), yeuCau("http://game-host.example/play")))
        val y = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, y.action)
        assertEquals("http://game-host.example/play", y.dataString)
    }

    /**
     * When the render process dies, the activity releases the held key first, then destroys and
     * detaches the WebView and shows a toast. After the looper runs, the controller holds a new
     * activity instance that loads URL_GOC again.
     */
    @Test fun job12_mayVeChet() {
        val c = mo()
        val a = c.get()
        val w = web(a)
        phim(a, ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(shadowOf(w).webViewClient.onRenderProcessGone(w, null))
        assertEquals(su("keyup", "ArrowUp"), shadowOf(w).lastEvaluatedJavascript)
        assertTrue(shadowOf(w).wasDestroyCalled() && w.parent == null)
        assertEquals("Trang bị dừng do thiếu bộ nhớ — đang mở lại", ShadowToast.getTextOfLatestToast())
        ngu()
        assertTrue(a.isDestroyed && c.get() !== a)
        assertEquals(MainActivity.URL_GOC, shadowOf(web(c.get())).lastLoadedUrl)
    }
}
