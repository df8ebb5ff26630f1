package vn.mivotec.app

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.http.SslError
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

/**
 * Khung WebView cho game.
 *
 *  - Phím: dispatchKeyEvent bắt phím cứng, tra bảng (KeyMap), dội sự kiện
 *    KeyboardEvent vào trang.
 *  - Xoay: theo lựa chọn đã lưu (menu hoặc game gọi qua JS bridge).
 *  - Giữ phím #: mở menu (xoay / cài phím / về bản 1 / thoát).
 */
class MainActivity : AppCompatActivity() {

    companion object {
        const val NHA = "game-host.example"
        const val URL_GOC = "https://$NHA/play-ver-1/"
        const val URL_CHON_BAN = "https://$NHA/play"

        private const val PREFS = "sanguo_app"
        private const val K_ORI = "ori"            // portrait | landscape | landscape_sensor | user
        private const val K_URL = "url"

        private const val GIU_MENU_MS = 1200L
    }

    private lateinit var web: WebView
    private lateinit var map: KeyMap.Bang
    /** Shim đang gắn lúc document-start (namShim gỡ nó trước khi gắn bản mới). */
    private var shim: ScriptHandler? = null

    /** ĐANG GÕ — web báo qua setTyping. Bật thì app nhường phím cho web. */
    @Volatile private var dangGo = false
    /**
     * This set is touched only on the UI thread: key dispatch, lifecycle callbacks and the menu.
     */
    private val dangGiu = HashSet<Int>()   // mã phím đang giữ

    // Phím #: giữ đủ lâu thì mở menu.
    private var mocGiuThang = 0L
    private var daMoMenu = false

    private val prefs by lazy { getSharedPreferences(PREFS, MODE_PRIVATE) }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        apDungHuong()

        // Giữ màn hình sáng khi app đang mở.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The extra is read only on creation; a changed intent is not reapplied.
        map = KeyMap.load(this, intent?.getBooleanExtra("phim_ao", false) == true)

