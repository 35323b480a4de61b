/*
 * Keeps the app's web interface and APK current from a signed server manifest. baslat picks the
 * active downloaded web version from the one-line aktif pointer under files/web, or else the
 * bundled assets, and ac serves page files from the version chosen when a page opens. kontrolEt
 * runs denetle on a background thread: it fetches the manifest and its signature, ignores both
 * unless Kripto accepts the signature, records a newer APK offer and stages a newer web version
 * through webIndir. apkKur downloads and hash-checks the offered APK and opens the system
 * installer, while bildir reports each step to the page as JSON events. All state is static and
 * shared across threads, and kok stays null until baslat runs.
 */
package com.obvavan.gumruktakip;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Çevrimiçi güncelleme sistemi.
 *
 * Sunucudaki manifest imzasıyla doğrulanmadan hiçbir alanı yorumlanmaz.
 *
 * İki şey güncellenir:
 *  - Uygulama (APK): uygulama içinden indirilir, SHA-256 ile doğrulanır ve sistem kurulum ekranı açılır.
 *  - Arayüz: dosyalar tek tek indirilip SHA-256 ile doğrulanır ve ayrı bir klasöre yazılır. Yeni klasör
 *    tamamlanınca "aktif" dosyası yeniden adlandırılarak yayına alınır. Herhangi bir aşamada hata olursa
 *    arayüz olduğu gibi kalır.
 */
final class Guncelleme {
  private Guncelleme() {}

  /** Güncelleme sunucusunun adresi. */
  static final String ADRES = "https://updates.example/";
  /** Uygulama açıkken otomatik denetim aralığı (30 dk). */
  static final long KONTROL_ARALIGI = 30 * 60 * 1000L;

  /**
   * The files/web root, set once by baslat; null means initialisation has not happened yet, which
   * ac checks before serving.
   */
  private static File kok;
  /** Şu an sayfaya sunulan sürümün klasörü; null ise paketteki arayüz sunulur. */
  private static volatile File sunulanDir;
  /** En son etkinleştirilen web sürümünün klasörü. */
  private static volatile File aktifDir;
  /**
   * Web version code of aktifDir, or gomuluKod when no downloaded version is active; denetle only
   * stages a manifest web number greater than this.
   */
  private static volatile int aktifKod;
  /**
   * Path-to-SHA-256 map of the active version, which webIndir uses to reuse unchanged files
   * instead of downloading them again.
   */
  private static volatile JSONObject aktifDosyalar;
  /** Paketle gelen arayüzün sürüm kodu. */
  private static volatile int gomuluKod;
  /** Aynı anda tek denetim çalışsın diye. */
  private static volatile boolean calisiyor;
  /**
   * Start time in milliseconds of the last check; a non-forced kontrolEt within KONTROL_ARALIGI of
   * it does nothing.
   */
  private static volatile long sonKontrol;
  /**
   * The apk object from the last verified manifest that offered a newer code; bekleyen and apkKur
   * read it.
   */
  private static volatile JSONObject apkBilgi;
  /**
   * Set true just before the install-permission screen opens and reset if it cannot open;
   * MainActivity's onResume clears it and calls apkKur again once installs are allowed.
   */
  static volatile boolean izinBekleniyor;
  /** APK indirirken ikinci tıklamaya karşı. */
  private static volatile boolean apkIndiriliyor;

