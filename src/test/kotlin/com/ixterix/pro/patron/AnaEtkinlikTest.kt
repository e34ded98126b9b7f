/*
 * Drives the app's main activity under Robolectric through the views, WebView clients and
 * JavaScript bridge it installs, checking what each page, link, error, back press, file pick,
 * download, lock step, recreation and inset change does to the screen. Each test instance starts a
 * fresh activity through baslat(), and the fields then pick views out of its tree by type and by
 * child position in the root, so the tests depend on the layout's child order. Callbacks are
 * called directly on the clients the activity registered, and started activities are read back
 * from the shadow's queue, which each read consumes.
 */
package com.ixterix.pro.patron

import android.app.Activity
import android.app.KeyguardManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.graphics.Insets
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import android.widget.Button
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.ixterix.pro.patron"])
@Suppress("DEPRECATION") // Back reaches the app through onBackPressed here.
class AnaEtkinlikTest {
    /**
     * JUnit builds a new instance per test, so every test gets its own fully set-up activity;
     * ekranKilidi builds a second one of its own.
     */
    private val kontrol = baslat()
    private val a = kontrol.get()
    private val web = a.window.decorView.bul<WebView>()
    private val yenile = web.parent as SwipeRefreshLayout
    private val kok = yenile.parent as ViewGroup
    /**
     * Children of the root are taken by position: 1 is the progress bar, 2 the error view, 3 the
     * splash, and 4 (in ekranKilidi) the lock overlay, so reordering the layout breaks these
     * tests.
     */
    private val ilerleme = kok.getChildAt(1) as ProgressBar
    private val hata = kok.getChildAt(2)
    private val acilis = kok.getChildAt(3)
    /**
     * Clients and bridge are read from the shadow, so they are whatever the activity registered on
     * this WebView; the bridge must be registered under the name AndroidKopru.
     */
    private val istemci = shadowOf(web).webViewClient
    private val kopru = shadowOf(web).getJavascriptInterface("AndroidKopru") as AnaEtkinlik.Kopru

    /**
     * A fake GET request for the given URL; ana marks it as a main-frame load, which the error
     * handling tells apart from subresources.
     */
    private fun istek(url: String, ana: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = ana
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Reports a host-lookup failure for BASLANGIC, either from the main frame or from a
     * subresource.
     */
    private fun hataVer(ana: Boolean) = istemci.onReceivedError(web, istek(AnaEtkinlik.BASLANGIC, ana),
        object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "çevrimdışı"
        })

    /**
     * Pops the next started intent from the shadow queue, so null means nothing was started since
     * the previous call.
     */
    private fun baslatilan() = shadowOf(a).nextStartedActivity

    /**
     * Feeds one gesture through the layout's dispatch at x=100: down at basY, a move to the
     * midpoint and to sonY, then up; cek(100f, 500f) moves to 300 and then 500, a drag of 200 and
     * then 400 pixels.
     */
    private fun cek(basY: Float, sonY: Float) {
        for ((eylem, y) in listOf(MotionEvent.ACTION_DOWN to basY, MotionEvent.ACTION_MOVE to (basY + sonY) / 2,
                MotionEvent.ACTION_MOVE to sonY, MotionEvent.ACTION_UP to sonY)) {
            yenile.dispatchTouchEvent(MotionEvent.obtain(0, 0, eylem, 100f, y, 0))
        }
    }

    private fun guvenliCihaz() =
        shadowOf(a.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)

