/*
 * Forwards each received intent unchanged to the geofence job service, which processes it as
 * queued background work.
 */
package com.renretor.cirrus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    GeofenceTransitionsJobIntentService.enqueueWork(context, intent);
  }
}
