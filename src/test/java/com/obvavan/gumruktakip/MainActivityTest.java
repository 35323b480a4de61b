package com.obvavan.gumruktakip;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebResourceResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    ActivityController<MainActivity> ctl;
    MainActivity a;

    @Before public void basla() throws Exception {
        Yardim.guncellemeSifirla();
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        a = ctl.get();
    }

    MainActivity.Kopru kopru() {
        return (MainActivity.Kopru) shadowOf(a.web).getJavascriptInterface("Uygulama");
    }

    @Test public void acilistaSayfaVarliklardanSunulurVeSurumBilgisiVerilir() throws Exception {
        assertTrue(MainActivity.visible);
        assertEquals(MainActivity.KOKEN + "index.html", shadowOf(a.web).getLastLoadedUrl());
        WebResourceResponse r = Yardim.sayfaIstegi(a, MainActivity.KOKEN + "index.html", true);
        assertEquals("text/html", r.getMimeType());
        assertEquals(new String(Guncelleme.okuHepsi(a.getAssets().open("index.html")), "UTF-8"),
                Yardim.metin(r));
        assertEquals(404, Yardim.sayfaIstegi(a, MainActivity.KOKEN + "yok.js", false).getStatusCode());
        assertNull(Yardim.sayfaIstegi(a, "https://baska.example/", true));

        // Notification settings applied at start: none saved, so the service is stopped.
        assertEquals(NotifyService.class.getName(),
                shadowOf(a.getApplication()).getNextStoppedService().getComponent().getClassName());

        String bilgi = kopru().surumBilgisi();
        assertEquals(Guncelleme.surumBilgisi(a), bilgi);
        assertEquals("{\"apk\":1,\"apkAd\":\"1.0\",\"web\":1,\"gomulu\":1}", bilgi);
        ctl.pause();
        assertFalse(MainActivity.visible);
    }

    @Test public void bildirimAyarlariKaydedilirVeServisAcilipKapanir() {
        kopru().bildirimKaydet("{\"enabled\":true,\"topic\":\"konu1\",\"key\":\"k\",\"dev\":\"d1\","
                + "\"co\":\"ACME\",\"user\":\"Ali\",\"title\":\"Şirket\"}");
        shadowOf(a.getMainLooper()).idle();
        SharedPreferences p = a.getSharedPreferences(NotifyService.PREFS, 0);
        assertTrue(p.getBoolean("enabled", false));
        assertEquals(Arrays.asList("konu1", "k", "d1", "ACME", "Ali", "Şirket"), Arrays.asList(
                p.getString("topic", ""), p.getString("key", ""), p.getString("dev", ""),
                p.getString("co", ""), p.getString("user", ""), p.getString("title", "")));
        assertEquals(NotifyService.class.getName(),
                shadowOf(a.getApplication()).getNextStartedService().getComponent().getClassName());
        ShadowActivity.PermissionsRequest izin = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, izin.requestedPermissions);

        kopru().bildirimKaydet("{\"enabled\":false,\"topic\":\"konu1\"}");
        shadowOf(a.getMainLooper()).idle();
        assertFalse(p.getBoolean("enabled", true));
        assertEquals(NotifyService.class.getName(),
                shadowOf(a.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void sorguEkraniNumarayiKopyalarPortaliDoldururVeSonucAnaSayfayaDoner() {
        kopru().sorgula(" 12ab-34 ");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(SorguActivity.class.getName(), i.getComponent().getClassName());
        SorguActivity s = Robolectric.buildActivity(SorguActivity.class, i).setup().get();
        ClipboardManager pano = (ClipboardManager) s.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("12ab34", pano.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(SorguActivity.URL, shadowOf(s.web).getLastLoadedUrl());
        assertTrue(s.fillJs, s.fillJs.contains("getElementById('txtBeyannameNo')")
                && s.fillJs.contains("'12ab34'") && !s.fillJs.contains("__NO__"));
        shadowOf(s.web).getWebViewClient().onPageFinished(s.web, SorguActivity.URL);
        assertEquals(SorguActivity.RESULT_JS.replace("__NO__", "'12ab34'"),
                shadowOf(s.web).getLastEvaluatedJavascript());

        pano.setText("");
        assertTrue(shadowOf(s).clickMenuItem(1));
        assertEquals("12ab34", pano.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(shadowOf(s).clickMenuItem(2));
        Intent tarayici = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tarayici.getAction());
        assertEquals(SorguActivity.URL, tarayici.getDataString());
        assertTrue(shadowOf(s).clickMenuItem(3));
        assertEquals(1, shadowOf(s.web).getReloadInvocations());
        shadowOf(s.web).setCanGoBack(true);
        s.onBackPressed();
        assertEquals(1, shadowOf(s.web).getGoBackInvocations());
        assertFalse(s.isFinishing());

        MainActivity.pendingSorguJson = "{\"no\":\"12ab34\",\"durum\":\"Kapandı\",\"cikti\":\"\"}";
        ctl.pause().resume();
        assertEquals("window.__gumrukSorgu && window.__gumrukSorgu("
                + "{\"no\":\"12ab34\",\"durum\":\"Kapandı\",\"cikti\":\"\"});",
                shadowOf(a.web).getLastEvaluatedJavascript());
        assertNull(MainActivity.pendingSorguJson);
        a.web.evaluateJavascript("0", null);
        ctl.pause().resume();
        assertEquals("0", shadowOf(a.web).getLastEvaluatedJavascript());
    }
}
