package com.drarovio.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarovio.gdf;
import com.drarovio.message.push.openpush_service;
import com.drarovio.screens;
import com.drarovio.shadow_linker;
import com.drarovio.ups.R;
import com.drarovio.ups.face;
import com.drarovio.ups.ups_list;
import com.drarovio.ups.ups_view;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class push_Test {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadow_linker.reset();
        // Slot 0 holds the device the alerts name, so its row is child 0 of the list.
        screens.put(0, "ups000000001@vendor.example", null);
        // the phone can play the alert tone
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                "android.resource://" + app.getPackageName() + "/" + R.raw.alert), new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /** What the push app sends to this package. */
    private void push(String key, String value, String key2, String value2) {
        // setPackage limits delivery to this app's receivers, and the second extra is added only
        // when key2 is given.
        Intent in = new Intent(openpush_service.action_reply).setPackage(app.getPackageName()).putExtra(key, value);
        if (key2 != null) in.putExtra(key2, value2);
        app.sendBroadcast(in);
        // The broadcast is handled on the main looper, so the looper is drained before any
        // assertion reads the result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The list that the alert opened, as the system starts it. */
    private ups_list opened_list() {
        // Taking the next started activity checks that the push opened the list and removes that
        // intent, so the next call sees only newer starts.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ups_list.class.getName(), next.getComponent().getClassName());
        // Building from the same intent passes its extras on, and focus is given as screens.launch
        // gives it.
        return Robolectric.buildActivity(ups_list.class, next).setup().windowFocusChanged(true).get();
    }

    private static TextView in_row(ups_list list, int id) {
        return ((ViewGroup) list.findViewById(R.id.ups_list_layout)).getChildAt(0).findViewById(id);
    }

    @Test
    public void splash_registers_and_token_reaches_the_device() throws Exception {
        face splash = Robolectric.buildActivity(face.class).setup().get();
        // Starting the splash starts a registration service that must name this package.
        Intent register = shadowOf(splash).getNextStartedService();
        assertEquals(app.getPackageName(), register.getStringExtra("packname"));

        push("token", "tok123", "server", "push.one");
        assertEquals("tok123", app.getSharedPreferences("device_token", Context.MODE_PRIVATE).getString("token", null));

        screens.launch(ups_view.class, 0);
        assertTrue(screens.until(8000, () -> screens.got("{set_msgs:")));
        String sent = null;
        for (shadow_linker.received r : shadow_linker.requests()) if (r.text.startsWith("{set_msgs:")) sent = r.text;
        assertTrue(sent, sent.contains("device:tok123;"));
        // The title carries the server name through encode_xx, and the pipe-joined registration
        // record goes out escaped with encode.
        assertTrue(sent, sent.contains("title:cmsg_ups_opp_" + gdf.encode_xx("push.one") + ";"));
        assertTrue(sent, sent.contains(gdf.encode("ups|android|opp|tok123|push.one|" + app.getPackageName())));
    }

    @Test
    public void alert_reaches_the_row_badge_sound_and_notification_until_tapped() throws Exception {
        push("message", "{\"duid\":\"ups000000001@vendor.example\",\"alert\":4609,\"alert_zh\":\"市电异常\","
                + "\"alert_en\":\"Mains lost\",\"times\":\"1700000000\"}", null, null);
        ups_list list = opened_list();

        assertEquals("1", in_row(list, R.id.alert_num).getText().toString());
        assertEquals("Mains lost", in_row(list, R.id.alert_message).getText().toString());
        TextView total = list.findViewById(R.id.alert_num_total);
        assertEquals(View.VISIBLE, total.getVisibility());
        assertEquals("1", total.getText().toString());
        // The tone player is private, so it is read by reflection; it must exist and be playing.
        java.lang.reflect.Field sound = ups_list.class.getDeclaredField("mMediaPlayer");
        sound.setAccessible(true);
        MediaPlayer player = (MediaPlayer) sound.get(list);
        assertTrue(player != null && player.isPlaying());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        ((ViewGroup) list.findViewById(R.id.ups_list_layout)).getChildAt(0).performClick();
        // The tap on the row above clears both its own count and the total badge.
        assertEquals(View.GONE, in_row(list, R.id.alert_num).getVisibility());
        assertEquals(View.GONE, total.getVisibility());
    }

    @Test
    public void alert_without_message_takes_the_event_file_until_long_pressed_and_unknown_device_changes_nothing() {
        // texts absent, then empty with an empty time
        for (String alert : new String[] {"4609", "\"4609\",\"alert_zh\":\"\",\"alert_en\":\"\",\"times\":\"\""}) {
            push("message", "{\"duid\":\"ups000000001@vendor.example\",\"alert\":" + alert + "}", null, null);
            ups_list list = opened_list();
            // Both shapes fall back to the text the event file gives for the code.
            assertEquals("Utility power failure", in_row(list, R.id.alert_message).getText().toString());
            ((ViewGroup) list.findViewById(R.id.ups_list_layout)).getChildAt(0).performLongClick();
            // The long press on the row above clears its count.
            assertEquals(View.GONE, in_row(list, R.id.alert_num).getVisibility());
        }

        // An alert for an id in no slot still opens the list, but it sets no row count and leaves
        // the total hidden.
        push("message", "{\"duid\":\"nosuchdevice@vendor.example\",\"alert\":4609,\"alert_zh\":\"x\",\"alert_en\":\"x\",\"times\":\"\"}", null, null);
        ups_list other = opened_list();
        assertEquals(View.GONE, in_row(other, R.id.alert_num).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.alert_num_total).getVisibility());
    }
}
