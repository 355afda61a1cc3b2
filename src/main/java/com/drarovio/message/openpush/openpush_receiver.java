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

        if (token != null) {
            String server = in.getStringExtra("server");

            SharedPreferences tp = context.getSharedPreferences("device_token", Context.MODE_PRIVATE);
            SharedPreferences.Editor tp_edit = tp.edit();
            tp_edit.clear();
            tp_edit.putString("device", "android_openpush");
            tp_edit.putString("server", server);
            tp_edit.putString("token", token);
            tp_edit.commit();
        } else if (data != null) {
            String duid = json.get_field(data, "duid");
            String text = json.get_field(data, "alert");
            String text_zh = json.get_field(data, "alert_zh");
            String text_en = json.get_field(data, "alert_en");
            String times = json.get_field(data, "times");

            if (duid == null) return;
            if (text == null) return;

            face.make_notification(context, duid, text, times, text_zh, text_en);
        }
    }
}
