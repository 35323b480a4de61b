package com.obvavan.gumruktakip;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class KriptoTest {

    @Test public void zarfDuzVeSikistirilmisAcilirYanlisAnahtarVeCiroReddedilir() throws Exception {
        byte[] anahtar = new byte[32];
        new SecureRandom().nextBytes(anahtar);
        String json = "{\"ev\":\"Beyanname tescil edildi\",\"d\":\"cihaz2\"}";
        for (boolean gzip : new boolean[]{false, true}) {
            String z = Yardim.zarf(anahtar, "gumruk-takip|ACME", json, gzip);
            JSONObject j = Kripto.cozJson(z, anahtar, "gumruk-takip|ACME");
            assertEquals("Beyanname tescil edildi", j.getString("ev"));
            assertNull(Kripto.cozJson(z, anahtar, "gumruk-takip|BASKA"));
            byte[] baska = anahtar.clone();
            baska[0] ^= 1;
            assertNull(Kripto.cozJson(z, baska, "gumruk-takip|ACME"));
        }
        assertNull(Kripto.cozJson("GTENC1:AAAA", anahtar, "gumruk-takip|ACME"));
    }

    @Test public void gomuluAnahtarlaYapilmamisImzaReddedilir() throws Exception {
        byte[] veri = "{\"ad\":\"gumruk-takip\",\"web\":9}".getBytes("UTF-8");
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(3072);
        KeyPair kp = g.generateKeyPair();
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(kp.getPrivate());
        s.update(veri);
        assertFalse(Kripto.imzaDogru(veri, s.sign()));
        assertFalse(Kripto.imzaDogru(veri, new byte[384]));
    }
}
