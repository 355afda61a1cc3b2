/*
 * Robolectric tests that open ups_view on an AIR or a REG device through the screens helpers, wait
 * until the device view holds its first QAD reading, and then drive it with chart taps, dialog
 * answers and direct datashow calls on the device type. Private view fields are read back with
 * screens.field, and sent requests are checked with screens.got and screens.count_requests. The
 * linker and the dialog shadow are reset before each test and the activity is taken down after it,
 * so no test sees requests or dialogs left by another.
 */
package com.drarovio.device;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.drarovio.device.air.Air;
import com.drarovio.device.regulated.Regulated;
import com.drarovio.screens;
import com.drarovio.shadow_linker;
import com.drarovio.ups.R;
import com.drarovio.ups.device_type;
import com.drarovio.ups.ups_view;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

/** The AIR and REG device screens against the stand-ins air000000001 and reg000000001. */
@RunWith(RobolectricTestRunner.class)
public class air_reg_Test {
    /**
     * Controller of the activity that open launched; it is kept in a field so tearDown can end it,
     * and it stays null if a test fails before launching.
     */
    private ActivityController<ups_view> screen;

    @Before
    public void setUp() {
        shadow_linker.reset();
        // The confirm helper and the assertNull checks on the latest dialog rely on this shadow
        // starting each test with no dialog recorded.
        ShadowAlertDialog.reset();
    }

    @After
    public void tearDown() {
        // Pause, stop and destroy take the activity through its lifecycle in order; the null check
        // covers a test that never reached launch.
        if (screen != null) screen.pause().stop().destroy();
    }

    /** Opens the device screen as ups_list does and waits until the view holds the QAD reading. */
    private ups_view open(String id, int view, String field, Object value) throws Exception {
        screens.put(0, id + "@vendor.example", null);
        screen = screens.launch(ups_view.class, 0);
        ups_view v = screen.get();
        // The wait compares with equals, so value must match the field's own type: the String
        // "26.5" for wendu, but the Integer 1 for qad_data_enable; a wrong type would never match
        // and the assertion fails once the 30000 limit passes.
        assertTrue(screens.until(30000, () -> value.equals(screens.field(v.findViewById(view), field))));
        return v;
    }

