/*
 * Hosts a payment page in a WebView and reports the outcome to the calling fragment through the
 * activity result. A fragment launches it with start(), which packs the payment URL, optional QR
 * URL and a close flag into extras. onCreate loads those URLs and installs a WebViewClient whose
 * navigation callback is handleUrl: http(s) pages are watched for a result marker that sets the
 * result and finishes, and other schemes go to an external app. Below API 24 the client also
 * accepts some untrusted server certificates if a trust manager built from the raw resources in
 * certNames verifies them.
 */
package ru.obterel.android.view.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class PaymentActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The WebView is built in code and is the whole content view, so nothing else is laid out
        // around it.
        webView = WebView(this)
        setContentView(webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.settings.allowFileAccessFromFileURLs = true
        webView.settings.allowUniversalAccessFromFileURLs = true
        webView.settings.domStorageEnabled = true


        if (Build.VERSION.SDK_INT >= 24) {
            // handleUrl's return value becomes the shouldOverrideUrlLoading result: false lets the
            // WebView load the URL itself, true means the activity has taken it.
            webView.webViewClient = RedirectWebViewClient {
                handleUrl(it)
            }
        } else {
            // Below API 24 untrusted certificates are checked against the bundled root and sub certificates
            webView.webViewClient = TrustManagerWebViewClient(createTrustManagerFactory()) {
                return@TrustManagerWebViewClient handleUrl(it)
            }
        }

        // If both a payment URL extra and intent data are present, both are loaded and the data
        // URI is loaded second.
        this.intent.getStringExtra(EXTRA_PAYMENT_URL)?.let { paymentUrl ->
            webView.loadUrl(paymentUrl)
        }

        this.intent.data?.let { paymentIntentData ->
            webView.loadUrl(paymentIntentData.toString())
            println(paymentIntentData.toString())
        }


        // Opened outside the WebView; if no app can take it, the activity ends with
        // RESULT_PAYMENT_ERROR.
        this.intent.getStringExtra(EXTRA_QR_URL)?.let { qrUrl ->
            openQrUrl(qrUrl)
        }
    }

    override fun onBackPressed() {

        // start() sets this flag to true only when qrUrl is null or empty; an intent without the
        // extra defaults to true, so back works.
        if (!this.intent.getBooleanExtra(EXTRA_CAN_CLOSE, true)) {
            // do not allow the activity to register a back press if it should only close on result
            return
        }

        super.onBackPressed()
    }


    /**
     * support pre-API 24
     * override self-signed certificate verification
     */
    private class TrustManagerWebViewClient(
            private val trustManagerFactory: TrustManagerFactory,
            redirectCallback: (String) -> Boolean
    ) : RedirectWebViewClient(redirectCallback) {

        /**
         * Proceeds only when the primary error is SSL_UNTRUSTED and the certificate is not also
         * not-yet-valid, expired or issued for another host. An expired certificate signed by a
         * bundled authority is therefore still cancelled.
         */
        override fun onReceivedSslError(
                view: WebView?,
                handler: android.webkit.SslErrorHandler?,
                error: SslError?
        ) {
            Log.d("WEB_VIEW_EXAMPLE", "onReceivedSslError")

            if (error != null) {
                if (error.primaryError == SslError.SSL_UNTRUSTED &&
                    listOf(SslError.SSL_NOTYETVALID, SslError.SSL_EXPIRED, SslError.SSL_IDMISMATCH).none(error::hasError)) {

                    val certificate =  error.getCertificate()
                    Log.d("WEB_VIEW_EXAMPLE", "subjectDN: ${certificate.issuedTo.dName}")
                    var passVerify = false
                    try {
                        // SslCertificate does not expose the X509Certificate here, so it is read
                        // from a private field; if the field is missing or the cast fails, the
                        // outer catch logs it, passVerify stays false and the load is cancelled.
                        val x509CertificateField = certificate::class.java.getDeclaredField("mX509Certificate")
                        x509CertificateField.isAccessible = true

                        val x509Certificate = x509CertificateField.get(certificate) as X509Certificate

                        val x509Certificates = arrayOf(x509Certificate)
                        // Only the server's leaf certificate is passed, so the first
                        // X509TrustManager that accepts it ends the loop, and each rejection is
                        // logged before the next one is tried.
                        for(trustManager in trustManagerFactory.trustManagers) {
                            if (trustManager is X509TrustManager) {
                                try {
                                    trustManager.checkServerTrusted(
                                            x509Certificates,
                                            "generic"
                                    )
                                    passVerify = true
                                    break
                                } catch (ex: Exception) {
                                    Log.e("WEB_VIEW_EXAMPLE", "verify trustManager failed", ex)
                                }
                            }
                        }

                        Log.d("WEB_VIEW_EXAMPLE", "passVerify: $passVerify")

                    } catch (e: Exception) {
                        Log.e("WEB_VIEW_EXAMPLE", "verify cert fail", e)
                    }

                    if (passVerify) {
                        handler?.proceed()
                        return
                    }
                }
            }
            // Reached for a null error, any other mix of errors, or a failed verification.
            handler?.cancel()
        }
    }


    open class RedirectWebViewClient(
            private val redirectCallback: (String) -> Boolean
    ) : WebViewClient() {

        /**
         * Logs the primary error, then defers to WebViewClient, whose default cancels the load.
         * error must not be null, because the !! throws on it.
         */
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            when (error!!.primaryError) {
                android.net.http.SslError.SSL_UNTRUSTED ->
                    Log.v("WEB_VIEW_EXAMPLE", "Untrusted")

                android.net.http.SslError.SSL_EXPIRED ->
                    Log.v("WEB_VIEW_EXAMPLE", "The certificate has expired.")
                android.net.http.SslError.SSL_IDMISMATCH ->
                    Log.v("WEB_VIEW_EXAMPLE", "The certificate Hostname mismatch.")
                android.net.http.SslError.SSL_NOTYETVALID ->
                    Log.v("WEB_VIEW_EXAMPLE", "The certificate is not yet valid.")
            }

            super.onReceivedSslError(view, handler, error)
        }

        /**
         * This overload receives a request object, while the String one below receives only the
         * URL; both route the URL string to the same callback.
         */
        @Suppress("OverridingDeprecatedMember")
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            return redirectCallback(request.url.toString())
        }

        @Suppress("OverridingDeprecatedMember")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return redirectCallback(url)
        }
    }

    private fun readCertificateResource(certName: String) : String {
        // The raw resource is looked up by name at runtime; a missing name yields id 0, and
        // openRawResource then throws.
        val certId = resources.getIdentifier(
            certName, // file name
            "raw",
            packageName
        )
        val inputStream:InputStream = resources.openRawResource(certId)
        val bytes = inputStream.readBytes()
        // ISO_8859_1 maps each byte to exactly one char, so the PEM text survives unchanged.
        return String(bytes, StandardCharsets.ISO_8859_1)
    }

    // try to create TrustManager
    private fun createTrustManagerFactory(): TrustManagerFactory {
        // The key store starts empty from load(null, null), so the factory's trust managers trust
        // only the bundled certificates, not the system authorities.
        val cf = CertificateFactory.getInstance("X.509")

        val certificateStreams: List<InputStream> = certNames.map { certName ->
            val pem = readCertificateResource(certName)
            pem.trim().let(this::pemToStream)
        }

        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        keyStore.load(null, null)

        certificateStreams.forEachIndexed { index, certificateStream ->
            val certificate = certificateStream.use {
                // use closes each stream once its certificate is parsed.
                cf.generateCertificate(it)
            }
            // map keeps the order of certNames, so each index pairs a stream with its own name,
            // which becomes the alias.
            keyStore.setCertificateEntry(certNames[index], certificate)
        }

        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(keyStore)

        return tmf
    }

    /**
     * remove PEM header and footer
     *
     * @throws IllegalArgumentException
     */
    private fun pemToStream(pem: String) = stripPemHeaders(pem).let(this::decodeBase64Stream)

    /**
     * Base64.decode throws IllegalArgumentException on malformed input, which propagates out of
     * pemToStream and createTrustManagerFactory.
     */
    private fun decodeBase64Stream(base64cert: String): InputStream {
        val bytes = Base64.decode(base64cert, Base64.NO_WRAP)
        return ByteArrayInputStream(bytes)
    }

    /**
     * Removes line breaks and the BEGIN/END markers of certificate and public-key PEM blocks,
     * leaving the Base64 body for decodeBase64Stream.
     */
    private fun stripPemHeaders(pem: String) =
        pem
            .replace("\\s+", "")
            .replace("\n", "")
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace("-----BEGIN CERTIFICATE-----", "")
            .replace("-----END CERTIFICATE-----", "")

    private fun handleUrl(url: String): Boolean {
        // Both checks are prefix tests, so any http or https URL takes the first branch; every
        // other scheme is sent to an external app.
        return if (url.startsWith("http") || url.startsWith("https")) {
            handleResultUrl(url)
        } else {
            openExternalUrl(url)
        }
    }

    // check if url is final
    private fun handleResultUrl(url: String) : Boolean {
        // For example, a redirect to ".../result?success=1" sets RESULT_OK and finishes. With a
        // success value other than 1 or 0, the activity finishes without setResult, so the caller
        // gets the default RESULT_CANCELED.
        if (url.contains("result?success=")) {

            println(url)

            val query = url.substring(url.indexOf('?'), url.length)

            if (query.contains("success=1")) {
                setResult(Activity.RESULT_OK)
            } else if (query.contains("success=0")) {
                setResult(Activity.RESULT_CANCELED)
            }

            finish()
        }

        // Always false, so the WebView keeps loading the page even while the activity finishes.
        return false
    }


    private fun openQrUrl(url: String?) {
        url ?: return

        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            setResult(RESULT_PAYMENT_ERROR)
            finish()
        }
    }


    /**
     * Any exception from startActivity, such as no app for the scheme, is caught and dropped. true
     * is still returned, so the WebView never loads non-http URLs itself.
     */
    private fun openExternalUrl(url: String) : Boolean {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {

        }

        return true
    }

    companion object {

        /**
         * Intent extra keys shared by start() and the reading code in onCreate and onBackPressed.
         */
        private const val EXTRA_PAYMENT_URL = "ru.goulash.losossir.extra.PAYMENT_URL"
        private const val EXTRA_QR_URL = "ru.goulash.losossir.extra.QR_URL"
        private const val EXTRA_CAN_CLOSE = "ru.goulash.losossir.extra.CAN_CLOSE"
        private const val EXTRA_BANK_INVOICE_ID = "ru.goulash.losossir.extra.BANK_INVOICE_ID"
        /**
         * Result code set when the QR URL cannot be opened.
         */
        const val RESULT_PAYMENT_ERROR = 66

        /**
         * Request code passed to startActivityForResult; the fragment's onActivityResult should
         * compare against it.
         */
        fun getRequestCode() : Int {
            return 888
        }


        /**
         * Raw resource names read by createTrustManagerFactory; each name is also the key store
         * alias.
         */
        private val certNames = listOf("root", "sub")

        /**
         * url and qrUrl may be null; a null extra reads back as null in onCreate, and the matching
         * load or launch is skipped.
         */
        fun start(fragment: Fragment, url: String?, qrUrl: String?, bankInvoiceId: String?) {
            val intent = Intent(fragment.activity, PaymentActivity::class.java)

            intent.putExtra(EXTRA_PAYMENT_URL, url)
            intent.putExtra(EXTRA_QR_URL, qrUrl)
            intent.putExtra(EXTRA_CAN_CLOSE, qrUrl.isNullOrEmpty())

            intent.putExtra(EXTRA_BANK_INVOICE_ID, bankInvoiceId)

            fragment.startActivityForResult(intent, getRequestCode())

        }
    }
}
