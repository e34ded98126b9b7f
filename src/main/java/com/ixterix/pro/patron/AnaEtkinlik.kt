/*
 * Hosts a web panel in a full-screen WebView inside one activity, with native overlays stacked
 * above it for load progress, load errors, a launch splash and a device lock. onCreate builds the
 * view tree, sets cookie and WebView options, and wires Istemci, a chrome client and a download
 * listener. Istemci decides which URLs stay inside and shows or hides the overlays as pages start,
 * finish or fail. The flags hataVar and kilitli and the pause time arkaPlanaGecis are shared by
 * the lifecycle callbacks and the clients, so onResume can retry after an error or re-lock after
 * time in the background. Report files go from an injected script through the Kopru bridge, which
 * decodes Base64 and writes them to the Downloads collection.
 */
package com.ixterix.pro.patron

import android.app.Activity
import android.app.KeyguardManager
import android.content.ContentValues
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowInsets
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Tek ekranlık kabuk: paneli tam ekran bir WebView içinde açar.
 *
 * • Çevrimdışıysa boş sayfa yerine bilinen bir hata ekranı çıkar.
 * • Tek sabit host: yalnızca panel ana makinesi HTTPS ile içeride açılır; diğer her şey
 *   (dış bağlantı, tel:...) sistemin ilgili uygulamasında açılır.
 * • Raporlar panelde blob ile iner. Sayfaya bir köprü (AndroidKopru) eklenir, indirme
 *   kancalanır ve dosya İndirilenler'e kaydedilir.
 * • Geri tuşu WebView geçmişinde; yenileme aşağı çekme; isteğe bağlı ekran kilidi.
 */
class AnaEtkinlik : Activity() {

    private lateinit var web: WebView
    private lateinit var yenile: SwipeRefreshLayout
    private lateinit var ilerleme: ProgressBar
    private lateinit var hataKatmani: LinearLayout
    private lateinit var acilisKatmani: FrameLayout
    private lateinit var kilitKatmani: LinearLayout

    /**
     * Set when the main frame fails to load. onPageStarted clears it, onPageFinished hides the
     * overlays only while it is false, and onResume reads it to retry.
     */
    private var hataVar = false
    /**
     * True while the lock overlay is up. geri and onResume check it first, and only a successful
     * authentication clears it.
     */
    private var kilitli = false
    /**
     * Wall-clock milliseconds of the last onPause. A value of 0 means no timeout is pending, so a
     * fresh start or a just-unlocked session is not re-locked on the next resume.
     */
    private var arkaPlanaGecis = 0L
    /**
     * Holds the page's pending file-chooser callback until onActivityResult or a newer chooser
     * answers it.
     */
    private var dosyaGeriCagri: ValueCallback<Array<Uri>>? = null

    /**
     * Opened on first use. It holds the "kilit" flag, which the bridge writes and kilitAcik reads.
     */
    private val tercihler by lazy { getSharedPreferences("patron", MODE_PRIVATE) }

