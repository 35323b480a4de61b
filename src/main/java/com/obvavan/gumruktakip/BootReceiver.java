/*
 * Passes the application context to NotifyService.apply on any received broadcast and swallows
 * every exception so the receiver cannot crash.
 */
package com.obvavan.gumruktakip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Cihaz yeniden başlayınca bildirimleri yeniden planla. */
public class BootReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    try { NotifyService.apply(context.getApplicationContext()); } catch (Exception ignored) {}
  }
}