  /** Kökü hazırlar, etkin sürümü seçer ve önceki çalışmalardan kalan artıkları temizler. */
  static synchronized void baslat(Context c) {
    // The synchronized early return makes repeated calls harmless, and later calls keep the first
    // context's files directory.
    if (kok != null) return;
    kok = new File(c.getFilesDir(), "web");
    // Paketle gelen arayüzün sürümü ve dosya listesi.
    JSONObject gomulu = null;
    try {
      // A missing or malformed bundled surum.json leaves gomulu null, so the bundled code becomes
      // 0 and no file list is known.
      gomulu = new JSONObject(new String(okuHepsi(c.getAssets().open("surum.json")), "UTF-8"));
    } catch (Exception ignored) {}
    gomuluKod = gomulu != null ? gomulu.optInt("web", 0) : 0;
    aktifKod = gomuluKod;
    aktifDosyalar = gomulu != null ? gomulu.optJSONObject("dosyalar") : null;
    try {
      // Hangi indirilmiş sürümün etkin olduğu yalnız bu pointer'dan öğrenilir.
      File pointer = new File(kok, "aktif");
      if (pointer.isFile()) {
        String ad = new String(okuHepsi(new FileInputStream(pointer)), "UTF-8").trim();
        // A non-numeric pointer makes parseInt throw, which lands in the catch and keeps the
        // bundled interface active.
        int kod = Integer.parseInt(ad);
        File dir = new File(kok, String.valueOf(kod));
        JSONObject s = new JSONObject(new String(okuHepsi(new FileInputStream(new File(dir, "surum.json"))), "UTF-8"));
        // İndirilmiş sürüm yalnız paketteki sürümden daha yeni ve klasörü tutarlıysa etkindir.
        if (kod > gomuluKod && s.optInt("web") == kod && new File(dir, "index.html").isFile()) {
          aktifDir = dir;
          aktifKod = kod;
          aktifDosyalar = s.optJSONObject("dosyalar");
        }
      }
    } catch (Exception ignored) {}
    // Served and active folders start out equal, so bekleyen reports no pending web update right
    // after startup.
    sunulanDir = aktifDir;
    // Önceki çalışmadan kalan artıkları temizle
    File[] artik = kok.listFiles();
    // Every folder except the active one is removed, including an unfinished indiriliyor folder or
    // an older numbered version, and loose files other than the pointer, such as aktif.tmp, are
    // deleted.
    if (artik != null) for (File f : artik) {
      if (f.isDirectory() && (aktifDir == null || !f.getName().equals(aktifDir.getName()))) sil(f);
      else if (f.isFile() && !f.getName().equals("aktif")) f.delete();
    }
    // Etkin sürüm yoksa pointer'ı da temizle
    if (aktifDir == null) new File(kok, "aktif").delete();
  }

  /** Yolun göreli olduğunu, ".." içermediğini ve yalnız izinli karakterlerden oluştuğunu denetler. */
  static boolean guvenliYol(String yol) {
    // Example: "js/app.js" passes, while "/x", "a/../b", "a b" and an empty string fail.
    return yol != null && !yol.isEmpty() && !yol.startsWith("/") && !yol.contains("..")
        && yol.matches("[A-Za-z0-9._/-]+");
  }

  /** Yüklenen sürüm varsa onu, yoksa paketlenmiş arayüzü açar (her zaman çalışan bir ekran). */
  static InputStream ac(Context c, String yol, boolean yeniSayfa) throws IOException {
    // Lazy initialisation lets ac work even when baslat has not been called yet.
    if (kok == null) baslat(c);
    // Sunulacak sürüm ana sayfa açılışında seçilir; o oturum boyunca alt dosyalar aynı sürümden gelir.
    if (yeniSayfa) sunulanDir = aktifDir;
    // A rejected path surfaces as FileNotFoundException, the same as a missing asset.
    if (!guvenliYol(yol)) throw new FileNotFoundException(yol);
    File d = sunulanDir;
    if (d != null) {
      File f = new File(d, yol);
      // A file absent from the downloaded folder falls back to the same path in the APK assets.
      if (f.isFile()) return new FileInputStream(f);
    }
    return c.getAssets().open(yol);
  }

  /** Sunulan sürüme bakmadan etkin sürümden, orada yoksa paketten okur. */
  private static InputStream acEtkin(Context c, String yol) throws IOException {
    // Reads aktifDir rather than sunulanDir because webIndir compares these bytes against
    // aktifDosyalar, the active version's hash list.
    File d = aktifDir;
    if (d != null) {
      File f = new File(d, yol);
      if (f.isFile()) return new FileInputStream(f);
    }
    return c.getAssets().open(yol);
  }

  static int uygulamaKodu(Context c) {
    try {
      PackageInfo p = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
      // From API 28 the long version code is read and cast to int; any lookup failure returns 0,
      // so any positive manifest code then counts as newer.
      return Build.VERSION.SDK_INT >= 28 ? (int) p.getLongVersionCode() : p.versionCode;
    } catch (Exception e) { return 0; }
  }

