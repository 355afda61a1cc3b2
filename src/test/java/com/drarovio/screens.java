package com.drarovio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Test helpers: a stored device, a screen opened as ups_list opens it, and waiting on the main looper. */
public class screens {

    /** Stores a device in list slot n, as ups_list saves it. */
    public static void put(int n, String id, String pass) {
        Context c = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor e = c.getSharedPreferences("ups_list_ayi9", 0).edit();
        e.putString("ups_id_" + n, id);
        if (pass != null) e.putString("ups_pass_" + n, pass);
        e.commit();
    }

    /** Runs the main looper until ok holds or ms pass; gives ok's last value. */
    public static boolean until(long ms, BooleanSupplier ok) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ok.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ok.getAsBoolean();
    }

    /** True once the stand-in answered a request whose text holds part. */
    public static boolean got(String part) {
        for (shadow_linker.received r : shadow_linker.requests())
            if (r.text.contains(part) && r.answer != null) return true;
        return false;
    }

    /** Opens a screen for list slot n with the extra that ups_list passes, focused. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> cls, int n) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
        i.putExtra("ups_n", String.valueOf(n));
        ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
        c.windowFocusChanged(true);
        return c;
    }
}
