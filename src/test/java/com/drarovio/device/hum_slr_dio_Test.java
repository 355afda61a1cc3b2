package com.drarovio.device;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.drarovio.device.dio.Dio;
import com.drarovio.device.humi.Humi;
import com.drarovio.device.slr.Slr;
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
import org.robolectric.annotation.GraphicsMode;

/** HUM, SLR and DIO device screens against the stand-in devices hum/slr/dio000000001. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY) // keeps the text each view draws on its canvas
public class hum_slr_dio_Test {

    private ActivityController<ups_view> c;

    @Before
    public void setUp() {
        shadow_linker.reset();
    }

    @After
    public void tearDown() {
        if (c != null) c.pause().stop().destroy();
    }

    /** Opens ups_view for the stand-in device id and waits until its view has taken a QAD answer. */
    private View open(String id, int view_id, String ready_field) throws Exception {
        screens.put(0, id + "@vendor.example", null);
        c = screens.launch(ups_view.class, 0);
        View v = c.get().findViewById(view_id);
        assertTrue(screens.until(20000, () -> (int) screens.field(v, ready_field) == 1));
        assertEquals(View.VISIBLE, v.getVisibility());
        return v;
    }

    /** The texts one frame of the view draws on its own bitmap (private field cxt), joined by '|'. */
    private static String drawn(View v) {
        return String.join("|", screens.drawn(v));
    }

    /** How many requests hold part anywhere in their text. */
    private static int count(String part) {
        int n = 0;
        for (shadow_linker.received r : shadow_linker.requests()) if (r.text.contains(part)) n++;
        return n;
    }

    /** Hands an answer to the screen's device type as ups_view does, on the main thread. */
    private static void answer(String type, int tag, String text) {
        device_type.get_type_from_type(type).datashow(tag, text);
    }

    private static void rtd_asked_again(String type, String text) throws Exception {
        int before = count("{ups_command:RTD;}");
        answer(type, 61, text);
        assertTrue(text, screens.until(5000, () -> count("{ups_command:RTD;}") > before));
    }

    private String text(int id) {
        return ((TextView) c.get().findViewById(id)).getText().toString();
    }

    // ---- HUM ----

    @Test
    public void hum_cards_show_sensors_and_limit_marks() throws Exception {
        View v = open("hum000000001", R.id.humiview, "qad_readed");
        // Limits 30/10: 31.24 is high, 8.46 low, 22 neither; the unnamed sensor takes its default name.
        assertEquals("Rack A|Temperature:|31.2°C|Temperature too high|Humidity:|45.5%RH"
                + "|Sensor 2|Temperature:|8.5°C|Temperature too low|Humidity:|50.0%RH"
                + "|Door|Temperature:|22.0°C|Humidity:|40.3%RH", drawn(v));
    }

    @Test
    public void hum_answer_faults() throws Exception {
        View v = open("hum000000001", R.id.humiview, "qad_readed");
        String good = drawn(v);
        // RTD without ups_answer, "noReady" or num 0: asked again until a configuration parses.
        rtd_asked_again("HUM", "{ups_command:RTD;}");
        rtd_asked_again("HUM", "{ups_answer:noReady;}");
        rtd_asked_again("HUM", "{ups_answer:{\"num\":0,\"high\":30,\"low\":10,\"name\":[]};}");
        assertTrue(screens.until(5000, () -> (int) screens.field(v, "humiNum") == 3));
        // QAD "noReady" changes nothing.
        answer("HUM", 70, "{ups_answer:noReady;}");
        assertEquals(good, drawn(v));
        // Humidity 0 is a lost sensor; a bad number stops the reading there, later sensors keep theirs.
        answer("HUM", 70, "{ups_answer:{\"num\":3,\"data\":[25,0,\"x\",1,5,5]};}");
        assertEquals("Rack A|Temperature:|Sensor lost|Humidity:"
                + "|Sensor 2|Temperature:|8.5°C|Temperature too low|Humidity:|50.0%RH"
                + "|Door|Temperature:|22.0°C|Humidity:|40.3%RH", drawn(v));
    }

    // ---- SLR ----

    @Test
    public void slr_values_and_switches() throws Exception {
        View v = open("slr000000001", R.id.slrview, "qad_readed");
        assertEquals("Solar|LOAD|Input|Output|85%|SOLAR|626|W|BATTERY|51.2|V|DCPOWER|30|W|ACPOWER|1500.0|W"
                + "|120.5V/5.2A/3400Wh|2.5A|Volts:229.8V|Freq.:50.0Hz|230.1V/45%|Freq.:50.0Hz"
                + "|temperature:35.5°C|Charge|DC/DC|Inverter|AVR", drawn(v));
        // PV, DC and inverter are on, AC charging off: each button offers the other state.
        assertTrue(screens.until(5000, () -> c.get().findViewById(R.id.beep_layout).hasOnClickListeners()));
        assertEquals("Switch off|Switch on|Switch off|Switch off", text(R.id.beep_text) + "|"
                + text(R.id.test_text) + "|" + text(R.id.dc_text) + "|" + text(R.id.power_text));
        int[] layouts = {R.id.beep_layout, R.id.test_layout, R.id.dc_layout, R.id.power_layout};
        for (int id : layouts) c.get().findViewById(id).performClick();
        String[] sent = {"{ups_command:PVOFF;value:0;}", "{ups_command:ACON;value:1;}",
                "{ups_command:DCOFF;value:0;}", "{ups_command:IVOFF;value:0;}"};
        for (String s : sent) assertTrue(s, screens.until(5000, () -> screens.got(s)));
        // Pressed buttons wait greyed, without a listener, for the device to answer.
        for (int id : layouts) assertFalse(c.get().findViewById(id).hasOnClickListeners());
        assertEquals(Color.GRAY, ((TextView) c.get().findViewById(R.id.beep_text)).getCurrentTextColor());
        // The device answers the new states: the buttons come back at once with the other label.
        answer("SLR", 70, shadow_linker.answer("slr000000001", "ups_command:QAD")
                .replace("\"00010\"", "\"00100\"").replace("\"30\",\"1\"", "\"30\",\"0\"")
                .replace("\"3400\",\"1\"", "\"3400\",\"0\""));
        for (int id : layouts) assertTrue(c.get().findViewById(id).hasOnClickListeners());
        assertEquals("Switch on|Switch off|Switch on|Switch on", text(R.id.beep_text) + "|"
                + text(R.id.test_text) + "|" + text(R.id.dc_text) + "|" + text(R.id.power_text));
        // The next poll reports PV on again; pressed while the device keeps it on, the button
        // comes back after its 6 s wait.
        assertTrue(screens.until(10000, () -> text(R.id.beep_text).equals("Switch off")));
        c.get().findViewById(R.id.beep_layout).performClick();
        assertFalse(c.get().findViewById(R.id.beep_layout).hasOnClickListeners());
        assertTrue(screens.until(15000, () -> c.get().findViewById(R.id.beep_layout).hasOnClickListeners()));
        assertEquals(2, count("{ups_command:PVOFF;value:0;}"));
    }

    @Test
    public void slr_answer_faults() throws Exception {
        View v = open("slr000000001", R.id.slrview, "qad_readed");
        View pv = c.get().findViewById(R.id.beep_layout);
        assertTrue(screens.until(5000, () -> pv.getVisibility() == View.VISIBLE));
        // RTD without ups_answer, "noReady", "rs232Error" or a model part with fewer than four fields.
        rtd_asked_again("SLR", "{ups_command:RTD;}");
        rtd_asked_again("SLR", "{ups_answer:noReady;}");
        rtd_asked_again("SLR", "{ups_answer:rs232Error;}");
        rtd_asked_again("SLR", "{ups_answer:{\"rds\":\"DRAROVIO  SOLAR-WORKS 2405 SLR-3K,V2.10\",\"rts\":[]};}");
        assertTrue(screens.until(5000, () -> (int) screens.field(v, "config_readed") == 1));
        // QAD "rs232Error": no response text and no buttons; "noReady": reading text.
        answer("SLR", 70, "{ups_answer:rs232Error;}");
        assertEquals("No response from the device", drawn(v));
        assertEquals(View.GONE, pv.getVisibility());
        answer("SLR", 70, "{ups_answer:noReady;}");
        assertEquals("Reading data…", drawn(v));
        assertEquals(View.GONE, pv.getVisibility());
        // The next good answer brings the values and the buttons back.
        answer("SLR", 70, shadow_linker.answer("slr000000001", "ups_command:QAD"));
        assertTrue(drawn(v).contains("Volts:229.8V"));
        assertEquals(View.VISIBLE, pv.getVisibility());
    }

    @Test
    public void slr_rating_frames_set_bits_afresh_and_may_lack_pv_and_dc() throws Exception {
        View v = open("slr000000001", R.id.slrview, "qad_readed");
        String rtd = shadow_linker.answer("slr000000001", "ups_command:RTD");
        answer("SLR", 61, rtd.replace("\"0110\"", "\"0001\""));
        assertEquals(0x21, screens.field(v, "RateFunc")); // bit 0, and bit 5 for the rated DC output
        answer("SLR", 61, rtd.replace("\"50.0\",\"12\",\"48\",\"100\",\"150\"", "\"50.0\",\"\",\"48\",\"100\",\"\""));
        String t = drawn(v);
        assertFalse(t, t.contains("Solar") || t.contains("LOAD"));
    }

    // ---- DIO ----

    @Test
    public void dio_cards_show_inputs() throws Exception {
        View v = open("dio000000001", R.id.dioview, "qad_readed");
        // Input 1 (door, named) is open; input 2 (smoke, unnamed: slot title and type name) is normal.
        assertEquals("Door|Back door : |Open|Input 2 Smoke : |Normal", drawn(v));
    }

    @Test
    public void dio_answer_faults() throws Exception {
        View v = open("dio000000001", R.id.dioview, "qad_readed");
        // RTD without ups_answer or "noReady": asked again until a configuration parses.
        rtd_asked_again("DIO", "{ups_command:RTD;}");
        rtd_asked_again("DIO", "{ups_answer:noReady;}");
        assertTrue(screens.until(5000, () -> (int) screens.field(v, "config_readed") == 1));
        // QAD "noReady" shows the reading text until the next good answer.
        answer("DIO", 70, "{ups_answer:noReady;}");
        assertEquals("Reading data…", drawn(v));
        answer("DIO", 70, "{ups_answer:{\"num\":2,\"value\":[0,1]};}");
        assertEquals("Door|Back door : |Closed|Input 2 Smoke : |Alarm", drawn(v));
    }

    @Test
    public void views_made_in_code_draw() throws Exception {
        View v = open("dio000000001", R.id.dioview, "qad_readed");
        Canvas canvas = new Canvas(Bitmap.createBitmap(540, 813, Bitmap.Config.ARGB_8888));
        for (View made : new View[] {new Dio(v.getContext()), new Dio(v.getContext(), null, 0),
                new Humi(v.getContext()), new Slr(v.getContext())}) made.draw(canvas);
    }
}
