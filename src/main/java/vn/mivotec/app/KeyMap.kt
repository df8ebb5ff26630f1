package vn.mivotec.app

import android.content.Context
import android.view.KeyCharacterMap
import android.view.KeyEvent

/**
 * Bảng phím: mã phím Android -> tên phím KeyboardEvent gửi vào trang.
 * Bảng dựng sẵn, đè bởi các cặp người dùng đã lưu (màn "Cài đặt phím").
 */
object KeyMap {
    private const val PREFS = "sanguo_app"   // chung tệp với MainActivity
    private const val TIEN_TO = "phim_"      // phim_<mã phím cứng> -> tên phím game

    /** Bảng dựng sẵn. Phím số không có ở đây: người dùng map thì mới bắt. */
    val MAC_DINH = linkedMapOf(
        KeyEvent.KEYCODE_DPAD_UP to "ArrowUp", KeyEvent.KEYCODE_DPAD_DOWN to "ArrowDown",
        KeyEvent.KEYCODE_DPAD_LEFT to "ArrowLeft", KeyEvent.KEYCODE_DPAD_RIGHT to "ArrowRight",
        KeyEvent.KEYCODE_DPAD_CENTER to "Enter", KeyEvent.KEYCODE_ENTER to "Enter",
        KeyEvent.KEYCODE_SOFT_LEFT to "SoftLeft", KeyEvent.KEYCODE_SOFT_RIGHT to "SoftRight",
        KeyEvent.KEYCODE_STAR to "*", KeyEvent.KEYCODE_POUND to "#")

    /** phimAo: bắt cả phím từ bàn phím ảo (extra "phim_ao"). */
    fun load(ctx: Context, phimAo: Boolean) = Bang(ctx.applicationContext, phimAo)

    /** Người dùng đã map ít nhất một phím số (0-9)? */
    fun dangMapPhimSo(ctx: Context) =
        cuaNguoiDung(ctx).keys.any { it in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 }

    /** Các cặp người dùng đã lưu: mã phím cứng -> tên phím game. */
    fun cuaNguoiDung(ctx: Context): Map<Int, String> = prefs(ctx).all.mapNotNull { (k, v) ->
        if (v is String && k.startsWith(TIEN_TO)) k.removePrefix(TIEN_TO).toIntOrNull()?.let { it to v }
        else null
    }.toMap()

    /** Một phím cứng gửi một phím game: cặp mới thay cặp cũ của phím đó. */
    fun luu(ctx: Context, ma: Int, ten: String) = prefs(ctx).edit().putString(TIEN_TO + ma, ten).apply()

    /**
     * Removes only the phim_ entries, in one edit, leaving the other settings in the shared file
     * untouched.
     */
    fun xoaHet(ctx: Context) {
        val sua = prefs(ctx).edit()
        cuaNguoiDung(ctx).keys.forEach { sua.remove(TIEN_TO + it) }
        sua.apply()
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Bảng tra; đọc cặp đã lưu mỗi lần hỏi nên cài phím xong là dùng được ngay. */
    class Bang(private val ctx: Context, private val phimAo: Boolean) {
        // A saved pair wins; a code with nothing saved falls back to MAC_DINH, and null means the
        // code is unmapped.
        fun get(ma: Int): String? = prefs(ctx).getString(TIEN_TO + ma, null) ?: MAC_DINH[ma]

        /** null -> không map, để Android/IME lo. */
        fun tra(e: KeyEvent): String? =
            if (!phimAo && e.deviceId == KeyCharacterMap.VIRTUAL_KEYBOARD) null else get(e.keyCode)
    }
}
