/*
 * Handles broadcasts that carry either a registration token or a push message. A token replaces
 * the stored device record in the "device_token" preferences, along with the server it came with.
 * A message has its fields read from the JSON payload and is passed to face.make_notification.
 */
package com.drarovio.message.openpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.drarovio.json;
import com.drarovio.ups.face;

public class openpush_receiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent in) {
        String token = in.getStringExtra("token");
        String data = in.getStringExtra("message");

        // When an intent carries both extras, the token branch runs and the message is ignored.
        if (token != null) {
            String server = in.getStringExtra("server");

            SharedPreferences prefs = context.getSharedPreferences("device_token", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Clearing first removes any keys left by an earlier registration, so only these three
            // values remain.
            editor.clear();
            editor.putString("device", "android_openpush");
            editor.putString("server", server);
            editor.putString("token", token);
            editor.commit();
        } else if (data != null) {
            String duid = json.get_field(data, "duid");
            String text = json.get_field(data, "alert");
            String text_zh = json.get_field(data, "alert_zh");
            String text_en = json.get_field(data, "alert_en");
            String times = json.get_field(data, "times");

            // Only duid and alert are required; times, alert_zh and alert_en may be null and are
            // passed on as they are.
            if (duid == null) return;
            if (text == null) return;

            face.make_notification(context, duid, text, times, text_zh, text_en);
        }
    }
}
