/*
 * Drives the splash screen and the device list under Robolectric. It covers the splash's logo and
 * web link, and how the splash hands on to the list by a touch or by its timer. It also covers
 * adding a device through the add popup, the long-press menu that deletes a device or opens the
 * question page, the home button, and devices kept across a restart. Rows are read straight from
 * the list layout by position.
 */
package com.drarovio.ups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarovio.screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class face_list_Test {

    private static ViewGroup rows(ups_list list) {
        return list.findViewById(R.id.ups_list_layout);
    }

    /**
     * A child that exists but is not VISIBLE counts as absent, so null means either no row or a
     * hidden row.
     */
    private static View shown_row(ups_list list, int n) {
        View row = rows(list).getChildAt(n);
        return row != null && row.getVisibility() == View.VISIBLE ? row : null;
    }

    /**
     * The add button opens a popup, and screens.popup gives null when none shows, so a popup that
     * never opened ends here in a null pointer.
     */
    private static void add(ups_list list, String id) {
        list.findViewById(R.id.add_layout).performClick();
        View edit = screens.popup();
        ((EditText) edit.findViewById(R.id.new_id)).setText(id);
        edit.findViewById(R.id.ok).performClick();
    }

    @Test
    public void splash_shows_logo_hands_on_by_touch_and_timer_and_opens_web() throws Exception {
        face splash = Robolectric.buildActivity(face.class).setup().get();
        assertNotNull(((ImageView) splash.findViewById(R.id.logo)).getDrawable());

        splash.findViewById(R.id.inputweb).performClick();
        Intent web = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(splash.getString(R.string.weburl), web.getDataString());

        // An ACTION_UP touch on the face view hands on to the list at once.
        splash.findViewById(R.id.face).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(ups_list.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // A second splash is left untouched, and its timer must start the list within 13 s of
        // running the main looper; peek leaves the intent queued for the get that follows.
        face waiting = Robolectric.buildActivity(face.class).setup().get();
        assertTrue(screens.until(13000, () -> shadowOf(waiting).peekNextStartedActivity() != null));
        assertEquals(ups_list.class.getName(), shadowOf(waiting).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void add_takes_a_twelve_character_id_only() {
        ups_list list = screens.open_list().get();
        // Six characters are refused, so no row shows.
        add(list, "short1");
        assertNull(shown_row(list, 0));

        add(list, "abcdef123456");
        View row = shown_row(list, 0);
        assertNotNull(row);
        assertEquals("abcdef123456", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // The name shows the id as typed, the id line ends with it after ': ', and only that one
        // row exists.
        assertTrue(((TextView) row.findViewById(R.id.id)).getText().toString().endsWith(": abcdef123456"));
        assertNull(shown_row(list, 1));
    }

    @Test
    public void long_press_menu_deletes_a_device_and_opens_the_question_page() throws Exception {
        screens.put(0, "aaaaaaaaaaaa@vendor.example", null);
        screens.put(1, "bbbbbbbbbbbb@vendor.example", null);
        // The first device gets a preferences file named after its 12-character id and an alert
        // file at alert/alert_ayi9_<id>.txt under the external files dir, with storage marked
        // mounted so that file can be made.
        RuntimeEnvironment.getApplication().getSharedPreferences("aaaaaaaaaaaa", 0).edit().putString("x", "y").commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File alerts = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(""), "alert");
        alerts.mkdirs();
        File alert_file = new File(alerts, "alert_ayi9_aaaaaaaaaaaa.txt");
        assertTrue(alert_file.createNewFile());

        ActivityController<ups_list> c = screens.open_list();
        ups_list list = c.get();
        shown_row(list, 0).performLongClick();
        screens.popup().findViewById(R.id.SubmenuDeleteLayout).performClick();

        // Deleting slot 0 moves slot 1 up, empties the removed device's preferences and deletes
        // its alert file.
        assertEquals("bbbbbbbbbbbb", ((TextView) shown_row(list, 0).findViewById(R.id.name)).getText().toString());
        assertNull(shown_row(list, 1));
        assertTrue(list.getSharedPreferences("aaaaaaaaaaaa", 0).getAll().isEmpty());
        assertFalse(alert_file.exists());

        shown_row(list, 0).performLongClick();
        screens.popup().findViewById(R.id.SubmenuQuestionLayout).performClick();
        Intent question = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, question.getAction());
        assertEquals(list.getString(R.string.questionurl), question.getDataString());

        // By the time pause returns, the list has been written back to ups_list_ayi9: the survivor
        // in slot 0 and nothing in slot 1.
        c.pause();
        SharedPreferences stored = list.getSharedPreferences("ups_list_ayi9", 0);
        assertEquals("bbbbbbbbbbbb@vendor.example", stored.getString("ups_id_0", null));
        assertNull(stored.getString("ups_id_1", null));
    }

    @Test
    public void home_button_opens_the_splash() {
        ups_list list = screens.open_list().get();
        list.findViewById(R.id.home_layout).performClick();
        assertEquals(face.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void devices_are_kept_across_a_restart_of_the_list() {
        ActivityController<ups_list> first = screens.open_list();
        add(first.get(), "abcdef123456");
        // Destroying the first list before opening a new one shows that the added device is read
        // back from storage.
        first.pause().stop().destroy();

        ups_list again = screens.open_list().get();
        View row = shown_row(again, 0);
        assertNotNull(row);
        assertEquals("abcdef123456", ((TextView) row.findViewById(R.id.name)).getText().toString());
    }
}