        web = WebView(this).apply {
            setBackgroundColor(Color.BLACK)
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                mediaPlaybackRequiresUserGesture = false
                cacheMode = WebSettings.LOAD_DEFAULT
                useWideViewPort = false
                loadWithOverviewMode = false
                allowFileAccess = false
                allowContentAccess = false
                userAgentString = "$userAgentString SanguoApp/1.0"
            }
            webViewClient = KhachWeb()
            webChromeClient = WebChromeClient()
            addJavascriptInterface(Cau(), "SanguoNative")
        }

        // Khung chứa: WebView full màn + nút menu nổi ☰
        val khung = FrameLayout(this).apply {
            addView(web, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            addView(nutMenu())
        }
        setContentView(khung)

        namShim()
        // namShim runs before this check, so the shim is in place even though loading may stop
        // here. When the WebView is too old, no URL is ever loaded.
        if (!duDieuKien()) return   // WebView quá cũ -> đã báo, dừng ở đây.
        // Resumes the last page saved by moTrang or KhachWeb, and falls back to URL_GOC on first
        // run.
        web.loadUrl(prefs.getString(K_URL, URL_GOC)!!)
    }

    override fun onResume() {
        super.onResume()
        apDungHuong()   // áp lại hướng đã lưu
    }

    override fun onPause() {
        super.onPause()
        // Thả phím đang giữ cho khỏi kẹt.
        nhaHetPhim()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) anThanhHeThong()
        // Mất focus -> nhả phím ngay, không chờ onPause
        else nhaHetPhim()
    }

    override fun onDestroy() { web.destroy(); super.onDestroy() }

    // ---- xoay: áp theo lựa chọn đã lưu ----
    private fun apDungHuong() {
        // Unknown or missing values fall back to portrait. docShim uses the same default.
        requestedOrientation = when (prefs.getString(K_ORI, "portrait")) {
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            "landscape_sensor" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE   // ngang, tự lật 180°
            "user" -> ActivityInfo.SCREEN_ORIENTATION_USER                            // theo máy
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT                           // khoá dọc (mặc định)
        }
    }

    private fun doiHuong(moi: String, xacNhan: Boolean = true) {
        // Picking the orientation already saved does nothing, so there is no dialog and no reload.
        if (prefs.getString(K_ORI, "portrait") == moi) return
        // Saves first, then applies, sets the shim again and reloads. This way the shim of the
        // reloaded page and onResume both see the new value.
        val ganLai = { prefs.edit().putString(K_ORI, moi).apply(); apDungHuong(); namShim(); web.reload() }
        // Đổi hướng tải lại game -> hỏi trước khi đổi.
        if (xacNhan && moi != "user")   // "Theo máy" không cần hỏi
            AlertDialog.Builder(this)
                .setTitle("Đổi hướng màn hình")
                .setMessage("Đổi hướng sẽ tải lại game và bằng hữu phải đăng nhập lại.\n\n(Đây là cách game xử lý việc đổi khung hình, không phải lỗi của app.)")
                .setPositiveButton("Đổi") { _, _ -> ganLai() }
                .setNegativeButton("Thôi", null).show()
        else ganLai()
    }

    // ---- phím: tra bảng rồi dội sự kiện vào web ----
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (xuLyPhimMenu(event)) return true          // phím menu (luôn nuốt)

        // ĐANG GÕ -> để ô nhập của web nhận phím.
        if (dangGo) return super.dispatchKeyEvent(event)

        val k = map.tra(event) ?: return super.dispatchKeyEvent(event)   // không map -> để Android/IME lo

        // Phím bị huỷ: thả nếu đang giữ.
        if (event.flags and KeyEvent.FLAG_CANCELED != 0) {
            if (dangGiu.remove(event.keyCode)) js(k, false)
            return true
        }

        when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                // Sends keydown only for the first DOWN of a key not already held. Auto-repeat
                // (repeatCount > 0) and a second DOWN for a held key are dropped, so the page sees
                // one keydown per press.
                if (event.repeatCount == 0 && dangGiu.add(event.keyCode)) js(k, true)
            }
            // Sends keyup only if this app sent the matching keydown. An UP for a key that was
            // never recorded, or was already released by nhaHetPhim, is swallowed without an
            // event.
            KeyEvent.ACTION_UP -> if (dangGiu.remove(event.keyCode)) js(k, false)
        }
        return true
    }

    // Trả true nếu là phím # dùng cho menu (giữ lâu -> menu, nhấn nhanh -> gửi #).
    private fun xuLyPhimMenu(e: KeyEvent): Boolean {
        if (e.keyCode == KeyEvent.KEYCODE_POUND) {
            if (dangGo) return false                // đang gõ -> để ô nhập nhận
            // When the user has mapped number keys, # skips the hold-to-open-menu logic and goes
            // through the key table like any other key. The ☰ button still opens the menu.
            if (KeyMap.dangMapPhimSo(this)) return false   // người dùng đã map phím số -> để bảng phím lo
            when (e.action) {
                KeyEvent.ACTION_DOWN -> {
                    // The hold timer restarts only on the first DOWN. Later auto-repeat DOWNs
                    // carry a growing eventTime, and one of them crosses GIU_MENU_MS. Example:
                    // first DOWN at t=5000 opens the menu on the first repeat at t>=6200.
                    if (e.repeatCount == 0) { mocGiuThang = e.eventTime; daMoMenu = false }
                    // Giữ đủ lâu -> mở menu.
                    if (!daMoMenu && e.eventTime - mocGiuThang >= GIU_MENU_MS) {
                        daMoMenu = true
                        moMenu()
                    }
                    return true   // nuốt mọi DOWN của # (kể cả auto-repeat lúc giữ)
                }
                KeyEvent.ACTION_UP -> {
                    // Thả # khi chưa mở menu: gửi phím # cho game
                    if (!daMoMenu) { js("#", true); js("#", false) }
                    return true
                }
                else -> return false
            }
        }
        return false
    }

    // ---- dội sự kiện phím vào WebView ----
    private fun js(key: String, down: Boolean) {
        val ev = if (down) "keydown" else "keyup"
        // Backslashes are escaped before quotes; the other order would double the backslash added
        // in front of each quote. Example: a\'b becomes a\\\'b, which the JS literal reads back as
        // a\'b.
        val safe = key.replace("\\", "\\\\").replace("'", "\\'")
        val base = "{key:'$safe',bubbles:true}"
        web.evaluateJavascript("document.dispatchEvent(new KeyboardEvent('$ev',$base));", null)
    }

    /** Thả mọi phím đang giữ để khỏi kẹt. */
    private fun nhaHetPhim() {
        if (dangGiu.isEmpty()) return
        // Iterates over a copy because the set is cleared just after. Codes that map.get no longer
        // resolves are dropped without sending a keyup.
        for (c in dangGiu.toList()) map.get(c)?.let { js(it, false) }
        dangGiu.clear()
    }

    // ---- UI: nút menu ☰ nhỏ ----
    private fun nutMenu(): View {
        return TextView(this).apply {
            text = "☰"; setTextColor(Color.WHITE); textSize = 15f
            alpha = 0.35f // mờ, đỡ che game
            gravity = Gravity.CENTER; setPadding(dp(10), dp(6), dp(10), dp(6))
            setOnClickListener { moMenu() }
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.START).apply { setMargins(dp(2), dp(2), 0, 0) }
        }
    }

    private fun moMenu() {
        nhaHetPhim()   // mở menu -> nhả phím đang giữ tránh kẹt
        val ori = prefs.getString(K_ORI, "portrait")
        val mucs = listOf(
            "Hướng: Dọc (khoá)" + tick(ori == "portrait"),
            "Hướng: Ngang (khoá)" + tick(ori == "landscape"),
            "Hướng: Ngang, cho lật 180°" + tick(ori == "landscape_sensor"),
            "Hướng: Theo máy (cảm biến)" + tick(ori == "user"),
            "Cài đặt phím",
            "Tải lại trang",
            "Về bản 1 (ver-1)",
            "Đổi phiên bản…",
            "Thoát"
        )
        AlertDialog.Builder(this)
            .setTitle("Minh Châu Tam Quốc")
            .setItems(mucs.toTypedArray()) { _, i ->
                when (i) {
                    0 -> doiHuong("portrait")
                    1 -> doiHuong("landscape")
                    2 -> doiHuong("landscape_sensor")
                    3 -> doiHuong("user", xacNhan = false)
                    4 -> startActivity(Intent(this, KeyLearnActivity::class.java))
                    5 -> web.reload()
                    6 -> moTrang(URL_GOC)
                    7 -> moTrang(URL_CHON_BAN)
                    8 -> finish()
                }
            }
            .show()
    }

    private fun tick(b: Boolean) = if (b) "  ✓" else ""

    private fun moTrang(u: String) { prefs.edit().putString(K_URL, u).apply(); web.loadUrl(u) }

    // ---- shim: đọc assets/shim.js, thay __HUONG__ theo hướng đã chọn ----
    private fun docShim(): String {
        val huong = when (prefs.getString(K_ORI, "portrait")) {
            "landscape", "landscape_sensor" -> "landscape"
            "user" -> ""                                      // không đè hướng
            else -> "portrait"                                // khoá dọc
        }
        return assets.open("shim.js").bufferedReader().use { it.readText() }
            .replace("__HUONG__", huong)
    }

    // Tiêm shim lúc document-start, chỉ cho origin của game.
    private fun namShim() {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return
        runCatching {
            // Limited to the game origin, so other frames and pages get no shim. Any failure here
            // is swallowed; on devices without the feature, onPageFinished injects instead.
            shim?.remove()
            shim = WebViewCompat.addDocumentStartJavaScript(web, docShim(), setOf("https://$NHA"))
        }
    }

    /**
     * Game cần WebView 67+. Cũ hơn -> báo lý do, nút "Đóng" thoát app.
     * Trả false nếu không nên tải tiếp.
     */
    private fun duDieuKien(): Boolean {
        // If the package or its version can't be read, or the major part isn't a number, the check
        // passes and loading goes ahead.
        val major = runCatching { WebViewCompat.getCurrentWebViewPackage(this) }
            .getOrNull()?.versionName?.substringBefore('.')?.toIntOrNull() ?: return true
        if (major >= 67) return true
        AlertDialog.Builder(this)
            .setTitle("Cần cập nhật WebView")
            .setMessage(
                "Máy đang dùng Android System WebView bản $major, game cần bản 67 trở lên.\n\n" +
                "Bằng hữu vui lòng cập nhật 'Android System WebView' rồi mở lại app.")
            .setCancelable(false)
            .setPositiveButton("Đóng") { _, _ -> finish() }
            .show()
        return false
    }

    private fun anThanhHeThong() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    // ---- WebViewClient: giữ tên miền game trong app; link khác mở ngoài ----
    private inner class KhachWeb : WebViewClient() {
        override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
            // Subframe navigations are never intercepted or saved.
            if (!r.isForMainFrame) return false
            val uri = r.url
            // Only https on exactly this host stays in the app. A subdomain or plain http is
            // handed to another app.
            if (uri.scheme == "https" && uri.host == NHA) {
                // Chỉ lưu URL trang chơi (/play-ver-*, /play).
                if ((uri.path?.startsWith("/play-ver-") == true) || uri.path == "/play")
                    prefs.edit().putString(K_URL, uri.toString()).apply()
                return false // tải tiếp trong WebView
            }
            // When no app can open the link, the navigation is still cancelled and nothing
            // happens.
            try { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
            catch (_: ActivityNotFoundException) { /* bỏ qua */ }
            return true
        }
        override fun onReceivedSslError(v: WebView, h: SslErrorHandler, e: SslError) {
            h.cancel() // chặn chứng chỉ lỗi
        }

        override fun onPageFinished(v: WebView, url: String) {
            // Không có document-start script -> tiêm shim khi tải xong trang.
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT))
                v.evaluateJavascript(docShim(), null)
        }

        // Renderer của WebView chết -> bỏ WebView cũ, báo và dựng lại activity.
        override fun onRenderProcessGone(v: WebView, d: RenderProcessGoneDetail?): Boolean {
            // Releases keys before the WebView goes away; later js calls would target a destroyed
            // view.
            nhaHetPhim()
            (v.parent as? ViewGroup)?.removeView(v)
            v.destroy()
            Toast.makeText(this@MainActivity,
                "Trang bị dừng do thiếu bộ nhớ — đang mở lại", Toast.LENGTH_LONG).show()
            // recreate builds a fresh WebView through onCreate. Returning true stops the lost
            // renderer from killing the app process.
            recreate()
            return true   // true = ta đã xử lý, app không chết
        }
    }

    // ---- bridge JS -> app ----
    private inner class Cau {
        /** Nhận hướng từ trang; tên lạ bắt đầu bằng "landscape"/"portrait" được quy về hai hướng đó. */
        @JavascriptInterface
        fun lockOrientation(o: String) = runOnUiThread {
            // Bridge calls arrive off the UI thread, so the preference write and orientation
            // change run on it. Unknown values are ignored.
            val buc = when {
                o == "portrait" || o == "landscape" ||
                o == "landscape_sensor" || o == "user" -> o
                // Checked after the exact names, so "landscape_sensor" keeps its own meaning.
                // Other "landscape…" values become the fixed landscape lock.
                o.startsWith("landscape") -> "landscape"
                o.startsWith("portrait") -> "portrait"
                else -> return@runOnUiThread
            }
            // Unlike doiHuong, this does not reload. The shim keeps its old __HUONG__ until the
            // next load.
            prefs.edit().putString(K_ORI, buc).apply()
            apDungHuong()
            namShim()
        }

        /** Web báo đang gõ / thôi gõ. */
        @JavascriptInterface
        fun setTyping(v: Boolean) { dangGo = v }

        /** Shim báo lỗi theo mã -> hiện thông báo. */
        @JavascriptInterface
        fun baoLoi(ma: String) = runOnUiThread {
            if (ma == "khong_cam_duoc_lock")
                Toast.makeText(this@MainActivity,
                    "Không cắm được nút xoay của game — dùng menu ☰", Toast.LENGTH_LONG).show()
        }
    }
}
