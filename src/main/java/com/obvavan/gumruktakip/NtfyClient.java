package com.obvavan.gumruktakip;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;

import org.json.JSONObject;

/**
 * ntfy.sh üzerindeki bir konuyu JSON akışı olarak dinleyen, kopunca yeniden
 * bağlanan istemci. Android bağımlılığı yoktur; gelen mesajları bir
 * Listener'a iletir.
 */
public class NtfyClient {

    public interface Listener {
        /** Bir mesaj geldi. */
        void onEvent(String msgId, long msgTimeSec, String title, String text);
    }

    private final String topic;
    private final Listener listener;
    /**
     * IDs of the last 50 messages. They stop a message that arrives again after a reconnect from
     * reaching the listener twice.
     */
    private final ArrayDeque<String> seen = new ArrayDeque<String>();
    /**
     * volatile because stop() runs on a different thread from runLoop and listenOnce.
     */
    private volatile boolean running = true;
    private volatile HttpURLConnection conn;
    private long sinceSec;

    public NtfyClient(String topic, long sinceSec, Listener listener) {
        this.topic = topic;
        this.sinceSec = sinceSec;
        this.listener = listener;
    }

    public boolean isRunning() { return running; }

    /** Durmasını ister; bekleyen okuma bağlantıyı kapatarak kesilir. */
    public void stop() {
        // Disconnecting unblocks a pending readLine in the reader thread, so the loop sees running
        // == false without waiting for the read timeout.
        running = false;
        HttpURLConnection c = conn;
        if (c != null) {
            try { c.disconnect(); } catch (Exception ignored) {}
        }
    }

    /** 3 sn ile başlayan, 60 sn ile sınırlı, her kopuşta iki katına çıkan
     *  beklemeli yeniden bağlanma döngüsü; stop() çağrılana kadar döner. */
    public void runLoop() {
        long wait = 3000L;
        while (running) {
            long t0 = System.currentTimeMillis();
            try { listenOnce(); } catch (Exception ignored) {}
            if (!running) break;
            // The wait doubles before the first sleep. Quick failures in a row give 6, 12, 24, 48,
            // 60, 60 s. A connection that stayed open longer than 60 s resets the wait to 3 s, so
            // the next sleep is 3 s.
            if (System.currentTimeMillis() - t0 > 60000L) {
                wait = 3000L;   // uzun süre açık kaldıysa sıfırla
            } else {
                wait = Math.min(wait * 2, 60000L);
            }
            // An interrupt ends the loop permanently but leaves running true.
            try { Thread.sleep(wait); } catch (InterruptedException e) { break; }
        }
    }

    /** Tek bir bağlantı açıp akış bitene ya da kesilene kadar satırları okur. */
    void listenOnce() throws IOException {
        // sinceSec advances with each message, so a reconnect resumes from the newest time
        // received.
        URL url = new URL("https://ntfy.sh/" + topic + "/json?since=" + sinceSec);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        conn = c;
        c.setConnectTimeout(20000);
        // If the stream stays silent for 180 s, the read throws and runLoop reconnects.
        c.setReadTimeout(180000);
        c.setRequestProperty("Accept", "application/x-ndjson");
        try {
            if (c.getResponseCode() != 200) {
                throw new IOException("HTTP " + c.getResponseCode());
            }
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(c.getInputStream(), "UTF-8"));
            String line;
            while (running && (line = in.readLine()) != null) {
                handleLine(line);
            }
        } finally {
            try { c.disconnect(); } catch (Exception ignored) {}
            conn = null;
        }
    }

    /** Tek bir ntfy satırını (JSON nesnesi) ayrıştırır; yeni bir "message"
     *  olayıysa Listener'a iletir. Bozuk satırlar sessizce atlanır. */
    void handleLine(String line) {
        if (line == null || line.trim().isEmpty()) return;
        try {
            JSONObject f = new JSONObject(line);
            if (!"message".equals(f.optString("event"))) return;
            String msgId = f.optString("id");
            if (msgId.isEmpty() || seen.contains(msgId)) return;
            seen.addLast(msgId);
            if (seen.size() > 50) seen.removeFirst();

            long t = f.optLong("time", 0L);
            // sinceSec only moves forward. Messages with an older or missing time leave it
            // unchanged.
            if (t > sinceSec) sinceSec = t;
            String body = f.optString("message");
            if (body.isEmpty()) return;
            listener.onEvent(msgId, t, f.optString("title"), body);
        } catch (Exception ignored) {
        }
    }
}
