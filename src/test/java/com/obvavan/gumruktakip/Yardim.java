/*
 * Test helper that resets, reads and writes Guncelleme's static fields by reflection, sends
 * synthetic requests through MainActivity's WebViewClient, and builds encrypted GTENC2 strings.
 * Tests call guncellemeSifirla first, then may seed fields with guncellemeYaz, start work and poll
 * a boolean flag with bekle. zarf lays out "GTENC2:" plus Base64 of a 12-byte IV followed by the
 * GCM ciphertext and its 16-byte tag.
 */
package com.obvavan.gumruktakip;

import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: Guncelleme's statics, the page's requests and GTENC2 envelopes. */
final class Yardim {
    private Yardim() {}

    /** Robolectric keeps app statics from test to test; each test starts Guncelleme anew. */
    static void guncellemeSifirla() throws Exception {
        for (Field f : Guncelleme.class.getDeclaredFields()) {
            // Static final fields are skipped because reflective set on them throws
            // IllegalAccessException even after setAccessible.
            if (java.lang.reflect.Modifier.isFinal(f.getModifiers())) continue;
            f.setAccessible(true);
            Class<?> t = f.getType();
            // A primitive field rejects null, so int, long and boolean fields get their zero
            // values; every other type gets null.
            f.set(null, t == int.class ? (Object) 0 : t == long.class ? (Object) 0L
                    : t == boolean.class ? (Object) false : null);
        }
    }

    static Object guncelleme(String alan) throws Exception {
        Field f = Guncelleme.class.getDeclaredField(alan);
        f.setAccessible(true);
        return f.get(null);
    }

    static void guncellemeYaz(String alan, Object deger) throws Exception {
        Field f = Guncelleme.class.getDeclaredField(alan);
        f.setAccessible(true);
        f.set(null, deger);
    }

    /** Waits for a background flag of Guncelleme to drop, e.g. calisiyor or apkIndiriliyor. */
    static void bekle(String alan) throws Exception {
        // Polls at most 300 times at 50 ms, so it returns after about 15 seconds even if the flag
        // is still set.
        for (int i = 0; i < 300 && (Boolean) guncelleme(alan); i++) Thread.sleep(50);
    }

    /** What MainActivity's WebViewClient answers for a request from the page. */
    static WebResourceResponse sayfaIstegi(MainActivity a, final String url, final boolean anaCerceve) {
        // The request is a plain GET with no headers and no redirect; anaCerceve decides whether
        // it counts as a main-frame load.
        return shadowOf(a.web).getWebViewClient().shouldInterceptRequest(a.web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return anaCerceve; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    static String metin(WebResourceResponse r) throws Exception {
        return new String(Guncelleme.okuHepsi(r.getData()), StandardCharsets.UTF_8);
    }

    /** A GTENC2 envelope sealed as Kripto.cozMetin expects: IV, AES-256-GCM body, AAD ekVeri. */
    static String zarf(byte[] anahtar, String ekVeri, String metin, boolean gzip) throws Exception {
        byte[] duz = metin.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream govde = new ByteArrayOutputStream();
        // The first plaintext byte marks the body: 1 means gzip data follows, 0 means raw UTF-8.
        govde.write(gzip ? 1 : 0);
        if (gzip) {
            GZIPOutputStream z = new GZIPOutputStream(govde);
            z.write(duz);
            // Closing writes the gzip trailer, which must happen before govde is read.
            z.close();
        } else govde.write(duz);
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(anahtar, "AES"), new GCMParameterSpec(128, iv));
        // The same AAD must be given when decrypting, or the tag check fails.
        c.updateAAD(ekVeri.getBytes(StandardCharsets.UTF_8));
        byte[] sifreli = c.doFinal(govde.toByteArray());
        // For example, an uncompressed "hi" gives a 3-byte body, 19 encrypted bytes with the tag,
        // 31 bytes here and 44 Base64 characters.
        byte[] ham = new byte[12 + sifreli.length];
        System.arraycopy(iv, 0, ham, 0, 12);
        System.arraycopy(sifreli, 0, ham, 12, sifreli.length);
        return "GTENC2:" + Base64.encodeToString(ham, Base64.NO_WRAP);
    }
}
