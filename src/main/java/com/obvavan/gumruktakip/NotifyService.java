/*
 * Runs a foreground service that keeps an NtfyClient reading one ntfy topic and turns its messages
 * into local notifications. apply starts or stops the service from the "notify" preferences.
 * onStartCommand goes foreground, then either keeps a client already running for the same topic or
 * replaces it with a new one on a daemon reader thread. That thread calls onEvent, which stores
 * the resume time, drops the device's own, duplicate or undecryptable events, and posts a
 * notification unless MainActivity.visible is set. The reader field, guarded by the service's
 * monitor, ties each delivered event to the current client.
 */
package com.obvavan.gumruktakip;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;

import java.util.ArrayDeque;

import org.json.JSONObject;

/**
 * ntfy konusunu dinleyen ve gelen işlem olaylarını yerel bildirim olarak
 * gösteren ön plan servisi. Anahtar tanımlıysa içerik Kripto ile çözülür;
 * bu cihazın kendi gönderdiği olaylar bildirilmez.
 */
public class NotifyService extends Service implements NtfyClient.Listener {

    /**
     * Name of the preferences file holding "enabled", "topic", "key", "dev", "co", "user", "title"
     * and the per-topic "since_" resume times.
     */
    static final String PREFS = "notify";
    /**
     * Channel for the persistent foreground notification.
     */
    static final String CH_BG = "gt_arka_plan";
    /**
     * Channel for posted event notifications.
     */
    static final String CH_EVENTS = "gt_islemler";

    /** Bildirim tercihi değiştiğinde çağrılır: açıksa foreground servisi ayağa
     *  kaldırır, kapalıysa durdurur. */
    static void apply(Context c) {
        // Exceptions from starting or stopping are swallowed, so the caller gets no signal when
        // the service fails to change state.
        try {
            SharedPreferences p = c.getSharedPreferences(PREFS, 0);
            Intent i = new Intent(c, NotifyService.class);
            // Runs the service only when notifications are enabled and a topic is set; with either
            // one missing it is stopped, and a service that is not running stays stopped.
            if (p.getBoolean("enabled", false)
                    && !p.getString("topic", "").isEmpty()) {
                if (Build.VERSION.SDK_INT >= 26) {
                    c.startForegroundService(i);
                } else {
                    c.startService(i);
                }
            } else {
                c.stopService(i);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Client for activeTopic; null whenever stopClient has run.
     */
    private NtfyClient client;
    /**
     * Topic the current client was built for; it also names the "since_" key that onEvent writes.
     */
    private String activeTopic = "";
    /** Reader thread of the current client. onEvent drops what an older reader still delivers. */
    private Thread reader;
    /**
     * Ids for event notifications count up from 100, so each event gets its own entry and none
     * replaces the foreground notification with id 1.
     */
    private int nextId = 100;
    /** Daha önce işlenmiş olay kimlikleri (son 100). */
    private final ArrayDeque<String> seenEvents = new ArrayDeque<>();

    private Notification.Builder builder(String channel) {
        // From API 26 a builder must name a channel; older versions have no channels.
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, channel)
                : new Notification.Builder(this);
        b.setSmallIcon(R.drawable.ic_notify);
        b.setColor(0xFF0F172A);
        return b;
    }

    /**
     * Registers both channels; on API 26 and above they must exist before a notification using
     * them is posted.
     */
    private void createChannels() {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager m =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (m == null) return;
        // Minimum importance keeps the always-on connection notice as quiet as possible.
        NotificationChannel bg = new NotificationChannel(CH_BG,
                "Arka plan bağlantısı",
                NotificationManager.IMPORTANCE_MIN);
        bg.setShowBadge(false);
        m.createNotificationChannel(bg);
        NotificationChannel ev = new NotificationChannel(CH_EVENTS,
                "İşlem bildirimleri",
                NotificationManager.IMPORTANCE_HIGH);
        ev.setDescription("Şirketinizdeki beyanname, dilekçe ve ordino işlemleri");
        m.createNotificationChannel(ev);
    }

    private PendingIntent openApp() {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification;
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
        return PendingIntent.getActivity(this, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Clears client, then reader under the monitor, so an event the old reader thread is
     * delivering fails the thread check in onEvent; stopping the old client then disconnects its
     * connection so its runLoop ends.
     */
    private void stopClient() {
        NtfyClient old = client;
        client = null;
        synchronized (this) { reader = null; }
        if (old != null) old.stop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // startForeground comes before any other step because a service launched with
            // startForegroundService must call it, even when it is about to stop.
            createChannels();
            Notification fg = builder(CH_BG)
                    .setContentTitle("Gümrük Takip")
                    .setContentText("İşlem bildirimleri açık")
                    .setOngoing(true)
                    .setContentIntent(openApp())
                    .build();
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(1, fg,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(1, fg);
            }

            SharedPreferences p = getSharedPreferences(PREFS, 0);
            final String topic = p.getString("topic", "");
            // The preferences may have changed since the start request, so they are checked again
            // here.
            if (!p.getBoolean("enabled", false) || topic.isEmpty()) {
                stopClient();
                stopSelf();
                return START_NOT_STICKY;
            }
            // A repeated start for the same topic with a live client keeps that client and its
            // connection as they are.
            if (client != null && client.isRunning()
                    && topic.equals(activeTopic)) {
                return START_STICKY;
            }
            stopClient();
            activeTopic = topic;
            // Kayıtlı konum yoksa ya da 6 saatten eskiyse şimdiden başla.
            long since = p.getLong("since_" + topic, 0L);
            long now = System.currentTimeMillis() / 1000L;
            // Example: a stored since of 1000 with now at 30000 gives 1000 < 8400, so reading
            // starts at now; a value of 0 (none stored) also starts at now.
            if (since <= 0L || since < now - 21600L) since = now;

            // The thread captures ntfy rather than the field, so it keeps running the client it
            // was created for even after client is replaced.
            final NtfyClient ntfy = client =
                    new NtfyClient(topic, since, this);
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    ntfy.runLoop();
                }
            }, "gt-bildirim");
            // Daemon thread; it is stopped through NtfyClient.stop, not joined.
            t.setDaemon(true);
            // Set before start() so the new thread's first event passes the reader check.
            reader = t;
            t.start();
            return START_STICKY;
        } catch (Exception e) {
            // Başlatma hatası uygulamayı çökertmesin.
            stopSelf();
            // START_NOT_STICKY keeps the system from restarting a service whose start failed.
            return START_NOT_STICKY;
        }
    }

