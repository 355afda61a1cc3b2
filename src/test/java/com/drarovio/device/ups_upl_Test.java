package com.drarovio.device;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.drarovio.device.upl.Upl;
import com.drarovio.device.ups.Chart;
import com.drarovio.device.ups.Ups;
import com.drarovio.screens;
import com.drarovio.shadow_linker;
import com.drarovio.ups.R;
import com.drarovio.ups.device_type;
import com.drarovio.ups.ups_view;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;
import java.util.TimerTask;

/** The UPS and UPL device screens, opened through ups_view against the stand-in devices. */
@RunWith(RobolectricTestRunner.class)
public class ups_upl_Test {

    @Before
    public void setUp() {
        shadow_linker.reset();
    }

    /** Opens ups_view for the device in list slot 0 and waits until the status poll set the menu. */
    private static ActivityController<ups_view> open(String id, String test_text) throws Exception {
        screens.put(0, id + "@vendor.example", null);
        ActivityController<ups_view> c = screens.launch(ups_view.class, 0);
        TextView test = (TextView) c.get().findViewById(R.id.test_text);
        assertTrue(screens.until(60000, () -> test.getText().toString().equals(test_text)
                && test.getCurrentTextColor() != android.graphics.Color.GRAY));
        return c;
    }

    /** Draws the view once and gives the texts that frame drew, each between '|'. */
    private static String drawn(View v) {
        return "|" + String.join("|", screens.drawn(v)) + "|";
    }

    private static void has(String drawn, String... parts) {
        for (String p : parts) assertTrue(p + " not in " + drawn, drawn.contains(p));
    }