    /**
     * Runs main-looper tasks due within sure; the default zero runs only tasks already due, while
     * a longer value also advances the clock the lock timeout is measured against.
     */
    private fun bekle(sure: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(sure)

    /**
     * The splash must survive onPageStarted and go only at onPageFinished.
     */
    @Test
    fun acilisIlkSayfaBitinceKalkar() {
        assertEquals(View.VISIBLE, acilis.visibility)
        istemci.onPageStarted(web, AnaEtkinlik.BASLANGIC, null)
        assertEquals(View.VISIBLE, acilis.visibility)
        istemci.onPageFinished(web, AnaEtkinlik.BASLANGIC)
        assertEquals(View.GONE, acilis.visibility)
    }

    /**
     * false means the WebView loads the URL itself: only https on the app's host, with or without
     * www, stays inside, while plain http, other hosts and an .apk on the app's own host return
     * true and leave as ACTION_VIEW with the same URL, and tel: as ACTION_DIAL.
     */
    @Test
    fun gezinmeKapisi() {
        assertFalse(istemci.shouldOverrideUrlLoading(web, istek("https://yonetimpaneli.example/siparis")))
        assertFalse(istemci.shouldOverrideUrlLoading(web, istek("https://www.yonetimpaneli.example/")))
        assertNull(baslatilan())
        for (url in listOf("http://yonetimpaneli.example/", "https://baska.example/",
                "https://yonetimpaneli.example/uygulama.apk")) {
            assertTrue(istemci.shouldOverrideUrlLoading(web, istek(url)))
            val niyet = baslatilan()
            assertEquals(Intent.ACTION_VIEW, niyet.action)
            assertEquals(url, niyet.dataString)
        }
        assertTrue(istemci.shouldOverrideUrlLoading(web, istek("tel:4440000")))
        assertEquals(Intent.ACTION_DIAL, baslatilan().action)

        // With checkActivities on, starting an intent that no activity handles throws; the link is
        // still reported as handled and a toast is shown instead.
        shadowOf(a.application).checkActivities(true)
        assertTrue(istemci.shouldOverrideUrlLoading(web, istek("https://baska.example/")))
        assertEquals("Açılamadı", ShadowToast.getTextOfLatestToast())
    }

    /**
     * The bar shows with the exact value below 100, hides at 100, and a later 0 does not bring it
     * back.
     */
    @Test
    fun ilerlemeCubugu() {
        val krom = shadowOf(web).webChromeClient
        krom.onProgressChanged(web, 40)
        assertEquals(View.VISIBLE, ilerleme.visibility)
        assertEquals(40, ilerleme.progress)
        krom.onProgressChanged(web, 100)
        assertEquals(View.GONE, ilerleme.visibility)
        krom.onProgressChanged(web, 0)
        assertEquals(View.GONE, ilerleme.visibility)
    }

    /**
     * At scroll 300 the WebView can still scroll up, so the drag must not refresh; at 0 the same
     * drag reloads once and sets refreshing, which the next onPageFinished clears.
     */
    @Test
    fun asagiCekmekYeniler() {
        web.scrollTo(0, 300)
        cek(100f, 500f)
        assertEquals(0, shadowOf(web).reloadInvocations)

        web.scrollTo(0, 0)
        cek(100f, 500f)
        assertEquals(1, shadowOf(web).reloadInvocations)
        assertTrue(yenile.isRefreshing)
        istemci.onPageFinished(web, AnaEtkinlik.BASLANGIC)
        assertFalse(yenile.isRefreshing)
    }

    /**
     * Subframe errors leave the page alone; a main-frame error shows the error view and drops the
     * splash, and the onPageFinished that follows must not hide it. Retry hides it and reloads
     * once, and an error still showing at resume gives a second reload.
     */
    @Test
    fun cevrimdisiHataEkrani() {
        hataVer(ana = false)
        assertEquals(View.GONE, hata.visibility)
        hataVer(ana = true)
        assertEquals(View.VISIBLE, hata.visibility)
        assertEquals(View.GONE, acilis.visibility)
        istemci.onPageFinished(web, AnaEtkinlik.BASLANGIC)
        assertEquals(View.VISIBLE, hata.visibility)

        hata.bul<Button>().performClick()
        assertEquals(View.GONE, hata.visibility)
        assertEquals(1, shadowOf(web).reloadInvocations)

        hataVer(ana = true)
        kontrol.pause().resume()
        assertEquals(View.GONE, hata.visibility)
        assertEquals(2, shadowOf(web).reloadInvocations)
    }

    /**
     * Back first walks the WebView history; once there is nothing to go back to, it finishes the
     * activity.
     */
    @Test
    fun geriTusu() {
        shadowOf(web).pushEntryToHistory(AnaEtkinlik.BASLANGIC)
        shadowOf(web).pushEntryToHistory("https://yonetimpaneli.example/siparisler")
        a.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun dosyaYukleme() {
        val secilen = Uri.parse("content://belgeler/fatura.pdf")
        // parseFileChooserResult gives the intent's data for RESULT_OK and null otherwise; every
        // other method on either proxy returns null.
        val statik = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, m, arg ->
            if (m.name == "parseFileChooserResult" && arg[0] == Activity.RESULT_OK) arrayOf((arg[1] as Intent).data) else null
        }
        val saglayici = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, m, _ ->
            if (m.name == "getStatics") statik else null
        }
        // Sets the proxy as WebViewFactory's cached provider, which FileChooserParams.parseResult
        // goes through; the finally block clears it so later tests in the same JVM do not get the
        // proxy.
        val alan = WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }
        alan.set(null, saglayici)
        try {
            val params = object : WebChromeClient.FileChooserParams() {
                override fun getMode() = MODE_OPEN
                override fun getAcceptTypes() = arrayOf("*/*")
                override fun isCaptureEnabled() = false
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
            }
            val gelen = mutableListOf<Array<Uri>?>()
            val krom = shadowOf(web).webChromeClient
            val geri = ValueCallback<Array<Uri>> { gelen += it }

            // Each chooser answers its callback exactly once: the picked URI as a one-element
            // array on OK, then null on cancel; with no activity able to pick, onShowFileChooser
            // returns false.
            assertTrue(krom.onShowFileChooser(web, geri, params))
            val niyet = shadowOf(a).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, niyet.action)
            shadowOf(a).receiveResult(niyet, Activity.RESULT_OK, Intent().setData(secilen))
            assertArrayEquals(arrayOf(secilen), gelen.single())