    // --- ayrıştırılmış olay (NtfyClient arka plan iş parçacığından gelir) ---
    @Override
    public synchronized void onEvent(String msgId, long msgTimeSec, String title, String text) {
        // Only the current reader thread may post; events from a replaced client are dropped here.
        if (Thread.currentThread() != reader) return;
        try {
            SharedPreferences p = getSharedPreferences(PREFS, 0);
            // The resume time is saved before any filtering, so skipped or hidden events still
            // move the restart position forward; a message with no time stores 0, which the next
            // start treats as no stored time.
            p.edit().putLong("since_" + activeTopic, msgTimeSec).apply();

            String key = p.getString("key", "");
            boolean encrypted = !key.isEmpty();
            String dev = p.getString("dev", "");

            String evText;
            String evTitle;
            if (encrypted) {
                // Şifreli içerik; çözülemeyen mesaj sessizce atlanır.
                JSONObject ev = Kripto.cozJson(text,
                        Base64.decode(key, Base64.DEFAULT),
                        "gumruk-takip|" + p.getString("co", ""));
                // A null result means the text could not be decrypted with this key and context,
                // so the event is dropped.
                if (ev == null) return;
                // Bu cihazın kendi gönderdiği olay bildirilmez.
                if (dev.equals(ev.optString("d"))) return;
                evText = ev.optString("ev");
                if (evText.isEmpty()) return;
                String evId = ev.optString("evId");
                // Remembers up to 100 evIds; adding the 101st drops the oldest. Events with an
                // empty evId are never treated as duplicates.
                if (!evId.isEmpty()) {
                    if (seenEvents.contains(evId)) return;
                    seenEvents.addLast(evId);
                    if (seenEvents.size() > 100) seenEvents.removeFirst();
                }
                evTitle = p.getString("title", "Gümrük Takip");
            } else {
                // Anahtar yok: düz "Ad: olay" mesajı; kendi adımızla
                // başlayanlar atlanır.
                String sender = p.getString("user", "");
                // Example: with user "Depo", a message "Depo: ordino" is skipped; with no user
                // set, nothing is skipped.
                if (!sender.isEmpty() && text.startsWith(sender + ":")) return;
                evText = text;
                evTitle = title;
            }

            // Returns after the resume time and evId are already recorded, so events that arrive
            // while the screen is open are not shown later.
            if (MainActivity.visible) return;   // ekran açıksa bildirim yok
            Notification n = builder(CH_EVENTS)
                    .setContentTitle(evTitle == null || evTitle.isEmpty()
                            ? "Gümrük Takip" : evTitle)
                    .setContentText(evText)
                    .setStyle(new Notification.BigTextStyle().bigText(evText))
                    .setAutoCancel(true)
                    .setWhen(msgTimeSec > 0 ? msgTimeSec * 1000L
                            : System.currentTimeMillis())
                    .setShowWhen(true)
                    .setContentIntent(openApp())
                    .build();
            NotificationManager m =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (m != null) m.notify(nextId++, n);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        // Disconnects the client so its reader thread leaves runLoop.
        stopClient();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
