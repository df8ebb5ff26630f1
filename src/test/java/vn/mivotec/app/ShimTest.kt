/*
 * Runs the real shim.js asset inside Rhino, with __HUONG__ filled in, against a fake page whose
 * screen, document listeners and SanguoNative bridge record what the shim does. Each run starts
 * from a fresh scope, and the result is the string value of the last expression in sau.
 */
package vn.mivotec.app

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.mozilla.javascript.Context

/** Chạy assets/shim.js trong Rhino, trên một trang giả có cầu SanguoNative. */
class ShimTest {
    /**
     * truoc runs after the fake page but before the shim, so a test can break the page by
     * replacing screen. Context.exit sits in finally so that the thread's Rhino context is
     * released even when a script throws.
     */
    private fun chay(huong: String, sau: String, truoc: String = ""): String {
        val cx = Context.enter().apply { languageVersion = Context.VERSION_ES6 }
        try {
            val g = cx.initStandardObjects()
            val trang = """
                var window = this, ghi = [], nghe = {};
                var screen = { orientation: { type: 'portrait-primary', lock: function () {} } };
                var document = { addEventListener: function (t, f) { nghe[t] = f; } };
                window.SanguoNative = { lockOrientation: function (o) { ghi.push('lock:' + o); },
                    setTyping: function (v) { ghi.push('go:' + v); }, baoLoi: function (m) { ghi.push(m); } };
            """
            cx.evaluateString(g, trang + truoc, "trang", 1, null)
            cx.evaluateString(g, File("src/main/assets/shim.js").readText().replace("__HUONG__", huong), "shim.js", 1, null)
            return Context.toString(cx.evaluateString(g, sau, "sau", 1, null))
        } finally { Context.exit() }
    }

    @Test fun camNutXoayVaOGo() {
        val kq = chay("landscape", """
            screen.orientation.lock('landscape');
            nghe.focusin({ target: { tagName: 'INPUT' } }); nghe.focusin({ target: { tagName: 'DIV' } });
            nghe.focusout({ target: { tagName: 'TEXTAREA' } });
            ghi + '|' + screen.orientation.type + '|' + window.orientation""")
        // ghi joins with commas: the lock, then go:true for INPUT focus, nothing for DIV, and
        // go:false for TEXTAREA blur.
        assertEquals("lock:landscape,go:true,go:false|landscape-primary|90", kq)
    }

    @Test fun khongDeHuongKhiRong() {
        // Empty direction: no bridge call, and type and window.orientation are untouched.
        assertEquals("portrait-primary|undefined", chay("", "ghi + screen.orientation.type + '|' + window.orientation"))
    }

    @Test fun khongCamDuocThiBaoLoi() {
        assertEquals("khong_cam_duoc_lock", chay("portrait", "ghi.join()", truoc = "screen = {};"))
    }
}