  static String uygulamaAdi(Context c) {
    try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
    catch (Exception e) { return ""; }
  }

  /** Arayüze gönderilen sürüm bilgisi. */
  static String surumBilgisi(Context c) {
    try {
      JSONObject j = new JSONObject();
      j.put("apk", uygulamaKodu(c));
      j.put("apkAd", uygulamaAdi(c));
      j.put("web", aktifKod);
      j.put("gomulu", gomuluKod);
      JSONObject b = bekleyen(c);
      if (b != null) j.put("bekleyen", b);
      return j.toString();
    } catch (Exception e) { return "{}"; }
  }

  private static JSONObject bekleyen(Context c) throws Exception {
    JSONObject a = apkBilgi;
    // An APK offer takes precedence over a ready web update, and it counts only while its code
    // still exceeds the installed one, so it stops being reported once installed.
    if (a != null && a.optInt("kod") > uygulamaKodu(c)) return apkDurum(a);
    File d = aktifDir;
    // Reference comparison: a version activated after the current page opened is reported as
    // ready, for example 6 activated while 5 is still served.
    if (d != null && d != sunulanDir) {
      JSONObject j = new JSONObject();
      j.put("tur", "web"); j.put("durum", "hazir"); j.put("kod", aktifKod);
      return j;
    }
    return null;
  }

  private static JSONObject apkDurum(JSONObject a) throws Exception {
    JSONObject j = new JSONObject();
    j.put("tur", "apk"); j.put("durum", "var");
    j.put("kod", a.optInt("kod")); j.put("surum", a.optString("surum"));
    j.put("boyut", a.optLong("boyut"));
    return j;
  }

  /** Arayüze olay yollar (UI iş parçacığında). */
  static void bildir(final MainActivity act, final JSONObject d) {
    // evaluateJavascript must run on the UI thread; the && guard turns the call into a no-op when
    // the page has not defined the hook, and the JSON text is inserted directly as the argument.
    act.runOnUiThread(new Runnable() { public void run() {
      try {
        act.web.evaluateJavascript("window.__gumrukGuncelleme && window.__gumrukGuncelleme(" + d.toString() + ");", null);
      } catch (Exception ignored) {}
    }});
  }

  static void bildirHata(MainActivity act, String mesaj) {
    // JSON errors are dropped, so reporting an error never throws.
    try { JSONObject j = new JSONObject(); j.put("durum", "hata"); j.put("mesaj", mesaj); bildir(act, j); } catch (Exception e) {}
  }

  /** Güncelleme denetimini başlatır. Ağ işlemi UI iş parçacığında yapılmaz. */
  static void kontrolEt(final MainActivity act, final boolean zorla) {
    long simdi = System.currentTimeMillis();
    // A forced check ignores the interval but not a running one; with sonKontrol ten minutes ago a
    // normal call returns while a forced call runs.
    if (calisiyor || (!zorla && simdi - sonKontrol < KONTROL_ARALIGI)) return;
    calisiyor = true;
    // The timestamp is taken at start, so a failed check also delays the next automatic one by the
    // full interval.
    sonKontrol = simdi;
    new Thread(new Runnable() { public void run() {
      // Failures are dropped, and finally clears calisiyor so a later call can start.
      try { denetle(act); } catch (Exception ignored) {
      } finally { calisiyor = false; }
    }}, "gt-guncelleme").start();
  }

