/*
 * Robolectric tests that open ups_view on PV, ECO and CAB devices and check what each device view
 * draws, which private fields it fills, and which requests it sends, in what order. The open
 * helper closes any earlier activity and clears the linker, so a test can open two devices in turn
 * and still count only requests from the second. Several tests feed answers straight into
 * device_type.datashow to check that short, NAK or missing answers are dropped, or that they make
 * RTD be asked again. Others check that redraw and refresh threads end when the activity is
 * destroyed or a view is detached.
 */
package com.drarovio.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** PV, ECO and CAB device screens through ups_view against the stand-in devices. */
@RunWith(RobolectricTestRunner.class)
public class pv_eco_cab_Test {
    /**
     * Controller of the activity opened last; open replaces it and tearDown ends it.
     */
    private ActivityController<ups_view> c;
    /**
     * The activity held by c; click and the tests look up views in it.
     */
    private ups_view a;

    @Before
    public void setUp() {
        shadow_linker.reset();
    }

    @After
    public void tearDown() {
        if (c != null) c.pause().stop().destroy();
    }

    /** Stores the stand-in device in slot 0 and opens ups_view on it, as ups_list does. */
    private void open(String id) {
        // Ending the earlier activity first leaves only one ups_view running when a test opens a
        // second device.
        if (c != null) c.pause().stop().destroy();
        // Clearing after the old activity is gone lets the request counts start from the new
        // device; the assertEquals(1, …) on RTD after the second open in
        // cab_drops_nak_and_short_answers depends on this.
        shadow_linker.clear();
        screens.put(0, id + "@vendor.example", null);
        c = screens.launch(ups_view.class, 0);
        a = c.get();
    }

    /** The ups_command requests sent so far, in order. */
    private static List<String> commands() {
        List<String> out = new ArrayList<>();
        // Keeps only texts that start with "{ups_command:", so set_pv and other requests are left
        // out; the order is that of shadow_linker.requests().
        for (shadow_linker.received r : shadow_linker.requests())
            if (r.text.startsWith("{ups_command:")) out.add(r.text);
        return out;
    }

    private void click(int id) {
        View v = a.findViewById(id);
        // performClick would also fire on a hidden view, so the visibility check makes a menu
        // entry that should show but does not fail the test.
        assertEquals(View.VISIBLE, v.getVisibility());
        v.performClick();
    }

    @Test
    public void pv_shows_values_and_sends_beep_power_and_settings() throws Exception {
        open("pv0000000001");
        View pv = a.findViewById(R.id.pvview);
        View beep = a.findViewById(R.id.beep_layout);
        // Both conditions must hold at once: pvwh equals the String "12.5", and the beep layout
        // has a listener, so the screen has taken a status answer and can be pressed.
        assertTrue(screens.until(15000, () -> "12.5".equals(screens.field(pv, "pvwh")) && beep.hasOnClickListeners()));
        assertEquals(View.VISIBLE, pv.getVisibility());
        // containsAll ignores order and any extra texts drawn in the same frame.
        assertTrue(screens.drawn(pv).containsAll(Arrays.asList("310.5 V", "8.2 A", // PV
                "230.1 V", "49.9 Hz", // grid
                "229.8 V", "50.0 Hz", "42 %", // load
                "52.4 V", "87 %", // battery
                "12.5"))); // kWh
        pv.performClick(); // a press on the image shows the rating panel
        assertTrue(screens.drawn(pv).contains(a.getString(R.string.ups_rating_title)));

        click(R.id.beep_layout);
        assertTrue(screens.until(10000, () -> screens.got("{ups_command:BZOFF;}")));

        click(R.id.power_layout);
        // The power press only opens a confirm dialog; SOFF is awaited after its positive button
        // is pressed.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(screens.until(10000, () -> screens.got("{ups_command:SOFF;}")));
        // The 30 s check of the power command is scheduled on timer_power.
        assertNotNull(screens.field(device_type.get_type_from_type("PV"), "task_onoff"));

        // On this device the test entry is labelled with the settings caption, and pressing it
        // opens a popup instead of sending a test.
        assertEquals(a.getString(R.string.config_caption), ((TextView) a.findViewById(R.id.test_text)).getText().toString());
        click(R.id.test_layout);
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View p = w.getContentView();
        // The popup opens filled from the device: priority pv_batt, bh 56.0, bl 44.0.
        assertEquals(R.id.pv_batt, ((RadioGroup) p.findViewById(R.id.pv_priority_radio)).getCheckedRadioButtonId());
        assertEquals("56.0", ((EditText) p.findViewById(R.id.pv_bh)).getText().toString());
        assertEquals("44.0", ((EditText) p.findViewById(R.id.pv_bl)).getText().toString());
        // Choosing pv_online and typing 57.5 into bh yields the set_pv request with priority 0, bh
        // 57.5 and the unchanged bl 44.0.
        p.findViewById(R.id.pv_online).performClick();
        ((EditText) p.findViewById(R.id.pv_bh)).setText("57.5");
        p.findViewById(R.id.pv_config_save).performClick();
        assertTrue(screens.until(10000, () -> screens.got("{set_pv:{priority:0;bh:57.5;bl:44.0;};}")));
        // Saving also closes the popup.
        assertFalse(w.isShowing());
        // No T was sent, which confirms that this device's test entry only opens the settings.
        assertFalse(screens.got("{ups_command:T;}"));
    }

