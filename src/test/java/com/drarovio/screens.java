package com.drarovio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import com.drarovio.ups.ups_list;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: a stored device, a screen opened as ups_list opens it, waiting on the main looper,
 * the requests the stand-in answered, popups, private fields and the texts a view draws.
 */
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

    /** How many requests to the stand-in were exactly text. */
    public static int count_requests(String text) {
        int n = 0;
        for (shadow_linker.received r : shadow_linker.requests()) if (r.text.equals(text)) n++;
        return n;
    }

    /** Opens a screen for list slot n with the extra that ups_list passes, focused. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> cls, int n) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
        i.putExtra("ups_n", String.valueOf(n));
        ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
        c.windowFocusChanged(true);
        return c;
    }

    /** Opens the device list, focused. */
    public static ActivityController<ups_list> open_list() {
        return Robolectric.buildActivity(ups_list.class).setup().windowFocusChanged(true);
    }

    /** The content of the latest popup window while it shows, else null. */
    public static View popup() {
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return w == null || !w.isShowing() ? null : w.getContentView();
    }

    /** A private field of o, read by reflection. */
    public static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The texts the view draws in one frame on its own bitmap (private field cxt), in order. The
     * views draw that bitmap whole before scaling it to the canvas, so the canvas size changes nothing.
     */
    public static List<String> drawn(View v) {
        ShadowLegacyCanvas sc = Shadow.extract(field(v, "cxt"));
        sc.resetCanvasHistory();
        v.draw(new Canvas(Bitmap.createBitmap(540, 725, Bitmap.Config.ARGB_8888)));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < sc.getTextHistoryCount(); i++) out.add(sc.getDrawnTextEvent(i).text);
        return out;
    }
}