    /**
     * Converts density-independent units to whole pixels, truncating. At density 2.0, dp(3) is 6
     * px and dp(96) is 192 px.
     */
    private fun dp(n: Int) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, n.toFloat(), resources.displayMetrics).toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val kok = FrameLayout(this).apply { setBackgroundColor(ZEMIN) }

        // 1) Panel (tam ekran)
        web = WebView(this).apply {
            setBackgroundColor(ZEMIN)
            overScrollMode = View.OVER_SCROLL_NEVER
        }
        yenile = SwipeRefreshLayout(this).apply {
            addView(web, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            setColorSchemeColors(TURUNCU)
            setProgressBackgroundColorSchemeColor(KART)
            // Pull-to-refresh reloads the current page. The spinner is stopped again in
            // onPageFinished or onReceivedError.
            setOnRefreshListener { web.reload() }
            // Sayfa kayarken yenilemeyi tetiklemesin.
            setOnChildScrollUpCallback { _, _ -> web.scrollY > 0 }
        }

        // 2) İnce ilerleme çubuğu
        ilerleme = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            // Progress runs from 0 to 100 as onProgressChanged reports it. The bar stays hidden
            // until a load is under way.
            max = 100
            isIndeterminate = false
            visibility = View.GONE
            progressTintList = ColorStateList.valueOf(TURUNCU)
        }

        // 3) Bilinen-hata ekranı (sessiz boş sayfa yerine)
        hataKatmani = katman(baslik = "Bağlantı kurulamadı",
            metin = "İnternet bağlantınızı denetleyip yeniden deneyin.",
            tus = "Yeniden dene") {
            // Clears the error flag before reloading, so that onPageFinished may hide the overlays
            // if the retry succeeds.
            hataVar = false; hataKatmani.visibility = View.GONE; web.reload()
        }

        // 4) Kilit katmanı (ekran kilidiyle koru)
        kilitKatmani = katman(baslik = "SiparişMatik Patron kilitli",
            metin = "Devam etmek için ekran kilidinizi ya da parmak izinizi kullanın.",
            tus = "Kilidi aç") { kilidiSor() }

        // 5) Açılış ekranı (ilk yüklemede marka)
        acilisKatmani = FrameLayout(this).apply {
            setBackgroundColor(ZEMIN)
            addView(ImageView(this@AnaEtkinlik).apply {
                setImageResource(R.mipmap.ic_launcher)
            }, FrameLayout.LayoutParams(dp(96), dp(96), Gravity.CENTER))
        }

        // Children added later draw on top. The lock overlay therefore covers the splash, which
        // covers the error screen, the progress bar and the page.
        kok.addView(yenile, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        kok.addView(ilerleme, FrameLayout.LayoutParams(MATCH_PARENT, dp(3), Gravity.TOP))
        kok.addView(hataKatmani, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        kok.addView(acilisKatmani, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        kok.addView(kilitKatmani, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(kok)

        // Durum çubuğu / kesik / klavye için pencere boşluğu (edge-to-edge).
        kok.setOnApplyWindowInsetsListener { v, ic ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30+, one padding covers system bars, the display cutout and the keyboard.
                // This keeps the page and the overlays out from under them, and returning CONSUMED
                // stops the insets from reaching the children.
                val b = ic.getInsets(
                    WindowInsets.Type.systemBars() or
                        WindowInsets.Type.displayCutout() or WindowInsets.Type.ime())
                v.setPadding(b.left, b.top, b.right, b.bottom)
                WindowInsets.CONSUMED
            } else {
                // Older releases give the same values through the deprecated system-window insets.
                @Suppress("DEPRECATION")
                v.setPadding(ic.systemWindowInsetLeft, ic.systemWindowInsetTop,
                    ic.systemWindowInsetRight, ic.systemWindowInsetBottom)
                @Suppress("DEPRECATION") ic.consumeSystemWindowInsets()
            }
        }

        // Cookies keep the panel session alive, and third-party cookies are refused for this
        // WebView.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(web, false)
        }

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            mediaPlaybackRequiresUserGesture = true
            allowFileAccess = false
            allowContentAccess = true
            setSupportMultipleWindows(false) // window.open yan pencere açmasın
            // Text zoom is pinned so the system font scale does not resize the panel.
            textZoom = 100
            // Panel mobil uygulamayı tanısın.
            userAgentString = userAgentString + " " + UYGULAMA_IMZASI + "1.0.0"
        }
        // Exposes Kopru to page script as window.AndroidKopru. The download hook checks for this
        // name before it installs itself.
        web.addJavascriptInterface(Kopru(), "AndroidKopru")

        web.webViewClient = Istemci()
        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, yuzde: Int) {
                ilerleme.progress = yuzde
                // The bar shows only strictly between 0 and 100. For example, 45 shows it, while 0
                // and 100 hide it.
                ilerleme.visibility = if (yuzde in 1..99) View.VISIBLE else View.GONE
            }

            override fun onShowFileChooser(
                view: WebView,
                geriCagri: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                // A chooser still waiting is answered with null first, so the page's earlier
                // request is not left hanging.
                dosyaGeriCagri?.onReceiveValue(null)
                dosyaGeriCagri = geriCagri
                // If no activity can take the chooser intent, the callback is dropped and false
                // tells the WebView that no chooser was shown.
                return try {
                    @Suppress("DEPRECATION")
                    startActivityForResult(params.createIntent(), ISTEK_DOSYA)
                    true
                } catch (e: Throwable) { dosyaGeriCagri = null; false }
            }
        }

        // blob: indirmelerini sayfadaki kanca işler; diğerleri sistemde açılır.
        web.setDownloadListener { url, _, _, _, _ ->
            if (!url.startsWith("blob:")) disaridaAc(Uri.parse(url))
        }

        // On API 33+, back gestures reach geri through the dispatcher. Older releases reach it
        // through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ geri hareketi için kayıt.
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT) { geri() }
        }

        // A fresh start loads the landing page. After recreation, the history saved in
        // onSaveInstanceState is restored instead.
        if (savedInstanceState == null) web.loadUrl(BASLANGIC) else web.restoreState(savedInstanceState)

        // The lock is raised during creation, before any panel content is usable; the prompt
        // itself comes from onResume, so it is asked once.
        if (kilitAcik()) { kilitli = true; kilitKatmani.visibility = View.VISIBLE }
    }

    // ==== Yardımcılar ====

    /** Ortak tam-ekran durum katmanı (hata / kilit). */
    private fun katman(baslik: String, metin: String, tus: String, eylem: () -> Unit): LinearLayout =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(ZEMIN)
            // Built hidden, and the caller shows it.
            visibility = View.GONE
            // Clickable, so a visible overlay swallows taps that would otherwise reach the page
            // beneath.
            isClickable = true
            setPadding(dp(28), dp(28), dp(28), dp(28))

            addView(ImageView(this@AnaEtkinlik).apply {
                setImageResource(R.mipmap.ic_launcher)
            }, LinearLayout.LayoutParams(dp(72), dp(72)))

            addView(TextView(this@AnaEtkinlik).apply {
                text = baslik
                setTextColor(Color.WHITE); textSize = 20f; gravity = Gravity.CENTER
                typeface = Typeface.DEFAULT_BOLD
                setPadding(0, dp(20), 0, dp(8))
            })
            addView(TextView(this@AnaEtkinlik).apply {
                text = metin
                setTextColor(SOLUK); textSize = 15f; gravity = Gravity.CENTER
            })
            addView(Button(this@AnaEtkinlik).apply {
                text = tus; isAllCaps = false; textSize = 16f
                setTextColor(Color.WHITE)
                backgroundTintList = ColorStateList.valueOf(TURUNCU)
                minHeight = dp(52); minimumHeight = dp(52)
                // Runs the caller's action: a reload for the error overlay, a new authentication
                // prompt for the lock overlay.
                setOnClickListener { eylem() }
            }, LinearLayout.LayoutParams(dp(220), LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(24)
            })
        }

    // ==== Gezinme kapısı — tek sabit host ====

    private fun iceridenMi(u: Uri): Boolean {
        // A URI without a host, such as tel: or mailto:, is never inside.
        val h = u.host?.lowercase() ?: return false
        // Inside only when the scheme is https, the lowercased host is the panel host or its www
        // form, and the path does not end in lowercase .apk. For example, http on the panel host
        // fails on scheme and an https .apk path fails on path, so both go to disaridaAc.
        return u.scheme == "https" && (h == PANEL_ANA_MAKINE || h == "www.$PANEL_ANA_MAKINE") &&
            u.path.orEmpty().let { !it.endsWith(".apk") }
    }

    /**
     * Uses DIAL for tel: so the number is only filled in, and VIEW for every other scheme. If no
     * app handles the intent, the exception is caught and a short toast is shown.
     */
    private fun disaridaAc(u: Uri) {
        // tel:/mailto:/intent ve üçüncü taraf siteleri sistemin ilgili uygulamasında.
        val eylem = if (u.scheme == "tel") Intent.ACTION_DIAL else Intent.ACTION_VIEW
        runCatching {
            startActivity(Intent(eylem, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { Toast.makeText(this, "Açılamadı", Toast.LENGTH_SHORT).show() }
    }

    // ==== Geri tuşu ====

    @Suppress("DEPRECATION")
    override fun onBackPressed() = geri()

    /**
     * The order of checks matters. While locked, back sends the task to the background without
     * touching the page; otherwise it walks WebView history before finishing.
     */
    private fun geri() {
        when {
            kilitli -> moveTaskToBack(true)               // kilitliyken içeriğe uğratma
            web.canGoBack() -> web.goBack()               // panelde bir adım geri
            else -> finish()                              // ana ekrandan çık
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ISTEK_DOSYA) {
            // parseResult yields null on cancel. The callback is cleared afterwards, so the next
            // chooser starts fresh.
            val sonuc = WebChromeClient.FileChooserParams.parseResult(resultCode, data)
            dosyaGeriCagri?.onReceiveValue(sonuc)
            dosyaGeriCagri = null
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves WebView history into the bundle that onCreate later passes to restoreState.
        web.saveState(outState)
    }

    // ==== Çevrimdışı + kilit ====

    override fun onPause() {
        super.onPause()
        // Persists cookies so the session survives if the process is killed in the background.
        CookieManager.getInstance().flush()
        // The pause time starts the lock timeout that onResume checks.
        arkaPlanaGecis = System.currentTimeMillis()
    }

    override fun onResume() {
        super.onResume()
        // An already-locked session only prompts again and returns early, so nothing else runs
        // until authentication succeeds.
        if (kilitli) { kilidiSor(); return }
        // Locks when locking is enabled and more than KILIT_SURESI ms have passed since the pause.
        // For example, paused at 1,000,000 and resumed at 1,061,000 gives 61,000 > 60,000, so it
        // locks. An arkaPlanaGecis of 0 skips the check.
        if (kilitAcik() && arkaPlanaGecis > 0 &&
            System.currentTimeMillis() - arkaPlanaGecis > KILIT_SURESI) { kilitle(); return }
        // Hatadaysak ve ağ geldiyse otomatik dene.
        if (hataVar && agVar()) { hataVar = false; hataKatmani.visibility = View.GONE; web.reload() }
    }

    /**
     * Reports a network when an active one exists. If the lookup throws, it answers true so the
     * retry is still attempted.
     */
    private fun agVar(): Boolean = runCatching {
        val cm = getSystemService(ConnectivityManager::class.java)
        cm.activeNetwork != null
    }.getOrDefault(true)

    // ==== Ekran kilidi (parmak izi / şifre) ====

    private fun kilitDestegi(): Boolean =
        runCatching {
            // True only when KeyguardManager reports the device as secured. Any exception counts
            // as unsupported.
            getSystemService(KeyguardManager::class.java).isDeviceSecure
        }.getOrDefault(false)

    /**
     * Locking applies only when the stored flag is on and the device is secure. Removing the
     * device lock therefore turns locking off without clearing the flag.
     */
    private fun kilitAcik() = tercihler.getBoolean("kilit", false) && kilitDestegi()

    /**
     * Shows the overlay before prompting, so the page stays covered even if the prompt is
     * dismissed.
     */
    private fun kilitle() { kilitli = true; kilitKatmani.visibility = View.VISIBLE; kilidiSor() }

    private fun kilidiSor() {
        val yapici = BiometricPrompt.Builder(this)
            .setTitle("SiparişMatik Patron")
            .setSubtitle("Devam etmek için kimliğinizi doğrulayın")
        // On API 30+, weak biometrics or the device credential are accepted. Older releases use
        // the deprecated credential switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            yapici.setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_WEAK or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        } else {
            @Suppress("DEPRECATION") yapici.setDeviceCredentialAllowed(true)
        }
        runCatching {
            // Exceptions from building or showing the prompt are caught. The overlay stays up and
            // its button can prompt again.
            yapici.build().authenticate(CancellationSignal(), mainExecutor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        // Success is the only path that unlocks. Resetting arkaPlanaGecis keeps
                        // the next onResume from locking again on the old pause time.
                        kilitli = false; arkaPlanaGecis = 0; kilitKatmani.visibility = View.GONE
                    }
                })
        }
    }

    // ==== WebView istemcisi ====

    private inner class Istemci : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val u = request.url
            // Returning false lets the WebView load inside URLs itself. Anything else goes to
            // disaridaAc, and returning true cancels the WebView's navigation.
            return if (iceridenMi(u)) false else { disaridaAc(u); true }
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            // Each new load starts without an error. A main-frame failure during the load sets the
            // flag again.
            hataVar = false
        }

        /**
         * Injects the download hook after every finished page. The script installs only when
         * AndroidKopru exists, and a window flag stops a second install. It wraps anchor click()
         * and listens to captured clicks on a[download] links with blob: hrefs. It then fetches
         * the blob, reads it as a data URL and passes the Base64 part, MIME type and name to
         * dosyaKaydet.
         */
        override fun onPageFinished(view: WebView, url: String?) {
            yenile.isRefreshing = false
            // Overlays hide only after a load that did not fail, so the error screen stays up when
            // an error page finishes.
            if (!hataVar) { hataKatmani.visibility = View.GONE; acilisKatmani.visibility = View.GONE }
            // Raporlar panelde blob:// üretir; standart WebView indirmez — bu kanca onları
            // indir olayına çevirir ve dosya aşağıdaki köprüyle İndirilenler'e yazılır.
            view.evaluateJavascript(INDIRME_KANCASI, null)
            // Persists cookies written during the load right away.
            CookieManager.getInstance().flush()
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Failed subresources such as images are ignored. Only a main-document failure shows
            // the error overlay.
            if (!request.isForMainFrame) return
            hataVar = true
            yenile.isRefreshing = false
            // Hides the splash as well, because onPageFinished will not hide it while hataVar is
            // set.
            acilisKatmani.visibility = View.GONE
            hataKatmani.visibility = View.VISIBLE
        }
    }

    // ==== Köprü ====

    inner class Kopru {
        /**
         * Matches the version suffix appended to the user agent.
         */
        @JavascriptInterface fun surum(): String = "1.0.0"
        @JavascriptInterface fun kilitDestegi(): Boolean = this@AnaEtkinlik.kilitDestegi()
        @JavascriptInterface fun kilitAcik(): Boolean = this@AnaEtkinlik.kilitAcik()
        @JavascriptInterface
        fun kilitAyarla(acik: Boolean) {
            // Only stores the choice. Locking takes effect at a resume after a pause longer than
            // KILIT_SURESI, or at the next creation.
            tercihler.edit().putBoolean("kilit", acik).apply()
        }

        /** Base64 gelen dosyayı (XLSX) İndirilenler'e yazar; kancanın çağırdığı nokta. */
        @JavascriptInterface
        fun dosyaKaydet(base64: String, tur: String, ad: String) {
            // Failures are collected into sonuc rather than thrown. The toast is then posted to
            // the UI thread, since bridge calls arrive on a WebView background thread.
            val sonuc = runCatching {
                // The limit is checked on the Base64 text before decoding. Four characters carry
                // three bytes, so 28,000,000 characters decode to about 21,000,000 bytes.
                if (base64.length > AZAMI_DOSYA_B64) throw IllegalArgumentException("dosya çok büyük")
                // Path separators, reserved characters and control characters become underscores,
                // then the name is trimmed and cut to 120 characters. For example, "a/b:c.xlsx"
                // becomes "a_b_c.xlsx", and a blank result falls back to the default report name.
                val guvenli = ad.replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001f]"), "_")
                    .trim().take(120).ifBlank { "ixterix-rapor.xlsx" }
                // Base64.decode throws on malformed input, and runCatching turns that into the
                // failure toast.
                val baytlar = Base64.decode(base64, Base64.DEFAULT)
                val degerler = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, guvenli)
                    put(MediaStore.Downloads.MIME_TYPE, tur.ifBlank { "application/octet-stream" })
                    // RELATIVE_PATH puts the row in the shared Downloads folder.
                    // MediaStore.Downloads needs API 29 or later.
                    put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                }
                // A null row or a null stream becomes an exception, so these failures reach the
                // same failure toast.
                val hedef = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, degerler)
                    ?: throw IllegalStateException("kayıt açılamadı")
                contentResolver.openOutputStream(hedef)?.use { it.write(baytlar) }
                    ?: throw IllegalStateException("yazılamadı")
                // The cleaned name is the success value shown in the toast.
                guvenli
            }
            runOnUiThread {
                sonuc.onSuccess {
                    Toast.makeText(this@AnaEtkinlik, "İndirilenler'e kaydedildi: $it", Toast.LENGTH_LONG).show()
                }.onFailure {
                    Toast.makeText(this@AnaEtkinlik, "Dosya kaydedilemedi", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    companion object {
        /**
         * The only host, with its www form, that iceridenMi keeps inside. BASLANGIC is built from
         * it.
         */
        const val PANEL_ANA_MAKINE = "yonetimpaneli.example"
        // Açılışta yüklenen panel sayfası.
        const val BASLANGIC = "https://$PANEL_ANA_MAKINE/franchise"
        // User-Agent'a eklenen imza.
        const val UYGULAMA_IMZASI = "IxteRixPatron/"
        /**
         * Request code that links onActivityResult back to the file chooser.
         */
        private const val ISTEK_DOSYA = 7
        /**
         * Background time in milliseconds (one minute) after which onResume locks again.
         */
        private const val KILIT_SURESI = 60_000L
        // İndirilenler'e yazılacak en büyük dosya (Base64 içinde).
        private const val AZAMI_DOSYA_B64 = 28_000_000

        /**
         * Colors shared by the page background, the overlays, the refresh spinner and the progress
         * bar.
         */
        private val ZEMIN = Color.parseColor("#030712")
        private val KART = Color.parseColor("#111827")
        private val TURUNCU = Color.parseColor("#EA580C")
        private val SOLUK = Color.parseColor("#9CA3AF")

        // Panel WebView'dan indirilen blob'u köprüye verir; aynı sayfada kanca tekrar
        // kurulmasın diye bir koruma var.
        private const val INDIRME_KANCASI = """(function(){if(window.__smIndir||!window.AndroidKopru)return;window.__smIndir=1;
function isle(a){try{if(a&&a.download&&/^blob:/.test(a.href)){var ad=a.download;fetch(a.href).then(function(r){return r.blob()}).then(function(b){var o=new FileReader();o.onloadend=function(){AndroidKopru.dosyaKaydet(String(o.result).split(',')[1]||'',b.type||'',ad)};o.readAsDataURL(b)});return true}}catch(e){}return false}
var eski=HTMLAnchorElement.prototype.click;HTMLAnchorElement.prototype.click=function(){if(!isle(this))return eski.apply(this,arguments)};
document.addEventListener('click',function(e){var a=e.target&&e.target.closest?e.target.closest('a[download]'):null;if(a&&isle(a))e.preventDefault()},true)})();"""
    }
}