    @Test
    public void pv_test_button_sends_test() throws Exception {
        open("pv0000000002");
        View test = a.findViewById(R.id.test_layout);
        assertTrue(screens.until(15000, test::hasOnClickListeners));
        // On pv0000000002 the same entry carries the menu_test label and sends T when pressed.
        assertEquals(a.getString(R.string.menu_test), ((TextView) a.findViewById(R.id.test_text)).getText().toString());
        click(R.id.test_layout);
        assertTrue(screens.until(10000, () -> screens.got("{ups_command:T;}")));
        assertFalse(test.hasOnClickListeners()); // greyed until the press times out
    }

    @Test
    public void pv_drops_short_ratings_and_reads_missing_or_high_battery_values() throws Exception {
        open("pv0000000003");
        View pv = a.findViewById(R.id.pvview);
        View power = a.findViewById(R.id.power_layout);
        assertTrue(screens.until(15000, power::hasOnClickListeners)); // status read: unit running
        assertEquals(0, screens.field(pv, "rate_data_enable")); // ratings with three fields are not taken
        List<String> t = screens.drawn(pv);
        assertTrue(t.toString(), t.containsAll(Arrays.asList("100 %", "230.0 V"))); // 105 % shows as 100 %
        // No battery voltage ("---"): the battery counts as 0 V, so the test stays off in mode 3.
        assertFalse(a.findViewById(R.id.test_layout).hasOnClickListeners());
    }

    @Test
    public void eco_shows_ratings_and_live_text() throws Exception {
        open("eco000000001");
        View eco = a.findViewById(R.id.ecoview);
        assertTrue(screens.until(15000, () -> Integer.valueOf(1).equals(screens.field(eco, "qad_readed"))));
        assertEquals(View.VISIBLE, eco.getVisibility());
        // Comparing the whole list checks the order of the five lines and that nothing else was
        // drawn.
        assertEquals(Arrays.asList("AA##(229.7 50.0 53.6##BB", "AA## 12.4 26 87 30.5##BB",
                "AA## 0000000000000011##BB", "RR#*(DRAROVIO 01 ECO48 230 *#TT",
                "RR##48 40 50.0 54.0 1/0 2000##TT"), screens.drawn(eco));
    }

    @Test
    public void eco_not_ready_keeps_live_data_out() throws Exception {
        open("eco000000002");
        View eco = a.findViewById(R.id.ecoview);
        // Two QAD polls are awaited, so at least one status answer arrived while the ratings were
        // still missing.
        assertTrue(screens.until(15000, () -> screens.count_requests("{ups_command:QAD;}") >= 2));
        // The ratings answer has no ups_answer: asked again, and the status answers are dropped.
        assertTrue(screens.count_requests("{ups_command:RTD;}") >= 2);
        // Only the readdata text is drawn, because no status reading was taken.
        assertEquals(Arrays.asList(a.getString(R.string.readdata)), screens.drawn(eco));
    }

    @Test
    public void eco_menu_follows_the_device_function() throws Exception {
        open("eco000000001");
        View eco = a.findViewById(R.id.ecoview);
        assertTrue(screens.until(15000, () -> Integer.valueOf(1).equals(screens.field(eco, "qad_readed"))));
        ((device_type) screens.field(a, "device")).initDataLayout("eco", "eco000000001", 4); // beep only
        // After initDataLayout with function 4, only the beep entry is shown and the test and
        // power entries are gone.
        assertEquals(View.VISIBLE, a.findViewById(R.id.beep_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.test_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.power_layout).getVisibility());
    }

    @Test
    public void eco_and_pv_views_built_in_code_draw() {
        android.content.Context x = RuntimeEnvironment.getApplication();
        // An ECO view built in code with just the application context draws only the readdata
        // text.
        assertEquals(Arrays.asList(x.getString(R.string.readdata)), screens.drawn(new com.drarovio.device.dcups.ECO(x)));
        assertTrue(screens.drawn(new com.drarovio.device.pv.Pv(x)).contains("0.0")); // kWh
    }

