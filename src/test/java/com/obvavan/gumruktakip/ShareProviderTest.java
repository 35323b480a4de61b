package com.obvavan.gumruktakip;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ShareProviderTest {

    @Test public void paylasimDosyasiSaltOkunurSunulurBaskaAdReddedilir() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        File dir = new File(c.getCacheDir(), ShareProvider.DIR);
        dir.mkdirs();
        Guncelleme.yaz(new File(dir, "GumrukTakip-2.apk"), "APK".getBytes("UTF-8"));
        Guncelleme.yaz(new File(c.getCacheDir(), "gizli.txt"), "x".getBytes("UTF-8"));
        ContentResolver r = c.getContentResolver();
        Uri u = ShareProvider.uriFor("GumrukTakip-2.apk");
        assertEquals("content://com.obvavan.gumruktakip.paylas/GumrukTakip-2.apk", u.toString());

        try (Cursor k = r.query(u, null, null, null, null)) {
            assertTrue(k.moveToFirst());
            assertEquals("GumrukTakip-2.apk", k.getString(k.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, k.getLong(k.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream in = r.openInputStream(u)) {
            assertEquals("APK", new String(Guncelleme.okuHepsi(in), "UTF-8"));
        }
        assertEquals("application/vnd.android.package-archive", r.getType(u));
        assertEquals("application/octet-stream", r.getType(ShareProvider.uriFor("adsiz")));

        for (String ad : new String[]{"../gizli.txt", "..", "yok.apk"}) {
            Uri kotu = ShareProvider.uriFor(ad);
            assertNull(ad, r.query(kotu, null, null, null, null));
            try {
                r.openInputStream(kotu).close();
                fail(ad);
            } catch (FileNotFoundException beklenen) {
            }
        }
        assertNull(r.getType(ShareProvider.uriFor("..")));
    }
}
