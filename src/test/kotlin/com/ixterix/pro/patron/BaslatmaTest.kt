/*
 * Starts the app the way the launcher does, checks its label, theme, icon, first URL, user agent
 * and cookie settings, then renders the window to a PNG. baslat, bul and tumu are shared helpers,
 * and AnaEtkinlikTest builds its activity and finds its views through them.
 */
package com.ixterix.pro.patron

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Starts the app as the launcher does: the launch intent of the packaged manifest. */
fun baslat(kur: Boolean = true): ActivityController<Activity> {
    // The activity class comes from the manifest's launcher entry, and !! throws when the package
    // has none; with kur=false the controller is returned before any lifecycle step.
    val app = RuntimeEnvironment.getApplication()
    val niyet = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val sinif = Class.forName(niyet.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(sinif, niyet).let { if (kur) it.setup() else it }
}

/**
 * Returns the first view of type T in a walk that starts at this view itself, and throws
 * NoSuchElementException when there is none.
 */
inline fun <reified T : View> View.bul(): T = tumu().filterIsInstance<T>().first()

/**
 * Depth-first, each parent before its children, children in index order.
 */
fun View.tumu(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tumu() } } ?: emptyList())

/** The start job; also the README's start command: leaves target/ekran.png and prints the URL. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class BaslatmaTest {
    @Test
    fun baslangic() {
        val a = baslat().get()
        assertTrue(a is AnaEtkinlik)
        val bilgi = a.packageManager.getActivityInfo(a.componentName, 0)
        assertEquals("SiparişMatik Patron", bilgi.loadLabel(a.packageManager).toString())
        assertEquals(R.style.Tema_Patron, bilgi.themeResource)
        assertEquals(R.mipmap.ic_launcher, a.applicationInfo.icon)

        val web = a.window.decorView.bul<WebView>()
        val url = shadowOf(web).lastLoadedUrl
        assertEquals("https://yonetimpaneli.example/franchise", url)
        assertTrue(web.settings.userAgentString.endsWith(" IxteRixPatron/1.0.0"))
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(web))

        val kok = a.window.decorView
        // Native graphics and the fixed 411x891 dp xhdpi screen make draw() paint real pixels at a
        // known size.
        val resim = Bitmap.createBitmap(kok.width, kok.height, Bitmap.Config.ARGB_8888)
        kok.draw(Canvas(resim))
        // outputStream does not create folders, so target/ must exist before the run.
        File("target/ekran.png").outputStream().use { resim.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The splash covers the screen with the launcher icon in its middle.
        assertEquals(Color.parseColor("#EA580C"), resim.getPixel(kok.width / 2, kok.height / 2))
        println("Yüklenen adres: $url (ekran: target/ekran.png)")
    }
}