    /** How many threads run code of an inner class of Pv, such as its redraw loop. */
    private static long pv_threads() {
        // A thread counts when any frame of its stack belongs to a class whose name starts with
        // "com.drarovio.device.pv.Pv$".
        return Thread.getAllStackTraces().values().stream().filter(st -> Arrays.stream(st)
                .anyMatch(e -> e.getClassName().startsWith("com.drarovio.device.pv.Pv$"))).count();
    }

    @Test
    public void pv_asks_ratings_again_and_stops_redrawing_when_closed() throws Exception {
        // The count is taken before open as a baseline, because threads left by earlier tests may
        // still be running.
        long pvs = pv_threads();
        open("pv0000000001");
        View power = a.findViewById(R.id.power_layout);
        assertTrue(screens.until(15000, power::hasOnClickListeners));
        // The count is taken after the screen is ready, so the rise awaited below comes from the
        // two bad answers fed next.
        int rtd = screens.count_requests("{ups_command:RTD;}");
        ((device_type) screens.field(a, "device")).datashow(61, "{ups_answer:NAK;}"); // too short: dropped
        ((device_type) screens.field(a, "device")).datashow(61, "{error;}"); // no ups_answer
        assertTrue(screens.until(10000, () -> screens.count_requests("{ups_command:RTD;}") > rtd));
        // c is set to null after destroy so that tearDown does not end the same activity a second
        // time.
        c.pause().stop().destroy();
        c = null;
        // Returning to the baseline shows that every Pv thread this screen started has ended.
        assertTrue(screens.until(5000, () -> pv_threads() == pvs));
    }

    @Test
    public void cab_cabinet_runs_the_source_chain_and_switches_pages() throws Exception {
        open("cab000000001");
        View cab = a.findViewById(R.id.cabinetview);
        assertTrue(screens.until(15000, () -> screens.count_requests("{ups_command:QAD;}") >= 2));
        // Between two QAD polls each answer asks the next source once.
        List<String> cmd = commands();
        // The cycle starts just after the first QAD; the assertion below cuts it at the next QAD,
        // so exactly these five commands must come between two polls, in this order.
        List<String> cycle = cmd.subList(cmd.indexOf("{ups_command:QAD;}") + 1, cmd.size());
        assertEquals(Arrays.asList("{ups_command:QAD2;}", "{ups_command:QAD3;}", "{ups_command:OP1;}",
                "{ups_command:OP2;}", "{ups_command:OP3;}"), cycle.subList(0, cycle.indexOf("{ups_command:QAD;}")));
        assertEquals(View.VISIBLE, cab.getVisibility());
        assertArrayEquals(new String[] {"1.1", "2.1", "3.1"}, (String[]) screens.field(cab, "Ia"));
        // The first column of opCurrent holds one value per source, checked here for sources 0, 1
        // and 2.
        String[][] op = (String[][]) screens.field(cab, "opCurrent");
        assertEquals(Arrays.asList("5.1", "6.1", "7.1"), Arrays.asList(op[0][0], op[1][0], op[2][0]));
        assertTrue(screens.drawn(cab).containsAll(Arrays.asList("1.1", "230.1", "398.6", "120.4"))); // source 0 input

        click(R.id.test_layout); // output page: source 0's two single-phase circuits DF002, DF003
        assertTrue(screens.drawn(cab).containsAll(Arrays.asList("DF002", "DF003", "1.1", "1.2", "10", "11")));
        click(R.id.beep_layout); // back to the input page
        // After the beep press, showIP is 1 and the input values are drawn again.
        assertEquals(1, screens.field(cab, "showIP"));
        assertTrue(screens.drawn(cab).contains("120.4"));
    }

    @Test
    public void cab_cab2_shows_parameters_and_io_page() throws Exception {
        open("cab000000002");
        View cab2 = a.findViewById(R.id.cab2view);
        assertTrue(screens.until(15000, () -> "14.1".equals(screens.field(cab2, "Ia"))));
        assertEquals(View.VISIBLE, cab2.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.cabinetview).getVisibility());
        assertTrue(screens.drawn(cab2).containsAll(Arrays.asList("14.1", "231.1", "400.1", "9.66", "3050.5", "49.9")));
        // No QAD2 is sent, so this screen does not run the source chain that the cabinet view
        // uses.
        assertFalse(screens.got("{ups_command:QAD2;}"));