    /** A tap on the AIR chart at chart coordinates (1080x1626), mapped to the view as drawn. */
    private static void tap(Air air, int x, int y) {
        long t = SystemClock.uptimeMillis();
        // Maps chart coordinates to view coordinates by scaling and then offsetting: with scale
        // 0.5 and scale_startx 10, chart x 120 becomes view x 10 + 120 × 0.5 = 70.
        float vx = air.scale_startx + x * air.scale;
        float vy = air.scale_starty + y * air.scale;
        // A down and an up at the same point, 50 ms apart, make a single tap; both events go
        // straight to the Air view rather than through the window.
        air.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, vx, vy, 0));
        air.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, vx, vy, 0));
    }

    /** Answers the latest confirm dialog with OK and gives its title. */
    private static String confirm() {
        // The latest dialog is null when none has been shown since the last reset, and
        // assertNotNull turns that into a test failure.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        String title = String.valueOf(org.robolectric.Shadows.shadowOf(d).getTitle());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clearing the shadow after each answer means the next confirm or assertNull only sees
        // dialogs opened after this one.
        ShadowAlertDialog.reset();
        return title;
    }

    @Test
    public void air_shows_qad_and_sends_its_commands() throws Exception {
        ups_view v = open("air000000001", R.id.airview, "wendu", "26.5");
        Air air = v.findViewById(R.id.airview);
        assertEquals(View.VISIBLE, air.getVisibility());
        // These are the values from the first QAD answer; the edits below start from them.
        assertEquals("24.0", screens.field(air, "wendu_config"));
        assertEquals("50.0", screens.field(air, "shidu_config"));
        assertEquals("58.0", screens.field(air, "shidu"));
        assertEquals("100", screens.field(air, "status"));
        // The screen draws the chart once, which fixes the touch scale.
        air.draw(new Canvas(Bitmap.createBitmap(air.getWidth(), air.getHeight(), Bitmap.Config.ARGB_8888)));

        tap(air, 120, 115);                 // temperature +
        tap(air, 120, 115);
        // Each + tap adds 1.0 to the set point, so two taps from wendu_config 24.0 give 24.0 →
        // 25.0 → 26.0.
        assertEquals("26.0", screens.field(air, "air_adjust_tmp"));
        tap(air, 540, 700);                 // outside the keys: ends the edit
        // The temperature title carries the value followed by a space, while the humidity title
        // below carries "%RH" after it.
        assertTrue(confirm().contains("26.0 "));
        assertTrue(screens.until(30000, () -> screens.got("{ups_command:AIR_TMP;value:26.0;}")));

        tap(air, 480, 1335);                // humidity -
        // One − tap lowers shidu_config from 50.0 to 49.0.
        assertEquals("49.0", screens.field(air, "air_adjust_humi"));
        tap(air, 540, 700);
        assertTrue(confirm().contains("49.0 %RH"));
        assertTrue(screens.until(30000, () -> screens.got("{ups_command:AIR_HUMI;value:49.0;}")));

        tap(air, 630, 1500);                // power key of a running unit: off
        assertTrue(confirm().contains("Power off"));
        assertTrue(screens.until(30000, () -> screens.got("{ups_command:AIR_SW;value:0;}")));

        // Pressing air_return finishes the activity; the wait checks isFinishing rather than
        // destruction.
        v.findViewById(R.id.air_return).performClick();
        assertTrue(screens.until(30000, v::isFinishing));
    }

    @Test
    public void air_readings_and_key_locks_follow_the_qad_rules() throws Exception {
        ups_view v = open("air000000001", R.id.airview, "wendu", "26.5");
        Air air = v.findViewById(R.id.airview);
        // The type object returned here is the one the open screen uses, so answers passed to its
        // datashow reach the Air view directly on the test thread.
        device_type air_type = device_type.get_type_from_type("AIR");
        air.draw(new Canvas(Bitmap.createBitmap(air.getWidth(), air.getHeight(), Bitmap.Config.ARGB_8888)));

        // Not readings: no ups_answer, a NAK, too few fields. The view keeps what it had.
        air_type.datashow(70, "{error;}");
        air_type.datashow(70, "{ups_answer:(NAK;}");
        air_type.datashow(70, "{ups_answer:(25.0,55.0,27.0;}");
        // wendu still reads "26.5", so none of the three malformed answers above changed the view.
        assertEquals("26.5", screens.field(air, "wendu"));

        // Fault flag with fault number 258: adjust keys and power-on are refused.
        air_type.datashow(70, "{ups_answer:(23.0,45.0,27.0,60.0,010,0,258;}");
        assertEquals("010", screens.field(air, "status"));
        // The seventh field is parsed into the int fault_sn, which is why the test compares it
        // with 258 and not with "258".
        assertEquals(258, screens.field(air, "fault_sn"));
        tap(air, 120, 115);
        tap(air, 450, 1500);
        // air_adjust_tmp stays null and no dialog appears, so neither tap was acted on.
        assertNull(screens.field(air, "air_adjust_tmp"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A status shorter than three flags keeps the old one; the readings are taken.
        air_type.datashow(70, "{ups_answer:(23.0,45.0,27.5,60.0,1;}");
        assertEquals("27.5", screens.field(air, "wendu"));
        assertEquals("010", screens.field(air, "status"));
        // '-' is no fault number; link lost (flag 2) ignores every key, power-off too.
        air_type.datashow(70, "{ups_answer:(23.0,45.0,27.0,60.0,101,0,-;}");
        // A fault field of "-" sets fault_sn to −1.
        assertEquals(-1, screens.field(air, "fault_sn"));
        tap(air, 630, 1500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void reg_shows_rtd_and_qad() throws Exception {
        // The REG screen counts as ready once qad_data_enable holds the Integer 1.
        ups_view v = open("reg000000001", R.id.regulatedview, "qad_data_enable", 1);
        View reg = v.findViewById(R.id.regulatedview);
        assertEquals(View.VISIBLE, reg.getVisibility());
        assertEquals("SVC-10K", screens.field(reg, "model"));
        assertEquals(10, screens.field(reg, "power"));
        assertEquals(3, screens.field(reg, "input_phase"));
        assertEquals(3, screens.field(reg, "output_phase"));
        // The three phases are joined in R, S, T order so that a single comparison covers each
        // group of readings.
        assertEquals("221.5 222.0 219.8", screens.field(reg, "input_R") + " " + screens.field(reg, "input_S") + " " + screens.field(reg, "input_T"));
        assertEquals("220.1 220.0 219.9", screens.field(reg, "output_R") + " " + screens.field(reg, "output_S") + " " + screens.field(reg, "output_T"));
        assertEquals("12.5 11.8 13.1", screens.field(reg, "load_R") + " " + screens.field(reg, "load_S") + " " + screens.field(reg, "load_T"));
        assertEquals(1, screens.field(reg, "running"));
        assertEquals(0x021, screens.field(reg, "alert"));
    }

    @Test
    public void reg_keeps_its_values_on_answers_that_are_not_data() throws Exception {
        ups_view v = open("reg000000001", R.id.regulatedview, "qad_data_enable", 1);
        View reg = v.findViewById(R.id.regulatedview);
        device_type reg_type = device_type.get_type_from_type("REG");

        // RTD: not ready, no model, a NAK, no ups_answer (asked again).
        reg_type.datashow(0x3d, "{ups_answer:noReady;}");
        reg_type.datashow(0x3d, "{ups_answer:{\"rate\":[20,17]};}");
        reg_type.datashow(0x3d, "{ups_answer:(NAK;}");
        // The count is taken just before the {error;} answer, so the rise awaited below can only
        // come from that answer.
        int rtd = screens.count_requests("{ups_command:RTD;}");
        reg_type.datashow(0x3d, "{error;}");
        assertTrue(screens.until(10000, () -> screens.count_requests("{ups_command:RTD;}") > rtd));
        // The model, power and phase count from the first RTD answer are still in place after all
        // four answers.
        assertEquals("SVC-10K", screens.field(reg, "model"));
        assertEquals(10, screens.field(reg, "power"));
        assertEquals(3, screens.field(reg, "input_phase"));

        // QAD: not ready, no rs232_valid, a bad number, a NAK.
        reg_type.datashow(0x46, "{ups_answer:noReady;}");
        reg_type.datashow(0x46, "{ups_answer:{\"data\":[1,1,1,0,1,1,1,0,1,1,1,0]};}");
        reg_type.datashow(0x46, "{ups_answer:{\"rs232_valid\":1,\"data\":[\"x\",1,1,0,1,1,1,0,1,1,1,0]};}");
        reg_type.datashow(0x46, "{ups_answer:(NAK;}");
        // rs232_valid, the readings and the alert word all keep their earlier values after the
        // four QAD answers.
        assertEquals(1, screens.field(reg, "rs232_valid"));
        assertEquals("221.5", screens.field(reg, "input_R"));
        assertEquals(1, screens.field(reg, "running"));
        assertEquals(0x021, screens.field(reg, "alert"));
    }

    @Test
    public void air_sends_a_dot_decimal_in_a_comma_locale() throws Exception {
        Locale old = Locale.getDefault();
        // Under the German locale, locale-aware formatting writes a comma as the decimal mark, so
        // 25.0 would become 25,0; the command must still carry a dot.
        Locale.setDefault(Locale.GERMANY);
        try {
            ups_view v = open("air000000001", R.id.airview, "wendu", "26.5");
            Air air = v.findViewById(R.id.airview);
            air.draw(new Canvas(Bitmap.createBitmap(air.getWidth(), air.getHeight(), Bitmap.Config.ARGB_8888)));
            tap(air, 120, 115);             // temperature + from 24.0
            tap(air, 540, 700);
            // Only the OK press matters here, so the title that confirm returns is ignored.
            confirm();
            assertTrue(screens.until(30000, () -> screens.got("{ups_command:AIR_TMP;value:25.0;}")));
        } finally {
            // Restoring the default in finally keeps the old locale for other tests even if an
            // assertion above fails.
            Locale.setDefault(old);
        }
    }

    @Test
    public void views_made_in_code_draw_and_reg_ends_its_thread() throws Exception {
        ups_view v = open("reg000000001", R.id.regulatedview, "qad_data_enable", 1);
        // 540×813 is half of the 1080×1626 chart size the taps use.
        Canvas c = new Canvas(Bitmap.createBitmap(540, 813, Bitmap.Config.ARGB_8888));
        Air air = new Air(v);
        air.adjustTmpEnable(1);             // adjust shown before any value
        air.adjustHumiEnable(1);
        air.draw(c);
        new Regulated(v).draw(c);
        // The three-argument constructor is given a null attribute set and style 0.
        Regulated reg = new Regulated(v, null, 0);
        reg.draw(c);                        // waiting for data: the frame restores its canvas
        reg.draw(c);
        // A fresh Canvas has a save count of 1, so a count of 1 after two frames means every save
        // was matched by a restore.
        assertEquals(1, ((Canvas) screens.field(reg, "bitmapCanvas")).getSaveCount());

        View shown = v.findViewById(R.id.regulatedview);
        // The view from the layout owns the refresh thread; it is read before the view is removed.
        Thread refresh = (Thread) screens.field(shown, "thread");
        ((ViewGroup) shown.getParent()).removeView(shown);
        // join waits up to 5000 ms after the view is detached; isAlive false then shows the thread
        // ended without the activity being destroyed.
        refresh.join(5000);
        assertFalse(refresh.isAlive());
    }
}
