/*
 * Opens the customs declaration query portal in a WebView for one declaration number passed in the
 * intent. onCreate cleans the number, copies it to the clipboard, loads the fill script with the
 * number inserted, and loads the portal. On each finished portal page the fill script runs and
 * readResult evaluates RESULT_JS, handing any object result to MainActivity through the static
 * pendingSorguJson. The options menu can copy the number again, open the portal in an external
 * browser, or reload the page.
 */
package com.obvavan.gumruktakip;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Beyanname sorgulama portalını uygulamanın kendi WebView'inde açar.
 * Numarayı panoya kopyalar, sayfa yüklendiğinde doldurma betiğini çalıştırır
 * ve sonuç alanları okunabilirse sonucu MainActivity.pendingSorguJson'a
 * bırakır.
 */
public class SorguActivity extends Activity {

    /**
     * Intent extra carrying the declaration number.
     */
    static final String EXTRA_NO = "no";
    /**
     * Start page; onPageFinished only acts on pages under this host.
     */
    static final String URL = "https://uygulama.gtb.gov.tr/BeyannameSorgulama/";

    WebView web;
    String no = "";
    /**
     * Fill script with the number already inserted; empty when it could not be loaded.
     */
    String fillJs = "";
    // Sayfadaki sonuç alanlarını okur; __NO__ beyanname numarasıyla
    // değiştirilir, sonuç yoksa null döner.
    static final String RESULT_JS =
            "(function(){var d=document.getElementById('lblBeyannameDurum');"
            + "var t=d?(d.innerText||d.textContent||'').trim():'';"
            + "if(!t)return null;var n=document.getElementById('txtBeyannameNo');"
            + "var c=document.getElementById('lblCiktiSeriNo');"
            + "return {no:(n&&n.value)||__NO__,durum:t,"
            + "cikti:c?(c.innerText||'').trim():''};})()";

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String raw = getIntent().getStringExtra(EXTRA_NO);
        // Keeps only ASCII letters and digits, e.g. "24-TR 01" becomes "24TR01", so the quoted
        // JavaScript literals built from it contain no quotes or other punctuation.
        no = raw != null ? raw.replaceAll("[^A-Za-z0-9]", "") : "";
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setSubtitle(no);
        }
        // No short toast here; the longer hint below replaces it.
        copyNo(false);
        Toast.makeText(this,
                no + " kopyalandı. Alan boş kalırsa yapıştırın.",
                Toast.LENGTH_LONG).show();
        // Doldurma betiği okunamazsa fillJs boş kalır.
        try {
            InputStream in = Guncelleme.ac(this, "sorgu_fill.js", false);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at end of stream, which ends the loop.
            for (int r; (r = in.read(buf)) > 0; ) os.write(buf, 0, r);
            in.close();
            // __NO__ becomes a quoted string literal, e.g. '24TR01'.
            fillJs = os.toString("UTF-8").replace("__NO__", "'" + no + "'");
        } catch (Exception ignored) {}

        web = new WebView(this);
        setContentView(web);
        WebSettings s = web.getSettings();
        // JavaScript is needed both for the portal itself and for evaluateJavascript to run the
        // fill and result scripts.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Yalnız portal üzerinde otomatik doldur.
                if (url != null && url.startsWith("https://uygulama.gtb.gov.tr/")) {
                    if (!fillJs.isEmpty()) view.evaluateJavascript(fillJs, null);
                    // Runs on every finished portal page, so a later page with a result overwrites
                    // an earlier one.
                    readResult(view);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req,
                                         WebResourceError err) {
                // Only main-frame failures are reported; errors from subresources on the page are
                // ignored.
                if (req.isForMainFrame()) {
                    Toast.makeText(SorguActivity.this,
                            "Sayfa açılamadı. İnternet bağlantınızı kontrol "
                                    + "edin veya menüden tarayıcıda açın.",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        web.loadUrl(URL);
    }

    // Sonuç okunabildiyse ana sayfada işlenmek üzere MainActivity'ye bırakır.
    private void readResult(WebView view) {
        try {
            // The callback receives the script result encoded as JSON; a null result arrives as
            // "null" and is not stored.
            view.evaluateJavascript(RESULT_JS.replace("__NO__", "'" + no + "'"),
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String json) {
                            // Değer JSON dizgesi olarak gelir; yalnız nesne
                            // sonuçları kaydedilir.
                            if (json != null && json.startsWith("{")) {
                                // Static handoff that MainActivity reads after the user returns.
                                MainActivity.pendingSorguJson = json;
                                Toast.makeText(SorguActivity.this,
                                        "Sorgu sonucu kaydedildi; geri dönünce "
                                                + "ana sayfada görünür.",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } catch (Exception ignored) {
        }
    }

    /** Numarayı panoya kopyalar; toast=true ise kısa bir bildirim gösterir. */
    private void copyNo(boolean toast) {
        ClipboardManager cm = (ClipboardManager)
                getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("Beyanname No", no));
        }
        if (toast) {
            Toast.makeText(this, no + " kopyalandı", Toast.LENGTH_SHORT).show();
        }
    }

    private static final int MNU_KOPYALA = 1;
    private static final int MNU_ACCIHAZ = 2;

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        m.add(0, MNU_KOPYALA, 0, "Numarayı kopyala")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        m.add(0, MNU_ACCIHAZ, 1, "Tarayıcıda aç")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        // Item id 3 is matched by the literal 3 in onOptionsItemSelected.
        m.add(0, 3, 2, "Yenile")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes this screen instead of going back in page history.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == MNU_KOPYALA) {
            copyNo(true);
            return true;
        }
        if (id == MNU_ACCIHAZ) {
            try {
                // Failures such as no app being able to open the URL are ignored.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
            } catch (Exception ignored) {}
            return true;
        }
        if (id == 3) {
            // After reloading, onPageFinished runs the fill and result scripts again.
            web.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Önce sayfa içi geçmişte geri; yoksa activity geri.
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }
}