        cab2.performClick(); // input/output page: 4 inputs (1 and 3 on), 2 outputs (2 on)
        assertEquals(Arrays.asList(5, 2), Arrays.asList(screens.field(cab2, "vectors"), screens.field(cab2, "replys")));
        List<String> t = screens.drawn(cab2);
        assertTrue(t.toString(), t.containsAll(Arrays.asList("1. ", "2. ")) && !t.contains("14.1"));
    }

    @Test
    public void cab_drops_nak_and_short_answers() throws Exception {
        open("cab000000003"); // QAD2 and OP2 answer (NAK
        View cab = a.findViewById(R.id.cabinetview);
        // Waiting for source 3's output current to arrive shows the chain ran through; the sources
        // that answered NAK keep "0.0".
        assertTrue(screens.until(15000, () -> "7.1".equals(((String[][]) screens.field(cab, "opCurrent"))[2][0])));
        assertArrayEquals(new String[] {"1.1", "0.0", "3.1"}, (String[]) screens.field(cab, "Ia"));
        String[][] op = (String[][]) screens.field(cab, "opCurrent");
        assertEquals(Arrays.asList("5.1", "0.0", "7.1"), Arrays.asList(op[0][0], op[1][0], op[2][0]));

        open("cab000000004"); // header of three fields, status without ups_answer
        View cab2 = a.findViewById(R.id.cab2view);
        assertTrue(screens.until(15000, () -> screens.count_requests("{ups_command:QAD;}") >= 2));
        // The three-field header is not taken, so rt_enable stays 0 and Ia keeps "0".
        assertEquals(0, screens.field(cab2, "rt_enable"));
        assertEquals("0", screens.field(cab2, "Ia"));
        // RTD is asked exactly once here, so this header is dropped rather than asked for again.
        assertEquals(1, screens.count_requests("{ups_command:RTD;}"));
        assertTrue(screens.drawn(cab2).isEmpty());
    }

    @Test
    public void cab_cabinet_pages_answers_and_thread_hold_up() throws Exception {
        open("cab000000001");
        View cab = a.findViewById(R.id.cabinetview);
        assertTrue(screens.until(15000, () -> screens.count_requests("{ups_command:QAD;}") >= 2));
        device_type t = device_type.get_type_from_type("CAB");
        // Empty, one-character and missing answers: RTD is asked again, the others are dropped.
        int rtd = screens.count_requests("{ups_command:RTD;}");
        t.datashow(61, "{ups_answer:;}");
        t.datashow(61, "{ups_answer:(;}");
        t.datashow(61, "{error;}");
        // Tags 70 to 75, six in all, each get an empty answer, and each must be dropped.
        for (int cmd = 70; cmd <= 75; cmd++) t.datashow(cmd, "{ups_answer:;}");
        // rtd + 3 allows one fresh RTD request for each of the three bad RTD answers above.
        assertTrue(screens.until(10000, () -> screens.count_requests("{ups_command:RTD;}") >= rtd + 3));
        // Only source 2 has an output: three-phase circuits, no single-phase ones, and no inputs.
        t.datashow(61, "{ups_answer:(1,0,0,65792;}");
        assertEquals(5, screens.field(cab, "opcurrent"));
        click(R.id.test_layout);
        cab.performClick();
        cab.performClick();
        // The test press followed by two presses on the view moves opcurrent from 5 to 4.
        assertEquals(4, screens.field(cab, "opcurrent"));
        click(R.id.beep_layout);
        // The click runs on a separate daemon thread, so a hang cannot keep the JVM alive; join
        // gives up after 5000 ms, and isAlive false shows the page change returned.
        Thread page = new Thread(cab::performClick);
        page.setDaemon(true);
        page.start();
        page.join(5000);
        assertFalse(page.isAlive());
        // Detached views end their refresh threads.
        for (View v : new View[] {cab, a.findViewById(R.id.cab2view)}) {
            // Each view's refresh thread is read before the view is removed from its parent, after
            // which it must end within 5000 ms.
            Thread refresh = (Thread) screens.field(v, "thread");
            ((android.view.ViewGroup) v.getParent()).removeView(v);
            refresh.join(5000);
            assertFalse(refresh.isAlive());
        }
        // open ends the current activity before opening cab000000002.
        open("cab000000002"); // Cab2 keeps its values on a QAD answer of (NAK
        View cab2 = a.findViewById(R.id.cab2view);
        assertTrue(screens.until(15000, () -> "14.1".equals(screens.field(cab2, "Ia"))));
        device_type.get_type_from_type("CAB").datashow(70, "{ups_answer:(NAK;}");
        // Ia is still "14.1", so the (NAK answer left Cab2's values untouched.
        assertEquals("14.1", screens.field(cab2, "Ia"));
    }
}