            assertTrue(krom.onShowFileChooser(web, geri, params))
            shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
            assertEquals(2, gelen.size)
            assertNull(gelen[1])

            shadowOf(a.application).checkActivities(true)
            assertFalse(krom.onShowFileChooser(web, geri, params))
        } finally {
            alan.set(null, null)
        }
    }

    /** MediaStore's Downloads, as the test's own provider. */
    class Indirilenler : ContentProvider() {
        /**
         * Each insert is kept in order and answered with the count as its id, so the first record
         * gets id 1; openFile serves the same temp file for every URI, so dosya holds what the app
         * wrote.
         */
        val kayitlar = mutableListOf<ContentValues>()
        val dosya: File = File.createTempFile("indirilen", ".bin").apply { deleteOnExit() }
        override fun onCreate() = true
        override fun insert(uri: Uri, degerler: ContentValues?): Uri {
            kayitlar += degerler!!
            return ContentUris.withAppendedId(uri, kayitlar.size.toLong())
        }
        override fun openFile(uri: Uri, mod: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(dosya, ParcelFileDescriptor.parseMode(mod))
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri) = null
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    }

    /**
     * Registered under MediaStore's authority, so the app's inserts into Downloads reach this
     * instance.
     */
    private fun indirilenler() = Robolectric.buildContentProvider(Indirilenler::class.java)
        .create(ProviderInfo().apply { authority = MediaStore.AUTHORITY }).get()

    @Test
    fun raporIndirme() {
        val depo = indirilenler()
        // Finishing a page injects script that calls the bridge's dosyaKaydet.
        istemci.onPageFinished(web, AnaEtkinlik.BASLANGIC)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("AndroidKopru.dosyaKaydet("))

        // The bridge turns the base64 text into the bytes checked below, inserts a Downloads
        // record with name, type and Download as relative path, writes the bytes through openFile,
        // then confirms with a toast.
        kopru.dosyaKaydet("UEsDBA==", "application/vnd.ms-excel", "satislar.xlsx")
        val kayit = depo.kayitlar.single()
        assertEquals("satislar.xlsx", kayit.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertEquals("application/vnd.ms-excel", kayit.getAsString(MediaStore.Downloads.MIME_TYPE))
        assertEquals("Download", kayit.getAsString(MediaStore.Downloads.RELATIVE_PATH))
        assertArrayEquals(byteArrayOf(0x50, 0x4B, 3, 4), depo.dosya.readBytes())
        assertEquals("İndirilenler'e kaydedildi: satislar.xlsx", ShadowToast.getTextOfLatestToast())

        // An https download opens as ACTION_VIEW with its URL; a blob: URL starts nothing.
        shadowOf(web).downloadListener.onDownloadStart("https://cdn.example/rapor.pdf", "", "", "application/pdf", 0)
        assertEquals("https://cdn.example/rapor.pdf", baslatilan().dataString)
        shadowOf(web).downloadListener.onDownloadStart("blob:https://yonetimpaneli.example/1", "", "", "", 0)
        assertNull(baslatilan())
    }

    @Test
    fun kaydedilenDosyaKurallari() {
        val depo = indirilenler()
        // Trace: the name is trimmed, then each of / : * ? " < > | and the control character
        // becomes _, giving a_b_c_______.xlsx, and the blank type becomes
        // application/octet-stream; a blank name falls back to ixterix-rapor.xlsx even when the
        // type is text/csv.
        kopru.dosyaKaydet("QUJD", "", "  a/b:c*?\"<>|\u0007.xlsx ")
        kopru.dosyaKaydet("QUJD", "text/csv", "   ")
        assertEquals(listOf("a_b_c_______.xlsx", "ixterix-rapor.xlsx"),
            depo.kayitlar.map { it.getAsString(MediaStore.Downloads.DISPLAY_NAME) })
        assertEquals(listOf("application/octet-stream", "text/csv"),
            depo.kayitlar.map { it.getAsString(MediaStore.Downloads.MIME_TYPE) })
        assertEquals("İndirilenler'e kaydedildi: ixterix-rapor.xlsx", ShadowToast.getTextOfLatestToast())

        // A malformed payload and one of 28,000,001 characters must each give the error toast and
        // add no record; the toast is reset first so the one checked comes from this call.
        for (bozuk in listOf("QUJDR", "A".repeat(28_000_001))) {
            ShadowToast.reset()
            kopru.dosyaKaydet(bozuk, "", "x.xlsx")
            assertEquals("Dosya kaydedilemedi", ShadowToast.getTextOfLatestToast())
        }
        assertEquals(2, depo.kayitlar.size)
    }

    @Test
    fun sayfaKoprusu() {
        assertEquals("1.0.0", kopru.surum())
        assertFalse(kopru.kilitDestegi())
        // The flag is stored in the patron preferences even on an insecure device, yet kilitAcik
        // reports true only when the flag is set and the device is secure.
        kopru.kilitAyarla(true)
        assertTrue(a.getSharedPreferences("patron", Activity.MODE_PRIVATE).getBoolean("kilit", false))
        // Without a secure device there is nothing to check the lock against.
        assertFalse(kopru.kilitAcik())
        guvenliCihaz()
        assertTrue(kopru.kilitDestegi())
        assertTrue(kopru.kilitAcik())
        kopru.kilitAyarla(false)
        assertFalse(kopru.kilitAcik())
    }

    @Test
    fun ekranKilidi() {
        kopru.kilitAyarla(true)
        guvenliCihaz()
        ShadowBiometricPrompt.reset()
        // The lock flag and the secure device are set before this second activity is built, and
        // kur=false lets the test drive it step by step and look between create and resume.
        val kontrol = baslat(kur = false).create().start()
        val a = kontrol.get()
        val kilit = (a.window.decorView.bul<SwipeRefreshLayout>().parent as ViewGroup).getChildAt(4)
        assertEquals(View.VISIBLE, kilit.visibility)
        // Creation raises the overlay; the one prompt comes with the first resume.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        kontrol.postCreate(null).resume().visible()
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        // While locked, back sends the task to the background.
        a.onBackPressed()
        assertTrue(shadowOf(a).isTaskMovedToBack)

        ShadowBiometricPrompt.reset()
        // Every resume while still locked asks again.
        kontrol.pause().resume()
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        ShadowBiometricPrompt.reset()
        // The overlay's button opens a prompt; its success arrives through the main looper, so
        // bekle() has to run before the overlay hides.
        kilit.bul<Button>().performClick()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        bekle()
        assertEquals(View.GONE, kilit.visibility)

        // Timeout trace: 60 s paused keeps it unlocked, 61 s locks again at resume, so the limit
        // lies between the two.
        kontrol.pause()
        bekle(Duration.ofSeconds(60))
        kontrol.resume()
        assertEquals(View.GONE, kilit.visibility)
        kontrol.pause()
        bekle(Duration.ofSeconds(61))
        kontrol.resume()
        assertEquals(View.VISIBLE, kilit.visibility)
    }

    @Test
    fun yenidenOlusturmaGecmisiKorur() {
        shadowOf(web).pushEntryToHistory("https://yonetimpaneli.example/siparisler")
        kontrol.recreate()
        val yeni = kontrol.get().window.decorView.bul<WebView>()
        assertTrue(yeni !== web)
        assertEquals("https://yonetimpaneli.example/siparisler", shadowOf(yeni).lastLoadedUrl)
    }

    @Test
    fun pencereBosluklari() {
        // Each side takes the largest of status bar, navigation bar, cutout and keyboard: left 12
        // from the cutout, top 24, right 0, bottom 300 from the keyboard rather than 48 from the
        // navigation bar.
        kok.dispatchApplyWindowInsets(WindowInsets.Builder()
            .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0))
            .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48))
            .setInsets(WindowInsets.Type.displayCutout(), Insets.of(12, 0, 0, 0))
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build())
        assertEquals(listOf(12, 24, 0, 300), listOf(kok.paddingLeft, kok.paddingTop, kok.paddingRight, kok.paddingBottom))
    }
}
