package com.obvavan.gumruktakip;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import standin.StandInServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** NotifyService and NtfyClient against the ntfy.sh stand-in; BootReceiver. */
@RunWith(RobolectricTestRunner.class)
public class BildirimTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    Application app;
    SharedPreferences p;
    String konu = "gt" + UUID.randomUUID().toString().replace("-", "");
    ServiceController<NotifyService> servis;

    @Before public void basla() throws Exception {
        StandInServer.start(tmp.getRoot());
        app = RuntimeEnvironment.getApplication();
        p = app.getSharedPreferences(NotifyService.PREFS, 0);
        p.edit().putBoolean("enabled", true).putString("topic", konu).putString("user", "Ben")
                .putString("dev", "cihaz1").putString("co", "ACME").putString("title", "Şirket")
                .apply();
        MainActivity.visible = false;
    }

    @After public void bitir() {
        if (servis != null) servis.destroy();
        MainActivity.visible = false;
    }

    /** Started the way the app starts it: NotifyService.apply, then the intent it sent. */
    void servisiBaslat() {
        NotifyService.apply(app);
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(NotifyService.class.getName(), i.getComponent().getClassName());
        servis = Robolectric.buildService(NotifyService.class, i).create().startCommand(0, 1);
    }

    void yayinla(String baslik, String mesaj) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://ntfy.sh/" + konu).openConnection();
        c.setDoOutput(true);
        if (baslik != null) c.setRequestProperty("Title", baslik);
        try (OutputStream o = c.getOutputStream()) { o.write(mesaj.getBytes("UTF-8")); }
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    /** Waits until n event notifications are shown and gives them, oldest first. */
    List<Notification> bildirimler(int n) throws Exception {
        NotificationManager m = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> olay = new ArrayList<>();
        for (int i = 0; i < 200 && olay.size() < n; i++) {
            Thread.sleep(50);
            olay.clear();
            for (Notification x : shadowOf(m).getAllNotifications()) {
                if (NotifyService.CH_EVENTS.equals(x.getChannelId())) olay.add(x);
            }
        }
        assertEquals(n, olay.size());
        return olay;
    }

    static String metin(Notification n) { return n.extras.getString(Notification.EXTRA_TEXT); }

    @Test public void duzMesajGosterilirKendiMesajiVeOndekiEkrandakilerGosterilmez() throws Exception {
        servisiBaslat();
        yayinla(null, "Ben: kendi işlemim");
        yayinla("Gümrük", "Ali: beyanname kapandı");
        Notification n = bildirimler(1).get(0);
        assertEquals("Gümrük", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ali: beyanname kapandı", metin(n));

        MainActivity.visible = true;
        yayinla("Gümrük", "Ali: ekran açıkken");
        Thread.sleep(1000);
        MainActivity.visible = false;
        yayinla("Gümrük", "Veli: ordino çıktı");
        assertEquals("Veli: ordino çıktı", metin(bildirimler(2).get(1)));
        assertTrue(p.getLong("since_" + konu, 0) > 0);
    }

    @Test public void sifreliZarfAnahtarlaAcilirKendiVeTekrarOlaylarGosterilmez() throws Exception {
        byte[] anahtar = new byte[32];
        anahtar[5] = 7;
        p.edit().putString("key", Base64.encodeToString(anahtar, Base64.NO_WRAP)).apply();
        servisiBaslat();
        String ciro = "gumruk-takip|ACME";
        yayinla(null, Yardim.zarf(anahtar, ciro, "{\"ev\":\"Beyanname tescil\",\"d\":\"c2\",\"evId\":\"e1\"}", true));
        Notification n = bildirimler(1).get(0);
        assertEquals("Şirket", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Beyanname tescil", metin(n));

        yayinla(null, Yardim.zarf(anahtar, ciro, "{\"ev\":\"Kendi olayım\",\"d\":\"cihaz1\",\"evId\":\"e2\"}", false));
        yayinla(null, Yardim.zarf(anahtar, ciro, "{\"ev\":\"Tekrar\",\"d\":\"c2\",\"evId\":\"e1\"}", false));
        yayinla(null, Yardim.zarf(anahtar, "gumruk-takip|BASKA", "{\"ev\":\"Başka şirket\",\"d\":\"c2\"}", false));
        yayinla(null, Yardim.zarf(anahtar, ciro, "{\"ev\":\"Dilekçe onaylandı\",\"d\":\"c3\",\"evId\":\"e3\"}", false));
        assertEquals("Dilekçe onaylandı", metin(bildirimler(2).get(1)));
    }

    @Test public void acilistaAyarliysaServisYenidenBaslar() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(app.getMainLooper()).idle();
        assertEquals(NotifyService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
