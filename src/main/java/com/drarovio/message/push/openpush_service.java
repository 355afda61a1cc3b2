package com.drarovio.message.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the registration of a package on to the push app. The push app answers with a broadcast
 * of the reply action, carrying token and server, which openpush_receiver takes.
 */
public class openpush_service extends Service {

    public static final String openpush_packname = "com.drarira.push";
    public static final String action_register = "com.drarira.push.REGISTER";
    public static final String action_reply = "com.drarira.push.RECEIVE";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Intent register = new Intent(action_register);
            register.setPackage(openpush_packname);
            register.putExtra("packname", intent.getStringExtra("packname"));
            register.putExtra("reply", action_reply);
            sendBroadcast(register);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
