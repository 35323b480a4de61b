package com.obvavan.gumruktakip;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import standin.StandInServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Update check, web staging and APK install against the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GuncellemeAgTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    File sunucu;
    ActivityController<MainActivity> ctl;
    MainActivity a;
    File kok;

    @Before public void basla() throws Exception {
        Yardim.guncellemeSifirla();
        sunucu = tmp.newFolder("sunucu");
        StandInServer.start(sunucu);
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        a = ctl.get();
        kok = new File(a.getFilesDir(), "web");
        Yardim.bekle("calisiyor");
    }

    String aktif() throws Exception {
        return new String(Guncelleme.okuHepsi(new FileInputStream(new File(kok, "aktif"))), "UTF-8");
    }

    void koy(String ad, byte[] icerik) throws Exception { Guncelleme.yaz(new File(sunucu, ad), icerik); }

    MainActivity.Kopru kopru() {
        return (MainActivity.Kopru) shadowOf(a.web).getJavascriptInterface("Uygulama");
    }

    /** Runs what background threads posted to the page, and gives each script the page got. */
    List<String> sayfayaGidenler() {
        List<String> js = new ArrayList<>();
        ShadowLooper l = shadowOf(Looper.getMainLooper());
        while (!l.isIdle()) {
            l.runOneTask();
            String son = shadowOf(a.web).getLastEvaluatedJavascript();
            if (son != null && (js.isEmpty() || !son.equals(js.get(js.size() - 1)))) js.add(son);
        }
        return js;
    }

    @Test public void imzasiTutmayanManifestHicbirSeyDegistirmez() throws Exception {
        byte[] man = ("{\"ad\":\"gumruk-takip\",\"web\":2,\"dosyalar\":{\"index.html\":\""
                + Kripto.sha256("<p>v2</p>".getBytes("UTF-8")) + "\"},\"apk\":{\"kod\":2,"
                + "\"surum\":\"1.1\",\"dosya\":\"app.apk\",\"sha256\":\"" + Kripto.sha256(new byte[1])
                + "\",\"boyut\":1}}").getBytes("UTF-8");
        koy("guncelleme.json", man);
        koy("guncelleme.sig", android.util.Base64.encode(new byte[384], 0));
        koy("index.html", "<p>v2</p>".getBytes("UTF-8"));
        // The stand-in answers the app's own fetch.
        assertArrayEquals(man, Guncelleme.indir(Guncelleme.ADRES + "guncelleme.json?t=1", 1 << 20));

        // The automatic check ran on resume; the page forces another.
        assertTrue((Long) Yardim.guncelleme("sonKontrol") > 0);
        kopru().guncellemeDenetle();
        assertTrue((Boolean) Yardim.guncelleme("calisiyor"));
        Yardim.bekle("calisiyor");
        assertEquals(Arrays.asList(), sayfayaGidenler());
        assertFalse(new File(kok, "2").exists());
        assertFalse(new File(kok, "aktif").exists());
        assertFalse(kopru().surumBilgisi().contains("bekleyen"));
    }

    @Test public void dogrulanmisManifestinArayuzuIndirilirDegismeyenDosyaKorunur() throws Exception {
        Method webIndir = Guncelleme.class.getDeclaredMethod("webIndir", Context.class, JSONObject.class, int.class);
        webIndir.setAccessible(true);
        byte[] js = "var x = 1;".getBytes("UTF-8");
        koy("index.html", "<p>v2</p>".getBytes("UTF-8"));
        koy("app.js", js);
        JSONObject man = new JSONObject().put("surum", "1.2").put("dosyalar", new JSONObject()
                .put("index.html", Kripto.sha256("<p>v2</p>".getBytes("UTF-8")))
                .put("app.js", Kripto.sha256(js).toUpperCase()));
        assertTrue((Boolean) webIndir.invoke(null, a, man, 2));
        assertEquals("2", aktif());
        assertTrue(kopru().surumBilgisi(),
                kopru().surumBilgisi().contains("\"web\":2,\"gomulu\":1,\"bekleyen\":{\"tur\":\"web\",\"durum\":\"hazir\",\"kod\":2}"));
        // Files of the open page stay as they were until the page loads again.
        assertEquals(404, Yardim.sayfaIstegi(a, MainActivity.KOKEN + "app.js", false).getStatusCode());
        assertEquals("<p>v2</p>", Yardim.metin(Yardim.sayfaIstegi(a, MainActivity.KOKEN + "index.html", true)));
        assertEquals("var x = 1;", Yardim.metin(Yardim.sayfaIstegi(a, MainActivity.KOKEN + "app.js", false)));
        assertFalse(kopru().surumBilgisi().contains("bekleyen"));

        // Version 3 keeps app.js, which the stand-in no longer has: it is taken from version 2.
        new File(sunucu, "app.js").delete();
        koy("index.html", "<p>v3</p>".getBytes("UTF-8"));
        man.getJSONObject("dosyalar").put("index.html", Kripto.sha256("<p>v3</p>".getBytes("UTF-8")));
        assertTrue((Boolean) webIndir.invoke(null, a, man, 3));
        assertArrayEquals(js, Guncelleme.okuHepsi(new FileInputStream(new File(kok, "3/app.js"))));

        // One file whose hash differs activates nothing.
        man.getJSONObject("dosyalar").put("index.html", Kripto.sha256("<p>v4</p>".getBytes("UTF-8")));
        assertFalse((Boolean) webIndir.invoke(null, a, man, 4));
        assertEquals("3", aktif());
        assertEquals("<p>v3</p>", Yardim.metin(Yardim.sayfaIstegi(a, MainActivity.KOKEN, true)));
    }

    void apkTeklifi(byte[] apk, String sha) throws Exception {
        koy("app.apk", apk);
        Yardim.guncellemeYaz("apkBilgi", new JSONObject().put("kod", 2).put("surum", "1.1")
                .put("dosya", "app.apk").put("sha256", sha).put("boyut", apk.length));
    }

    @Test public void apkIzinSonrasiIndirilirDogrulanirVeKurucuAcilir() throws Exception {
        byte[] apk = new byte[300000];
        new Random(1).nextBytes(apk);
        apkTeklifi(apk, Kripto.sha256(apk));
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(false);
        kopru().apkKur();
        Intent izin = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", izin.getAction());
        assertEquals("package:com.obvavan.gumruktakip", izin.getDataString());
        assertTrue(Guncelleme.izinBekleniyor);
        assertFalse(new File(a.getCacheDir(), "paylas/GumrukTakip-2.apk").exists());

        // Back from the settings screen with the permission, the download goes on by itself.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        ctl.pause().resume();
        assertFalse(Guncelleme.izinBekleniyor);
        Yardim.bekle("apkIndiriliyor");
        List<String> olaylar = sayfayaGidenler();
        assertTrue(olaylar.toString(), olaylar.get(0).contains("\"durum\":\"indiriliyor\",\"yuzde\":10"));
        assertTrue(olaylar.get(olaylar.size() - 2).contains("\"yuzde\":100"));
        assertTrue(olaylar.get(olaylar.size() - 1).contains("\"durum\":\"kuruluyor\""));
        Intent kur = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, kur.getAction());
        assertEquals("content://com.obvavan.gumruktakip.paylas/GumrukTakip-2.apk", kur.getDataString());
        assertEquals("application/vnd.android.package-archive", kur.getType());
        assertTrue((kur.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(apk, Guncelleme.okuHepsi(a.getContentResolver().openInputStream(kur.getData())));
    }

    @Test public void apkOzetiTutmazsaHataBildirilirKurucuAcilmaz() throws Exception {
        apkTeklifi("baska".getBytes("UTF-8"), Kripto.sha256("apk".getBytes("UTF-8")));
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        kopru().apkKur();
        Yardim.bekle("apkIndiriliyor");
        List<String> olaylar = sayfayaGidenler();
        assertTrue(olaylar.toString(), olaylar.get(olaylar.size() - 1).contains("\"durum\":\"hata\""));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(new File(a.getCacheDir(), "paylas/GumrukTakip-2.apk").exists());
    }
}
