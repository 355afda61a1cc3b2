/*
 * Runs the real list, device, settings and alert activities against shadow_linker, which answers
 * from the device files under stubs/devices and logs every connect and request, with
 * lookup_responder answering the LAN search. Each test stores devices in numbered slots with
 * screens.put, opens a screen, then waits with screens.until for rows, captions or requests. It
 * checks what went out through sent() or shadow_linker.connects(). fresh() resets the linker
 * before each test so that logs and set_config changes do not carry over, and reply() hands a
 * device reply straight to a screen without the linker.
 */
package com.drarovio.ups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.drarovio.gdf;
import com.drarovio.lookup_responder;
import com.drarovio.screens;
import com.drarovio.shadow_linker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The list, device, settings and alert screens against the stand-in devices (stubs/devices). */
@RunWith(RobolectricTestRunner.class)
public class screens_Test {

    static final String office = "ups000000001@vendor.example"; // no password, fixed address, alerts
    static final String lab = "ups000000002@vendor.example";    // password "1234", DHCP, no alerts

    @Before
    public void fresh() {
        // Empties the request and connect logs and reloads the device files on next use, undoing
        // what set_config wrote in an earlier test.
        shadow_linker.reset();
    }

    private static List<View> shown_rows(ups_list list) {
        ViewGroup rows = list.findViewById(R.id.ups_list_layout);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i).getVisibility() == View.VISIBLE) out.add(rows.getChildAt(i));
        return out;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static View row_of(ups_list list, String serial) {
        for (View row : shown_rows(list))
            if (text(row, R.id.id).endsWith(": " + serial)) return row;
        return null;
    }

    private static int logo(View row) {
        // Robolectric's drawable shadow reports which resource the row's image was created from.
        return shadowOf(((ImageView) row.findViewById(R.id.photo)).getDrawable()).getCreatedFromResId();
    }

    private static List<String> sent(String part) {
        List<String> out = new ArrayList<>();
        for (shadow_linker.received r : shadow_linker.requests())
            if (r.text.contains(part)) out.add(r.text);
        return out;
    }

    /** A device reply as ups_thread hands it to the screen. */
    private static void reply(ups_thread.ups_owner screen, int tag, String data) {
        // ups_message is an inner class, so it is built on the screen's own ups_thread, read from
        // its private upsthr field. get_ups_message is called directly on the test thread, so its
        // effect can be checked right after reply returns.
        ups_thread.ups_message m = ((ups_thread) screens.field(screen, "upsthr")).new ups_message();
        m.message_id = 19;
        m.tag = tag;
        m.data = data;
        screen.get_ups_message(m);
    }

    private static <T extends android.app.Activity> ActivityController<T> open(Class<T> cls, Intent i) {
        // setup() takes the activity through create, start and resume, then the window is given
        // focus.
        return Robolectric.buildActivity(cls, i).setup().windowFocusChanged(true);
    }

    @Test
    public void search_fills_one_row_per_device_and_a_second_search_adds_none() throws Exception {
        assertNotNull("127.0.0.1:9600 taken", lookup_responder.start());
        screens.put(0, lab, "1234");
        // There is one report per device file, so this is the row count expected once every device
        // has answered.
        int devices = shadow_linker.reports().size();
        ActivityController<ups_list> c = screens.open_list();
        ups_list list = c.get();

        // the resume's search: the stored row (slot 0, no name yet) is updated in place, the others added
        assertTrue(screens.until(15000, () -> shown_rows(list).size() == devices));
        // The lab row stored in slot 0 stays first and takes its name from its report.
        View lab_row = shown_rows(list).get(0);
        assertEquals("Lab UPS", text(lab_row, R.id.name));
        View office_row = row_of(list, "ups000000001");
        assertEquals("Office UPS", text(office_row, R.id.name));
        assertEquals(list.getString(R.string.UpsListModel) + ": DX3000", text(office_row, R.id.model));
        // This UPS shows default_trade, while the cab and air devices show their own images.
        assertEquals(R.drawable.default_trade, logo(office_row));
        assertEquals(R.drawable.cab, logo(row_of(list, "cab000000001")));
        assertEquals(R.drawable.air, logo(row_of(list, "air000000001")));

        int asked = lookup_responder.lookups();
        // The second search must reach the responder, which shows as its lookup count growing.
        list.findViewById(R.id.search_layout).performClick();
        assertTrue(screens.until(15000, () -> lookup_responder.lookups() > asked));
        // A condition that never holds makes until wait its full 1.5 s, letting the repeated
        // reports arrive before rows are counted.
        screens.until(1500, () -> false);
        // Repeated reports update their existing rows instead of adding new ones, and the lab row
        // keeps its place.
        assertEquals(devices, shown_rows(list).size());
        assertEquals("Lab UPS", text(shown_rows(list).get(0), R.id.name));

        // a report whose trademark is shorter than the four-character trade id shows the default model
        ((android.os.Handler) screens.field(list, "handler")).obtainMessage(2,
                "{type:UPS;uid:short0000001;name:Short;trademark:DX;}").sendToTarget();
        assertTrue(screens.until(1500, () -> row_of(list, "short0000001") != null));
        assertEquals(list.getString(R.string.UpsListModel) + ": ---", text(row_of(list, "short0000001"), R.id.model));
        c.pause().stop().destroy();
    }

    @Test
    public void device_screen_connects_reads_polls_asks_to_set_a_password_and_returns() throws Exception {
        // Office has no password and none is stored, so the connect succeeds with an empty
        // password and the set-password prompt follows.
        screens.put(0, office, null);
        ActivityController<ups_list> lc = screens.open_list();
        shown_rows(lc.get()).get(0).performClick();
        // Robolectric records the started intent instead of launching it, so ups_view is opened by
        // hand from that intent.
        Intent next = shadowOf(lc.get()).getNextStartedActivity();
        assertEquals(ups_view.class.getName(), next.getComponent().getClassName());
        // Kept in seconds, to compare with the set_time argument.
        long t0 = System.currentTimeMillis() / 1000;
        ActivityController<ups_view> c = open(ups_view.class, next);
        ups_view view = c.get();

        assertTrue(screens.until(20000, () -> screens.got("{ups_command:QAD;}")));
        assertEquals(office, shadow_linker.connects().get(0)[0]);
        // With no password stored, an empty string is passed rather than null.
        assertEquals("", shadow_linker.connects().get(0)[1]);
        assertTrue(screens.got("{get_version;}"));
        assertTrue(screens.got("{get_config;}"));
        assertTrue(screens.got("{ups_command:RTD;}"));
        // All the digits of the first set_time request form the time, which must fall within 30 s
        // after the screen opened.
        long set_time = Long.parseLong(sent("set_time").get(0).replaceAll("[^0-9]", ""));
        assertTrue(set_time >= t0 && set_time <= t0 + 30);
        assertEquals("Office UPS", view.caption.getText().toString());
        // The screen holds the shared device_type instance for "UPS", so identity is checked.
        assertSame(device_type.get_type_from_type("UPS"), screens.field(view, "device"));
        // QAD every 3 s: timed between the second and third poll, once the screen is built
        assertTrue(screens.until(10000, () -> sent("{ups_command:QAD;}").size() >= 2));
        long second_qad = System.currentTimeMillis();
        assertTrue(screens.until(10000, () -> sent("{ups_command:QAD;}").size() >= 3));
        // Requiring at least 2000 ms between the second and third QAD leaves slack below the 3 s
        // period.
        assertTrue(System.currentTimeMillis() - second_qad >= 2000);

        // no password stored: the set-password prompt, whose OK sends the new password's sha_hex
        View prompt = screens.popup();
        assertEquals(view.getString(R.string.config_pass_notice), text(prompt, R.id.new_id_title));
        ((EditText) prompt.findViewById(R.id.new_id)).setText("abcd");
        prompt.findViewById(R.id.ok).performClick();
        // The new password goes out only as sha_hex, and the linker's set_config then stores that
        // hash as the device's password.
        String set = "{set_config:{pass:" + gdf.sha_hex("abcd") + ";};}";
        assertTrue(screens.until(10000, () -> screens.got(set)));
        assertEquals(gdf.sha_hex("abcd"), shadow_linker.pass(office));

        view.findViewById(R.id.return_layout).performClick();
        assertTrue(screens.until(10000, view::isFinishing));
        c.pause().stop().destroy();
        lc.pause().stop().destroy();
    }

    @Test
    public void connect_errors_unknown_id_password_asked_and_wrong_password() throws Exception {
        // No device file has the id zzz000000000, so the linker refuses the connect with its
        // unknown-number reason.
        screens.put(0, "zzz000000000@vendor.example", null);
        ActivityController<ups_view> unknown = screens.launch(ups_view.class, 0);
        TextView message = unknown.get().findViewById(R.id.message);
        assertTrue(screens.until(15000, () -> message.getVisibility() == View.VISIBLE));
        // That refusal shows error_number in the message view.
        assertEquals(unknown.get().getString(R.string.error_number), message.getText().toString());
        // a trademark shorter than its four-character trade id gives way to the default
        reply(unknown.get(), 20, "{version:{protocol:qbp;};type:UPS;trademark:DX;}");
        assertEquals("9999---", ((ups) screens.field(unknown.get(), "ups")).trademark);
        unknown.pause().stop().destroy();

        // Lab has a password, but with none stored the first connect is refused for missing
        // authentication and the screen asks for one.
        screens.put(1, lab, null);
        ActivityController<ups_view> c = screens.launch(ups_view.class, 1);
        ups_view view = c.get();
        assertTrue(screens.until(15000, () -> screens.popup() != null));
        assertEquals(view.getString(R.string.error_pass_request), text(screens.popup(), R.id.new_id_title));
        ((EditText) screens.popup().findViewById(R.id.new_id)).setText("9999");
        // The hash of 9999 does not match lab's password, so the reconnect is refused as a wrong
        // password.
        screens.popup().findViewById(R.id.ok).performClick();

        assertTrue(screens.until(15000, () -> screens.popup() != null));
        assertEquals(view.getString(R.string.error_pass), text(screens.popup(), R.id.new_id_title));
        // The wrong entry is left in the field for correction.
        assertEquals("9999", text(screens.popup(), R.id.new_id));
        ((EditText) screens.popup().findViewById(R.id.new_id)).setText("1234");
        screens.popup().findViewById(R.id.ok).performClick();

        assertTrue(screens.until(15000, () -> "Lab UPS".equals(view.caption.getText().toString())));
        // Entry 0 is the unknown device; lab's three tries follow with an empty password, then the
        // hash of each typed one.
        List<String[]> tried = shadow_linker.connects();
        assertEquals("", tried.get(1)[1]);
        assertEquals(gdf.sha_hex("9999"), tried.get(2)[1]);
        assertEquals(gdf.sha_hex("1234"), tried.get(3)[1]);
        c.pause().stop().destroy();
    }

    @Test
    public void settings_show_the_config_save_the_changed_items_and_show_them_again() throws Exception {
        screens.put(0, office, null);
        ActivityController<ups_list> lc = screens.open_list();
        // A long click opens the row's submenu, whose config entry starts ups_config.
        shown_rows(lc.get()).get(0).performLongClick();
        screens.popup().findViewById(R.id.SubmenuConfigLayout).performClick();
        Intent next = shadowOf(lc.get()).getNextStartedActivity();
        assertEquals(ups_config.class.getName(), next.getComponent().getClassName());
        lc.pause();

        ActivityController<ups_config> c = open(ups_config.class, next);
        ups_config cfg = c.get();
        EditText name = cfg.findViewById(R.id.config_name);
        assertTrue(screens.until(15000, () -> "Office UPS".equals(name.getText().toString())));
        // Release, MAC, serial, DHCP switch and address are all filled from office's answers.
        assertEquals("20200518-qbp", text(cfg.getWindow().getDecorView(), R.id.config_release));
        assertEquals("00:1A:2B:3C:4D:01", text(cfg.getWindow().getDecorView(), R.id.config_mac));
        assertEquals("ups000000001", text(cfg.getWindow().getDecorView(), R.id.config_pno));
        assertFalse(((Switch) cfg.findViewById(R.id.config_dhcp_switch)).isChecked());
        assertEquals("192.168.1.50", text(cfg.getWindow().getDecorView(), R.id.config_ip));

        name.setText("Desk UPS");
        ((EditText) cfg.findViewById(R.id.config_pass)).setText("abcd");
        cfg.findViewById(R.id.config_menu_save).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the dialog sends the changes and closes the screen.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // only what changed: the unchanged fixed address (with no dns2) is not resent
        String set = "{set_config:{name:" + gdf.encode("Desk UPS") + ";pass:" + gdf.sha_hex("abcd") + ";};}";
        assertTrue(screens.until(10000, cfg::isFinishing));
        assertEquals(List.of(set), sent("set_config"));
        c.pause().stop().destroy();

        // clear() forgets only the logs and keeps the config set_config changed, unlike reset().
        shadow_linker.clear();
        ActivityController<ups_config> again = screens.launch(ups_config.class, 0);
        EditText name2 = again.get().findViewById(R.id.config_name);
        assertTrue(screens.until(15000, () -> "Desk UPS".equals(name2.getText().toString())));
        // The new password hash is now stored for slot 0 and used when connecting.
        assertEquals(gdf.sha_hex("abcd"), shadow_linker.connects().get(0)[1]);
        // nothing changed: Save leaves without asking and sends nothing
        ShadowAlertDialog.reset();
        again.get().findViewById(R.id.config_menu_save).performClick();
        // With no changes, Save shows no dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(screens.until(10000, again.get()::isFinishing));
        assertTrue(sent("set_config").isEmpty());
        again.pause().stop().destroy();
        lc.destroy();
    }

    @Test
    public void settings_refuse_a_malformed_address_and_send_the_network_block() throws Exception {
        screens.put(0, office, null);
        ActivityController<ups_config> c = screens.launch(ups_config.class, 0);
        ups_config cfg = c.get();
        EditText ip = cfg.findViewById(R.id.config_ip);
        assertTrue(screens.until(15000, () -> "192.168.1.50".equals(ip.getText().toString())));
        // Each of these must be refused: too few parts, a part above 255, an empty part, a
        // non-digit, and an overlong part.
        for (String bad : new String[] {"192.168.1", "192.168.1.256", "192..1.5", "192.168.1.x5", "192.168.1.99999999999"}) {
            ip.setText(bad);
            cfg.findViewById(R.id.config_menu_save).performClick();
            // A refusal shows no confirm dialog and moves focus to the address field.
            assertNull(bad, ShadowAlertDialog.getLatestAlertDialog());
            assertTrue(bad, ip.isFocused());
        }
        ip.setText("10.0.0.7");
        cfg.findViewById(R.id.config_menu_save).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(screens.until(10000, cfg::isFinishing));
        // The network block is sent whole, and only its ip differs from what the device reported.
        assertEquals(List.of("{set_config:{network:{ip:10.0.0.7;mask:255.255.255.0;gateway:192.168.1.1;dns:192.168.1.1;};};}"),
                sent("set_config"));
        c.pause().stop().destroy();
    }

    @Test
    public void alert_history_pages_shows_newest_first_keeps_a_file_or_says_none() throws Exception {
        // The alert file is written under external files, which needs storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screens.put(0, office, null);
        ActivityController<ups_alert> c = screens.launch(ups_alert.class, 0);
        ups_alert alert = c.get();
        ListView rows = alert.findViewById(R.id.alert_item_listview);
        assertTrue(screens.until(15000, () -> rows.getAdapter().getCount() == 3));
        // The first page is asked with no argument, and the next from the time of the last record
        // received, 1700000060.
        assertEquals(List.of("{get_alert;}", "{get_alert:1700000060;}"), sent("get_alert"));
        // Rows are shown newest first, the reverse of the order the records arrived in.
        String[] expect = {"UPS output overload", "Utility power restored", "Utility power failure"};
        long[] times = {1700000120L, 1700000060L, 1700000000L};
        for (int i = 0; i < 3; i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            assertEquals(expect[i], text(row, R.id.ups_list_alert_item_message));
            // Record times are seconds, so they are multiplied by 1000 for DateFormat, and kk
            // gives a 24-hour clock.
            assertEquals(DateFormat.format("yyyy/MM/dd kk:mm:ss", times[i] * 1000).toString(),
                    text(row, R.id.ups_list_alert_item_date));
        }
        File kept = new File(alert.getExternalFilesDir(""), "alert/alert_ayi9_ups000000001.txt");
        List<String> lines = Files.readAllLines(kept.toPath());
        assertEquals(3, lines.size());
        // The file keeps the records oldest first, each line containing the message followed by a
        // 0 field.
        assertTrue(lines.get(0).contains(",Utility power failure,0"));
        assertTrue(lines.get(2).contains(",UPS output overload,0"));
        c.pause().stop().destroy();

        // Lab has no alerts, and its stored password lets it connect.
        screens.put(1, lab, "1234");
        ActivityController<ups_alert> none = screens.launch(ups_alert.class, 1);
        TextView message = none.get().findViewById(R.id.message);
        assertTrue(screens.until(15000, () -> message.getVisibility() == View.VISIBLE));
        // An empty history shows alert_no_notice and leaves the list with no rows.
        assertEquals(none.get().getString(R.string.alert_no_notice), message.getText().toString());
        assertEquals(0, ((ListView) none.get().findViewById(R.id.alert_item_listview)).getAdapter().getCount());
        none.pause().stop().destroy();
    }

    @Test
    public void alert_replies_without_release_or_rest_or_with_a_bad_record_are_read() throws Exception {
        // The unknown id never connects, so the replies below are fed to the screen directly.
        screens.put(0, "zzz000000000@vendor.example", null);
        ActivityController<ups_alert> c = screens.launch(ups_alert.class, 0);
        ups_alert alert = c.get();
        TextView message = alert.findViewById(R.id.message);
        assertTrue(screens.until(15000, () -> message.getVisibility() == View.VISIBLE));
        reply(alert, 20, "{version:{protocol:qbp;};type:UPS;trademark:9999DX3000;}");
        // After the version reply the screen goes on to ask get_passclass.
        assertTrue(screens.until(10000, () -> !sent("{get_passclass;}").isEmpty()));

        // a code that is not a number is skipped, the rest of the page kept, the next page asked after it
        ListView rows = alert.findViewById(R.id.alert_item_listview);
        // Two of the four records have the non-number codes x1 and x2, and rest:1 marks that more
        // pages follow.
        reply(alert, 23, "{alert:1700000000,4609,0#1700000030,x1,0#1700000060,4610,0#1700000090,x2,0;rest:1;}");
        assertEquals(2, rows.getAdapter().getCount());
        // The next page is asked after 1700000090, the time of the last record, even though that
        // record was skipped.
        assertTrue(screens.until(10000, () -> !sent("{get_alert:1700000090;}").isEmpty()));
        // a page without rest is the last one
        reply(alert, 23, "{alert:1700000120,8193,0;}");
        // The single record on this last page is added to the two already kept.
        assertEquals(3, rows.getAdapter().getCount());
        c.pause().stop().destroy();
    }
}