    /** Under Locale.GERMANY, hands the UPL its QAD answer again and checks the frame it draws. */
    private static void has_in_comma_locale(ups_view a, String id, String... parts) {
        Locale l = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            ((device_type) screens.field(a, "device")).datashow(70, shadow_linker.answer(id, "ups_command:QAD"));
            has(drawn(a.findViewById(R.id.uplchart)), parts);
        } finally {
            Locale.setDefault(l);
        }
    }

    private static void click(ups_view a, int id) {
        assertTrue(a.findViewById(id).performClick());
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Power: the confirm dialog sends the command and the 30 s check is scheduled on timer_power. */
    /** Beeper (silenced) sends BZON; the test item (discharge running) confirms and sends CT. */
    private static void beep_on_and_cancel_discharge(ups_view a) throws Exception {
        click(a, R.id.beep_layout);
        assertTrue(screens.until(10000, () -> screens.got("{ups_command:BZON;}")));
        click(a, R.id.test_layout);
        confirm();
        assertTrue(screens.until(10000, () -> screens.got("{ups_command:CT;}")));
    }

    /** How many threads run code of the view class cls. */
    private static long runs(Class<?> cls) {
        return Thread.getAllStackTraces().values().stream().filter(st -> java.util.Arrays.stream(st)
                .anyMatch(e -> e.getClassName().startsWith(cls.getName() + "$"))).count();
    }

    private static void power_off(ups_view a) throws Exception {
        click(a, R.id.power_layout);
        confirm();
        assertTrue(screens.until(10000, () -> screens.got("{ups_command:SOFF;}")));
        TimerTask check = (TimerTask) screens.field(screens.field(a, "device"), "task_onoff");
        assertNotNull("30 s power check not scheduled", check);
        assertTrue(check.scheduledExecutionTime() > System.currentTimeMillis() + 20000);
    }

    @Test
    public void ups_ring_chart_and_menu() throws Exception {
        long charts = runs(Chart.class);
        ActivityController<ups_view> c = open("ups000000001", "Self test");
        ups_view a = c.get();
        View ring = a.findViewById(R.id.upschart);
        View chart = a.findViewById(R.id.chartview);
        assertEquals(View.VISIBLE, ring.getVisibility());
        assertEquals(View.GONE, chart.getVisibility());
        has(drawn(ring), "|220.1|", "| 50.0 (Hz)|", "|219.9|", "|50.0 (Hz)|", "|35%|", "|81.6|", "|100%|",
                "|Line mode|", "|28.5°C|");
        // A press on the image shows the rating panel, a second one hides it.
        assertFalse(drawn(ring).contains("|Ratings|"));
        click(a, R.id.upschart);
        has(drawn(ring), "|Ratings|", "|DX3000|");
        click(a, R.id.upschart);
        assertFalse(drawn(ring).contains("|Ratings|"));

        click(a, R.id.firm_update);
        assertEquals(View.GONE, ring.getVisibility());
        assertEquals(View.VISIBLE, chart.getVisibility());
        click(a, R.id.chartview);
        has(drawn(chart), "|Ratings|", "|DX3000|");

        click(a, R.id.test_layout);
        assertTrue(screens.until(10000, () -> screens.got("{ups_command:T;}")));
        power_off(a);
        c.pause().stop().destroy();

        // The chart choice is kept: the screen opens on the chart again, and the image switches back.
        c = screens.launch(ups_view.class, 0);
        ups_view b = c.get();
        assertTrue(screens.until(60000, () -> b.findViewById(R.id.chartview).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, b.findViewById(R.id.upschart).getVisibility());
        click(b, R.id.firm_update);
        assertEquals(View.VISIBLE, b.findViewById(R.id.upschart).getVisibility());
        assertEquals(View.GONE, b.findViewById(R.id.chartview).getVisibility());
        c.pause().stop().destroy();
        // The chart's redraw thread ends with its screen.
        assertTrue(screens.until(5000, () -> runs(Chart.class) == charts));
    }

    @Test
    public void views_built_in_code_draw() {
        android.content.Context x = org.robolectric.RuntimeEnvironment.getApplication();
        assertEquals("|Reading data…|", drawn(new Ups(x)));
        assertEquals("|Reading data…|", drawn(new Upl(x)));
    }

    @Test
    public void ups_deep_discharge_and_beep() throws Exception {
        // function 15 (bit 0x08), three phases, on battery, deep discharge running, beeper silenced
        ActivityController<ups_view> c = open("ups000000003", "Cancel discharge");
        ups_view a = c.get();
        has(drawn(a.findViewById(R.id.upschart)), "|Battery mode|", "|L3: |229.8|44%|", "|47 min|");
        beep_on_and_cancel_discharge(a);
        c.pause().stop().destroy();
    }

    @Test
    public void ups_bad_answers() throws Exception {
        ActivityController<ups_view> c = open("ups000000001", "Self test");
        ups_view a = c.get();
        device_type t = (device_type) screens.field(a, "device");
        View ring = a.findViewById(R.id.upschart);
        View chart = a.findViewById(R.id.chartview);
        String ok = "{ups_answer:(220.1 220.1 220.1 50.0 0 0 0 0 219.9 219.9 219.9 50.0 0 0 0 35 35 35 81.6 25 100 28.5 0000000000000011;}";

        // '-' marks missing readings: no capacity, 25.0 degrees, battery counted as 0 (no test).
        t.datashow(70, ok.replace("81.6 25 100 28.5", "- 25 - -"));
        has(drawn(ring), "|25.0°C|");
        assertFalse(drawn(ring).contains("Capacity"));
        assertEquals("0", screens.field(chart, "battery_capacity"));
        assertEquals(android.graphics.Color.GRAY, ((TextView) a.findViewById(R.id.test_text)).getCurrentTextColor());
        // Capacity above 100 shows as 100.
        t.datashow(70, ok.replace(" 100 28.5", " 120 28.5"));
        has(drawn(ring), "|100%|");
        // Too few fields, a short status word, no ups_answer, an empty one: the readings stay.
        t.datashow(70, "{ups_answer:(240.0 240.0 240.0 50.0;}");
        t.datashow(70, "{ups_answer:;}");
        t.datashow(70, ok.replace("220.1 220.1 220.1", "230.0 230.0 230.0").replace("0000000000000011", "0011"));
        t.datashow(70, "{error;}");
        has(drawn(ring), "|230.0|", "|Line mode|");
        assertFalse(drawn(ring).contains("|220.1|") || drawn(ring).contains("|240.0|"));

        // A rating answer that is not "(...", is missing or empty, or has too few fields is asked for again.
        int rtd = screens.count_requests("{ups_command:RTD;}");
        t.datashow(61, "{ups_answer:NAK;}");
        t.datashow(61, "{ups_answer:(DRAROVIO 01 DX3000;}");
        t.datashow(61, "{error;}");
        t.datashow(61, "{ups_answer:;}");
        assertTrue(screens.until(10000, () -> screens.count_requests("{ups_command:RTD;}") >= rtd + 4));
        c.pause().stop().destroy();
    }

    @Test
    public void upl_brace_view_and_menu() throws Exception {
        ActivityController<ups_view> c = open("upl000000001", "Self test");
        ups_view a = c.get();
        View upl = a.findViewById(R.id.uplchart);
        assertEquals(View.VISIBLE, upl.getVisibility());
        has(drawn(upl), "|Line mode|", "|220.1|", "| 50.0 (Hz)|", "|220.0|", "|35%|", "|28.5°C|",
                "| PACK#2 |", "| Full |", "| 54.5  Vdc|", "| 1.2  A|", "| 100.000 Ah|", "| 1 Day,01:00:00 |",
                "| 25.0 °C|", "| Offline |");
        // The rating panel shows on a press on the image and hides on the next.
        assertFalse(drawn(upl).contains("|Ratings|"));
        click(a, R.id.uplchart);
        has(drawn(upl), "|Ratings|", "|UL2000|");
        click(a, R.id.uplchart);
        assertFalse(drawn(upl).contains("|Ratings|"));
        // With a decimal comma, data read under it too, the voltages and temperature draw.
        has_in_comma_locale(a, "upl000000001", "|220,1|", "|28,5°C|");
        click(a, R.id.test_layout);
        assertTrue(screens.until(10000, () -> screens.got("{ups_command:T;}")));
        power_off(a);
        c.pause().stop().destroy();
    }

    @Test
    public void upl_json_deep_discharge_and_beep() throws Exception {
        // JSON answers; function 15, on battery, deep discharge running, beeper silenced
        ActivityController<ups_view> c = open("upl000000002", "Cancel discharge");
        ups_view a = c.get();
        has(drawn(a.findViewById(R.id.uplchart)), "|Battery mode|", "|230.2|", "|42%|", "|49.9 (Hz)|",
                "|31.2°C|", "| Discharging |", "| 69.0  Vdc|", "| 8.5  A|", "| 00:21:00 |", "| 00:35:00 |");
        has_in_comma_locale(a, "upl000000002", "|31,2°C|");
        beep_on_and_cancel_discharge(a);
        // A refusal of the cancel is not taken for one of a power-on: no SON is sent.
        int tag = -1;
        for (shadow_linker.received r : shadow_linker.requests()) if (r.text.equals("{ups_command:CT;}")) tag = r.tag;
        ((device_type) screens.field(a, "device")).datashow(tag, "{ups_answer:(NAK;}");
        ((device_type) screens.field(a, "device")).datashow(52, "{ups_answer:(NAK;}");
        assertTrue(screens.until(10000, () -> screens.got("{ups_command:SOFF;}")));
        assertEquals(0, screens.count_requests("{ups_command:SON;}"));
        c.pause().stop().destroy();
    }

    @Test
    public void upl_bad_answers() throws Exception {
        ActivityController<ups_view> c = open("upl000000001", "Self test");
        ups_view a = c.get();
        device_type t = (device_type) screens.field(a, "device");
        View upl = a.findViewById(R.id.uplchart);

        // Not ready or a serial error: the view shows "Reading data…" and the menu stays. An answer
        // without ups_answer is dropped.
        t.datashow(70, "{error;}");
        t.datashow(70, "{ups_answer:{upsReady:0;rs232Error:0;};}");
        assertEquals("|Reading data…|", drawn(upl));
        t.datashow(70, shadow_linker.answer("upl000000001", "ups_command:QAD").replace("rs232Error:0", "rs232Error:1"));
        assertEquals("|Reading data…|", drawn(upl));

        // An empty answer is dropped; a rating answer from a UPS that is not ready is asked for
        // again; a power command not answered "(ACK" is sent again (requests go out in order).
        int rtd = screens.count_requests("{ups_command:RTD;}");
        t.datashow(61, "{ups_answer:;}");
        t.datashow(61, shadow_linker.answer("upl000000001", "ups_command:RTD").replace("upsReady:1", "upsReady:0"));
        t.datashow(52, "{ups_answer:(NAK;}");
        assertTrue(screens.until(10000, () -> screens.got("{ups_command:SOFF;}")));
        assertEquals(rtd + 1, screens.count_requests("{ups_command:RTD;}"));
        c.pause().stop().destroy();
    }
}
