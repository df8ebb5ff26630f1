/*
 * Launches the app the way a launcher would. It resolves the MAIN/LAUNCHER activity of the app's
 * own package, sets it up with that intent, and prints its class, its requested orientation and
 * its view tree.
 */
package vn.mivotec.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Ví dụ khởi chạy: mở activity MAIN/LAUNCHER như Android rồi in màn hình. `mvn -q test -Dtest=Start` */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun chay() {
        val ctx = RuntimeEnvironment.getApplication()
        val y = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.packageName)
        val ten = ctx.packageManager.resolveActivity(y, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val a = Robolectric.buildActivity(Class.forName(ten) as Class<Activity>, y).setup().get()
        println("Activity: $ten")
        println("Hướng yêu cầu: ${a.requestedOrientation}")
        in1(a.findViewById<View>(android.R.id.content)!!, "")
    }

    /**
     * Prints one line per view, indented two spaces per depth level, adding the URL and user agent
     * for a WebView and the text for a TextView. A WebView's own children are not walked.
     */
    private fun in1(v: View, le: String) {
        val them = when (v) {
            is WebView -> " url=${shadowOf(v).lastLoadedUrl} ua=${v.settings.userAgentString}"
            is android.widget.TextView -> " \"${v.text}\""
            else -> ""
        }
        println("$le${v.javaClass.simpleName}$them")
        if (v is ViewGroup && v !is WebView) for (i in 0 until v.childCount) in1(v.getChildAt(i), "$le  ")
    }
}
