package com.obvavan.gumruktakip;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Gömülü açık anahtarla imza doğrulama (SHA256withRSA), SHA-256 özetleri ve
 * "GTENC2:" zarflarının (AES-256-GCM) açılması.
 */
final class Kripto {
    private Kripto() {}

    // Gömülü açık anahtar (modül + üs, Base64). imzaDogru içinde imzayı doğrulamakta kullanılır.
    static final String GUNCELLEME_MOD = "tyw3CWhc91VSpfSCnu/0C234fm606TblG6wzqkL6yEiYuvCPLCAPgyl0dGJu7UFoFW9xMFr80HkJd1YbGTOWB0CGeXIkJkDZUGdn0mCr3pxqtbZN+SXu1Tr/chuw4J+aH5yBjR6npTwlRglKfBdYEnomqBue8lLrIjVN8Mr6bLAV9dLrJK844QQMiI6EU+1j5lk3mhBgUrvsEHAX7jHfg/x/6c0K2D0hSPZzSa7Ubki4SYT9LFKG1JuDBF0OgJCwIFGmWAgikijcLCzesuXW4y2W/J2Rx8/ux5gbN0dyDpry2Kb8vnG0Bfoe96AnQNadX06hquEh32E3PKnEXReCmzToeqXvBz0GIVBeEuZOt9f7ETCt5wi9Zx4vW5ic80uO4CXtIwba+DQ1zGzA3/5T3+kRGuZSTSVUYCbfTn/dq8AvapHyP18wRQCFWv6gJo2UZ7SYeRwnZjzM+fxY0psIDhn+G8EGhZqxUfsc8fslw7qIxQr8zFB+re3PQXSx4dIp";
    static final String GUNCELLEME_EXP = "AQAB";

    /** Uygulamaya gömülü açık anahtarla imzayı (SHA256withRSA) doğrular. */
    static boolean imzaDogru(byte[] veri, byte[] imza) {
        // Any failure here, including a bad key spec or signature format, returns false.
        try {
            // Signum 1 keeps a leading byte of 0x80 or higher from being read as a negative
            // modulus.
            BigInteger modul = new BigInteger(1, Base64.decode(GUNCELLEME_MOD, Base64.DEFAULT));
            BigInteger us = new BigInteger(1, Base64.decode(GUNCELLEME_EXP, Base64.DEFAULT));
            PublicKey anahtar = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modul, us));
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(anahtar);
            s.update(veri);
            return s.verify(imza);
        } catch (Exception e) { return false; }
    }

    /** Baytların SHA-256 özetinin hex gösterimi. */
    static String sha256(byte[] b) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(b));
        } catch (Exception e) { return ""; }
    }

    /** Dosyanın (akışla, bellek şişirmeden) SHA-256 hex özeti. Hata → "". */
    static String sha256(File f) {
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            in = new FileInputStream(f);
            byte[] buf = new byte[65536]; int k;
            while ((k = in.read(buf)) > 0) md.update(buf, 0, k);
            return hex(md.digest());
        } catch (Exception e) { return ""; }
        finally { if (in != null) try { in.close(); } catch (IOException ignore) {} }
    }

    static String hex(byte[] d) {
        StringBuilder sb = new StringBuilder(d.length * 2);
        // Each byte becomes two lowercase hex digits, so a SHA-256 digest gives 64 characters.
        for (byte x : d) sb.append(String.format("%02x", x & 0xFF));
        return sb.toString();
    }

    /** "GTENC2:" dosya zarfını aç → JSON. Anahtar/sürüm hatalıysa null.
     *  Açılan gövde UTF-8 metin olarak ayrıştırılır. */
    static JSONObject cozJson(String zarf, byte[] anahtar, String ekVeri) {
        String text = cozMetin(zarf, anahtar, ekVeri);
        if (text == null) return null;
        try { return new JSONObject(text); } catch (Exception e) { return null; }
    }

    /** AES-256-GCM açma. "GTENC2:<b64>" zarfını açar, düz metni döner.
     *  Zarf: 12 bayt IV + şifreli gövde + 16 bayt etiket; ekVeri ek doğrulanan veri olarak kullanılır.
     *  Gövdenin ilk baytı: 1 = GZIP ile sıkıştırılmış, 0 = sıkıştırılmamış UTF-8 metin. Anahtar/sürüm hatalıysa null. */
    static String cozMetin(String zarf, byte[] anahtar, String ekVeri) {
        try {
            if (zarf == null || !zarf.startsWith("GTENC2:") || anahtar == null || anahtar.length != 32) return null;
            // The 7 characters of "GTENC2:" are stripped before decoding.
            byte[] raw = Base64.decode(zarf.substring(7).trim(), Base64.DEFAULT);
            // The minimum is 12 (IV) + 16 (tag) + 1 (version byte) = 29 bytes.
            if (raw.length < 12 + 16 + 1) return null;
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the IV. A 128-bit tag means the last 16 bytes of raw are the
            // tag, which matches the length check above.
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(anahtar, "AES"), new GCMParameterSpec(128, raw, 0, 12));
            // This must be the same ekVeri bytes used when sealing, or the tag check fails.
            c.updateAAD(ekVeri.getBytes("UTF-8"));
            // The input runs from offset 12 to the end, so the ciphertext and its trailing tag go
            // in together. A wrong key, altered data or a different ekVeri fails the tag check and
            // throws, so the method returns null.
            byte[] govde = c.doFinal(raw, 12, raw.length - 12);
            if (govde.length < 1) return null;
            byte surum = govde[0];
            byte[] metin;
            if (surum == 1) { // GZIP ile sıkıştırılmış; açılan boyut 8 MB ile sınırlı
                ByteArrayInputStream bais = new ByteArrayInputStream(govde, 1, govde.length - 1);
                try (GZIPInputStream zp = new GZIPInputStream(bais)) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] t = new byte[8192]; int n;
                    // The size is checked after each write, so output can pass 8 MB (8,388,608 bytes)
                    // by at most one 8192-byte block before null is returned.
                    while ((n = zp.read(t)) > 0) { baos.write(t, 0, n); if (baos.size() > 8 * 1024 * 1024) return null; }
                    metin = baos.toByteArray();
                }
            } else if (surum == 0) { // sıkıştırılmamış (düz UTF-8 metin)
                metin = new byte[govde.length - 1];
                System.arraycopy(govde, 1, metin, 0, metin.length);
            } else return null;
            return new String(metin, "UTF-8");
        } catch (Exception e) { return null; }
    }
}
