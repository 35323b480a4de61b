package com.obvavan.gumruktakip;

import android.content.Context;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import static org.junit.Assert.*;

/** Guncelleme.baslat and ac on version folders made here. */
@RunWith(RobolectricTestRunner.class)
public class GuncellemeTest {

    Context c;
    File kok;

    @Before public void basla() throws Exception {
        Yardim.guncellemeSifirla();
        c = RuntimeEnvironment.getApplication();
        kok = new File(c.getFilesDir(), "web");
    }

    void surum(int klasor, int web) throws Exception {
        File d = new File(kok, String.valueOf(klasor));
        d.mkdirs();
        Guncelleme.yaz(new File(d, "surum.json"), ("{\"web\":" + web + "}").getBytes("UTF-8"));
        Guncelleme.yaz(new File(d, "index.html"), ("<p>v" + klasor + "</p>").getBytes("UTF-8"));
        Guncelleme.yaz(new File(kok, "aktif"), String.valueOf(klasor).getBytes("UTF-8"));
    }

    String oku(String yol) throws Exception {
        return new String(Guncelleme.okuHepsi(Guncelleme.ac(c, yol, true)), "UTF-8");
    }

    @Test public void aktifSurumSunulurArtiklarSilinir() throws Exception {
        surum(5, 5);
        new File(kok, "indiriliyor").mkdirs();
        new File(kok, "4").mkdirs();
        Guncelleme.yaz(new File(kok, "aktif.tmp"), "4".getBytes("UTF-8"));
        Guncelleme.baslat(c);
        assertEquals("<p>v5</p>", oku("index.html"));
        // A file the downloaded version lacks comes from the assets.
        assertTrue(oku("sorgu_fill.js").contains("txtBeyannameNo"));
        assertEquals("[5, aktif]", java.util.Arrays.toString(sirali(kok.list())));
        assertTrue(Guncelleme.surumBilgisi(c).contains("\"web\":5,\"gomulu\":1"));
    }

    @Test public void tutarsizSurumYerinePaketSunulur() throws Exception {
        surum(5, 6);
        Guncelleme.baslat(c);
        assertTrue(oku("index.html").contains("__gumrukGuncelleme"));
        assertFalse(new File(kok, "aktif").exists());
        assertFalse(new File(kok, "5").exists());
    }

    @Test public void guvenliOlmayanYolReddedilir() throws Exception {
        Guncelleme.baslat(c);
        for (String yol : new String[]{"../shared_prefs/notify.xml", "/index.html", "a b.html", ""}) {
            try (InputStream in = Guncelleme.ac(c, yol, false)) {
                fail(yol);
            } catch (FileNotFoundException beklenen) {
                assertEquals(yol, beklenen.getMessage());
            }
        }
    }

    static String[] sirali(String[] a) { java.util.Arrays.sort(a); return a; }
}
