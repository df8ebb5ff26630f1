package vn.mivotec.app

import android.os.Bundle
import android.view.KeyEvent
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Cài đặt phím: chọn một phím game, bấm phím cứng muốn dùng -> lưu cặp vào KeyMap.
 * Back quay về game; bảng phím của game đọc cặp mới ngay.
 */
class KeyLearnActivity : AppCompatActivity() {

    private lateinit var danhSach: LinearLayout
    /** Phím game đang chờ phím cứng (null = không chờ). */
    private var dangCho: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        danhSach = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(ScrollView(this).apply { addView(danhSach) })
        veLai()
    }

    private fun veLai() {
        danhSach.removeAllViews()
        muc("Chọn phím game rồi bấm phím cứng muốn dùng. Back để quay lại game.", null)
        val cua = KeyMap.cuaNguoiDung(this)
        // distinct() gives one row per game key, since DPAD_CENTER and ENTER both send "Enter";
        // rows keep MAC_DINH's insertion order.
        for (ten in KeyMap.MAC_DINH.values.distinct()) {
            val cung = cua.filterValues { it == ten }.keys
                .joinToString { KeyEvent.keyCodeToString(it).removePrefix("KEYCODE_") }
            val moTa = if (ten == dangCho) "bấm phím cứng…" else cung.ifEmpty { "mặc định" }
            muc("$ten: $moTa") { dangCho = ten; veLai() }
        }
        muc("Xoá phím đã cài") { KeyMap.xoaHet(this); dangCho = null; veLai() }
    }

    /**
     * Rows without an action stay unfocusable, so the d-pad skips the header line.
     */
    private fun muc(chu: String, bam: (() -> Unit)?) = danhSach.addView(TextView(this).apply {
        text = chu; textSize = 18f; setPadding(24, 20, 24, 20)
        if (bam != null) { isFocusable = true; setOnClickListener { bam() } }
    })

    // Đang chờ: nuốt phím, lưu khi thả (Back vẫn để Android lo).
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val ten = dangCho
        // Back always passes through, so the screen can be left even while a key is awaited.
        if (ten == null || event.keyCode == KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event)
        // Saving on up rather than down swallows the whole press, so its up never reaches the
        // focused row.
        if (event.action == KeyEvent.ACTION_UP) { KeyMap.luu(this, event.keyCode, ten); dangCho = null; veLai() }
        return true
    }
}