  private static void denetle(MainActivity act) throws Exception {
    final Context c = act.getApplicationContext();
    long t = System.currentTimeMillis();
    // Both requests share the same t value; indir caps the manifest at 1 MiB and the signature at
    // 16 KiB.
    byte[] veri = indir(ADRES + "guncelleme.json?t=" + t, 1 << 20);
    byte[] sig = indir(ADRES + "guncelleme.sig?t=" + t, 16 * 1024);
    String b64 = new String(sig, "US-ASCII").trim();
    // Doğrulanmamış hiçbir alan yorumlanmaz; geçersiz imza sessizce yok sayılır.
    if (!Kripto.imzaDogru(veri, Base64.decode(b64, Base64.DEFAULT))) return;
    // Parsing happens only after the signature check, and a manifest whose ad does not match is
    // ignored entirely.
    JSONObject man = new JSONObject(new String(veri, "UTF-8"));
    if (!"gumruk-takip".equals(man.optString("ad"))) return;
    int apkAktif = uygulamaKodu(c);

    // An offer is kept only if its code is newer, its file path passes guvenliYol and its hash has
    // 64 characters; otherwise apkBilgi keeps whatever it held before.
    JSONObject apk = man.optJSONObject("apk");
    if (apk != null && apk.optInt("kod") > apkAktif
        && guvenliYol(apk.optString("dosya")) && apk.optString("sha256").length() == 64) {
      apkBilgi = apk;
      bildir(act, apkDurum(apk));
    }

    int web = man.optInt("web");
    JSONObject enAz = man.optJSONObject("enAz");
    // enAz.apk is the lowest installed app code a web version needs: web 7 with enAz.apk 12 is
    // skipped on app code 11.
    int asgariApk = enAz != null ? enAz.optInt("apk", 0) : 0;
    // Short-circuit order means webIndir runs only after the version, app-code and file-list
    // checks pass.
    if (web > aktifKod && asgariApk <= apkAktif && man.optJSONObject("dosyalar") != null
        && webIndir(c, man, web)) {
      JSONObject j = new JSONObject();
      j.put("tur", "web"); j.put("durum", "hazir"); j.put("kod", web);
      j.put("surum", man.optString("surum"));
      bildir(act, j);
    }
  }

  /**
   * Synchronized on the class like baslat, so staging and initialisation do not overlap; it relies
   * on kok having been set by baslat.
   */
  private static synchronized boolean webIndir(Context c, JSONObject man, int kod) throws Exception {
    JSONObject dosyalar = man.getJSONObject("dosyalar");
    File yeni = new File(kok, "indiriliyor");
    // Clears any staging folder left by an interrupted attempt before recreating it.
    sil(yeni);
    if (!yeni.mkdirs()) return false;
    JSONObject etkin = aktifDosyalar;
    Iterator<String> anahtarlar = dosyalar.keys();
    while (anahtarlar.hasNext()) {
      String yol = anahtarlar.next();
      // Hashes are lowercased so equals works against Kripto.sha256 output; a false return leaves
      // the staging folder for the next baslat or webIndir to remove.
      String sha = dosyalar.getString(yol).toLowerCase();
      // Geçersiz yol veya hash biçiminde güncelleme yarıda bırakılır.
      if (!guvenliYol(yol) || sha.length() != 64) return false;
      byte[] icerik = null;
      // A file is reused when the active list has the same hash and the bytes read through acEtkin
      // still hash to it; a read failure just falls through to downloading.
      if (etkin != null && sha.equalsIgnoreCase(etkin.optString(yol))) {
        try {
          byte[] mevcut = okuHepsi(acEtkin(c, yol));
          if (sha.equals(Kripto.sha256(mevcut))) icerik = mevcut; // yerel kopya hash'i tutuyorsa yeniden indirilmez
        } catch (Exception ignored) {}
      }
      // index.html is fetched from the server root, and the query carries the first 12 hex digits
      // of the file's hash.
      if (icerik == null) {
        // ?v= parametresi hash'e göre değişir; ara önbellekteki eski içerik gelmez.
        String u = ADRES + ("index.html".equals(yol) ? "" : yol)
            + "?v=" + sha.substring(0, 12);
        // Each file is capped at 30 MiB, and one hash mismatch aborts the whole update.
        icerik = indir(u, 30 << 20);
        if (!sha.equals(Kripto.sha256(icerik))) return false;
      }
      File hedef = new File(yeni, yol);
      File ust = hedef.getParentFile();
      // Nested folders such as css/ are created on demand.
      if (ust != null && !ust.isDirectory() && !ust.mkdirs()) return false;
      yaz(hedef, icerik);
    }
    JSONObject surum = new JSONObject();
    // baslat later requires this file's web value to equal the folder name.
    surum.put("web", kod); surum.put("surum", man.optString("surum")); surum.put("dosyalar", dosyalar);
    yaz(new File(yeni, "surum.json"), surum.toString().getBytes("UTF-8"));
    File son = new File(kok, String.valueOf(kod));
    // Any folder already carrying this code is removed first so renameTo can succeed.
    sil(son);
    if (!yeni.renameTo(son)) return false;
    // Önce tam klasör oluşur. Sonra bir satırlık pointer değiştirilir; cihaz ara durumda kapansa
    // da açılıştaki tutarlılık kontrolü bozuk sürümü reddeder ve paketteki arayüz açılır.
    File tmp = new File(kok, "aktif.tmp");
    yaz(tmp, String.valueOf(kod).getBytes("UTF-8"));
    // Renaming over the pointer swaps versions in one step; if it fails, the old pointer and
    // in-memory state remain.
    if (!tmp.renameTo(new File(kok, "aktif"))) return false;
    // Memory is updated only after the pointer is on disk; sunulanDir is untouched, so open pages
    // keep their version until the next page load.
    aktifDir = son;
    aktifKod = kod;
    aktifDosyalar = dosyalar;
    return true;
  }

