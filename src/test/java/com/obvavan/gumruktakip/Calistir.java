package com.obvavan.gumruktakip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host here (README): MainActivity built and resumed under Robolectric, with
 * the stand-in servers up, printing the page it loaded and the version info the page gets. Not
 * part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Calistir {

    @Test public void calistir() throws Exception {
        File guncellemeler = new File("target/guncellemeler");
        guncellemeler.mkdirs();
        StandInServer.start(guncellemeler);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String url = shadowOf(a.web).getLastLoadedUrl();
        System.out.println("Açılan sayfa: " + url);
        System.out.println(Yardim.metin(Yardim.sayfaIstegi(a, url, true)));
        MainActivity.Kopru kopru = (MainActivity.Kopru) shadowOf(a.web).getJavascriptInterface("Uygulama");
        System.out.println("Sayfanın aldığı sürüm bilgisi: " + kopru.surumBilgisi());
        System.out.println("Önde: " + MainActivity.visible);
    }
}