  /**
   * APK'yı indirip sistem kurulum ekranını açar. Bilinmeyen kaynaktan kurulum izni yoksa önce
   * izin ekranını açar.
   */
  static void apkKur(final MainActivity act) {
    final JSONObject apk = apkBilgi;
    // Without a newer offer a forced check starts, so the offer may be available on the next tap.
    if (apk == null || apk.optInt("kod") <= uygulamaKodu(act)) {
      Toast.makeText(act, "Yeni sürüm bilgisi bulunamadı; biraz sonra tekrar deneyin", Toast.LENGTH_LONG).show();
      kontrolEt(act, true);
      return;
    }
    // From API 26 the per-app unknown-sources permission is required; the user is sent to that
    // screen and nothing is downloaded in this call.
    if (Build.VERSION.SDK_INT >= 26 && !act.getPackageManager().canRequestPackageInstalls()) {
      izinBekleniyor = true;
      Toast.makeText(act, "Açılan ekranda \"Bu kaynaktan izin ver\"i açıp geri dönün; güncelleme kendiliğinden devam eder", Toast.LENGTH_LONG).show();
      try {
        act.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + act.getPackageName())));
      } catch (Exception e) {
        izinBekleniyor = false;
        bildirHata(act, "Kurulum izni ekranı açılamadı. Ayarlar > Uygulamalar > Gümrük Takip > Bilinmeyen uygulamaları yükle iznini açın.");
      }
      return;
    }
    // Taps during a download are ignored; the flag is cleared in finally.
    if (apkIndiriliyor) return;
    apkIndiriliyor = true;
    new Thread(new Runnable() { public void run() {
      try {
        File dir = new File(act.getCacheDir(), ShareProvider.DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("klasor");
        // Her sürüm kendi cache adıyla iner.
        final String ad = "GumrukTakip-" + apk.optInt("kod") + ".apk";
        File dosya = new File(dir, ad);
        String sha = apk.optString("sha256").toLowerCase();
        // A cached file is reused only if its hash matches; otherwise it is downloaded again and
        // rechecked, and a mismatching file is deleted.
        if (!dosya.isFile() || !sha.equals(Kripto.sha256(dosya))) {
          String u = ADRES + apk.optString("dosya")
              + "?v=" + sha.substring(0, 12);
          indirDosyaya(act, u, dosya, apk.optLong("boyut"));
          if (!sha.equals(Kripto.sha256(dosya))) { dosya.delete(); throw new IOException("dogrulanamadi"); }
        }
        JSONObject j = new JSONObject();
        j.put("tur", "apk"); j.put("durum", "kuruluyor");
        j.put("mesaj", "Açılan ekranda \"Güncelle\"ye basın. Kayıtlarınız silinmez.");
        bildir(act, j);
        act.runOnUiThread(new Runnable() { public void run() {
          try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // The installer gets the URI from ShareProvider.uriFor for this cache name, with read
            // access granted by the flag.
            i.setDataAndType(ShareProvider.uriFor(ad), "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            act.startActivity(i);
          } catch (Exception e) { bildirHata(act, "Kurulum ekranı açılamadı."); }
        }});
      } catch (Exception e) {
        // Every failure, including a hash mismatch, produces the same message.
        bildirHata(act, "Yeni sürüm indirilemedi. İnternet bağlantısını kontrol edip tekrar deneyin.");
      } finally { apkIndiriliyor = false; }
    }}, "gt-apk-indir").start();
  }

  /** Büyük dosyayı akıtarak indirir; arayüze yüzde olayı yollar. */
  private static void indirDosyaya(MainActivity act, String u, File dosya, long boyut) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
    c.setConnectTimeout(20000); c.setReadTimeout(60000); c.setUseCaches(false);
    // Bytes go to a .tmp file renamed only after a full read, and finally deletes the .tmp, so a
    // broken download never sits under the final name.
    File tmp = new File(dosya.getPath() + ".tmp");
    FileOutputStream fos = null;
    try {
      if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
      InputStream in = c.getInputStream();
      fos = new FileOutputStream(tmp);
      byte[] buf = new byte[65536];
      long toplam = 0; int n; int sonYuzde = -1;
      while ((n = in.read(buf)) > 0) {
        fos.write(buf, 0, n); toplam += n;
        // A hard 200 MiB cap applies whatever boyut the manifest states.
        if (toplam > (200L << 20)) throw new IOException("buyuk");
        if (boyut > 0) {
          // Events fire only when the tens digit changes and Math.min keeps the value at most 100;
          // since -1/10 is 0 in Java, 0–9% is never sent and the first event is at 10%.
          int yuzde = (int) Math.min(100, toplam * 100 / boyut);
          if (yuzde / 10 != sonYuzde / 10) {
            JSONObject j = new JSONObject();
            j.put("tur", "apk"); j.put("durum", "indiriliyor"); j.put("yuzde", yuzde);
            bildir(act, j); sonYuzde = yuzde;
          }
        }
      }
      fos.close(); fos = null;
      // The old file is deleted first because renameTo can fail when the target exists.
      dosya.delete();
      if (!tmp.renameTo(dosya)) throw new IOException("yazilamadi");
    } finally {
      if (fos != null) try { fos.close(); } catch (IOException ignored) {}
      tmp.delete();
      c.disconnect();
    }
  }

  /** Bellekte küçük istekler için: manifest, imza, arayüz dosyaları. */
  static byte[] indir(String u, long enBuyuk) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
    c.setConnectTimeout(15000); c.setReadTimeout(30000);
    // Disabling the connection cache and sending no-cache both ask for a fresh copy rather than a
    // stored one.
    c.setUseCaches(false); c.setRequestProperty("Cache-Control", "no-cache");
    try {
      // Any status other than 200 becomes an IOException.
      if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
      InputStream in = c.getInputStream();
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buf = new byte[16384]; int n; long toplam = 0;
      while ((n = in.read(buf)) > 0) {
        // The limit is checked before writing: with a 1 MiB cap, the chunk that takes the total
        // past 1,048,576 bytes throws.
        toplam += n; if (toplam > enBuyuk) throw new IOException("buyuk");
        bos.write(buf, 0, n);
      }
      return bos.toByteArray();
    } finally { c.disconnect(); }
  }

  /**
   * The stream is closed in every case, so callers pass freshly opened streams and need not close
   * them.
   */
  static byte[] okuHepsi(InputStream in) throws IOException {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buf = new byte[16384]; int n;
      while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
      return bos.toByteArray();
    } finally { in.close(); }
  }

  /**
   * Overwrites f in place; this alone is not atomic, which is why webIndir writes the pointer to
   * aktif.tmp and renames it.
   */
  static void yaz(File f, byte[] veri) throws IOException {
    FileOutputStream out = new FileOutputStream(f);
    try { out.write(veri); } finally { out.close(); }
  }

  /**
   * Children are deleted before their folder because File.delete fails on a non-empty directory;
   * failed deletions are ignored.
   */
  static void sil(File f) {
    if (f == null || !f.exists()) return;
    File[] cocuk = f.listFiles();
    if (cocuk != null) for (File c : cocuk) sil(c);
    f.delete();
  }
}
