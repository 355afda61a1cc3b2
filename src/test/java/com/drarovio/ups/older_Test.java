/*
 * Drives the older device screens (Show_cab, Show_regulated, Show_pv, Show_ups, Show_ECO) directly
 * with chosen replies, with no linker involved. The ups_thread here only records each request as
 * "tag message" into sent, and the uncreated ups_view acts as context and holds the hand-built
 * layout. screen() has to run before each create so the screen finds its views in the activity
 * content. sent is cleared after create, so the checks cover only what the replies cause.
 */
package com.drarovio.ups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarovio.Cabinet;
import com.drarovio.Chart;
import com.drarovio.Regulated;
import com.drarovio.device.cab.Cab2;
import com.drarovio.device.dcups.ECO;
import com.drarovio.device.pv.Pv;
import com.drarovio.device.ups.Ups;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The older device screens (Show_*) on replies the devices can give, requests kept instead of sent. */
@RunWith(RobolectricTestRunner.class)
public class older_Test {

    /**
     * Holds every request made, as "tag message", in call order. It is cleared before each checked
     * step.
     */
    private final List<String> sent = new ArrayList<>();
    private final ups_thread thr = new ups_thread() {
        @Override
        public void request(int tag, String msg) {
            sent.add(tag + " " + msg);
        }
    };
    /**
     * get() without setup leaves the activity uncreated, so its only layout is the one screen()
     * sets.
     */
    private final ups_view uv = Robolectric.buildActivity(ups_view.class).get();

    /** Shows the views (id, view, id, view, ...) and the three menu entries in one frame, and returns it. */
    private View screen(Object... views) {
        FrameLayout f = new FrameLayout(uv);
        // Arguments are read in pairs, an Integer id and then a View. An odd count fails on the
        // missing view.
        for (int i = 0; i < views.length; i += 2) {
            ((View) views[i + 1]).setId((Integer) views[i]);
            f.addView((View) views[i + 1]);
        }
        // Each row gives the layout, image and text ids of one menu entry, in the same order as
        // parts below.
        int[][] menu = {{R.id.beep_layout, R.id.beep_image, R.id.beep_text},
                {R.id.test_layout, R.id.test_image, R.id.test_text},
                {R.id.power_layout, R.id.power_image, R.id.power_text}};
        for (int[] m : menu) {
            View[] parts = {new FrameLayout(uv), new ImageView(uv), new TextView(uv)};
            for (int i = 0; i < 3; i++) {
                parts[i].setId(m[i]);
                f.addView(parts[i]);
            }
        }
        // Making the frame the content view lets screens that look views up through the activity
        // find them; Show_regulated.create is given no view at all.
        uv.setContentView(f);
        return f;
    }

    @Test
    public void empty_and_short_replies_ask_again_and_crash_nothing() {
        Show_cab cab = new Show_cab(uv);
        cab.create(uv, screen(R.id.cabinetview, new Cabinet(uv, null), R.id.cab2view, new Cab2(uv, null)), thr);
        sent.clear();
        // These five replies are empty, one character long or null. Together they must produce
        // exactly these four requests, in this order, without throwing.
        cab.datashow(0x3D, "");
        cab.datashow(0x3D, "(");
        cab.datashow(0x46, "");
        cab.datashow(0x47, null);
        cab.datashow(0x49, "");
        assertEquals("[61 {ups_command:RTD;}, 61 {ups_command:RTD;}, 72 {ups_command:QAD3;}, 74 {ups_command:OP2;}]",
                sent.toString());

        Show_regulated reg = new Show_regulated(uv);
        screen(R.id.regulatedview, new Regulated(uv, null));
        reg.create(uv, thr);
        sent.clear();
        // The empty 61 reply repeats RTD, while the empty 70 reply asks nothing.
        reg.datashow(61, "");
        reg.datashow(70, "");
        assertEquals("[61 {ups_command:RTD;}]", sent.toString());

        Show_pv pv = new Show_pv(uv);
        View p = screen(R.id.pvview, new Pv(uv, null));
        pv.create(uv, p, p, thr);
        sent.clear();
        // On tag 61, "(NAK" is handled like an empty reply and repeats RTD.
        pv.datashow(61, "(NAK");
        pv.datashow(70, "");
        assertEquals("[61 {ups_command:RTD;}]", sent.toString());

        Show_ups ups = new Show_ups(uv);
        View u = screen(R.id.chartview, new Chart(uv, null), R.id.upschart, new Ups(uv, null));
        ups.create(uv, u, thr);
        sent.clear();
        ups.datashow(61, "");
        ups.datashow(70, "");
        // A null reply on 52 resends SOFF. Likewise, a null on 54 makes Show_ECO resend SON.
        ups.datashow(52, null);
        assertEquals("[61 {ups_command:RTD;}, 52 {ups_command:SOFF;}]", sent.toString());

        Show_ECO eco = new Show_ECO(uv);
        eco.create(uv, screen(R.id.ecoview, new ECO(uv, null)), thr);
        sent.clear();
        eco.datashow(54, null);
        assertEquals("[54 {ups_command:SON;}]", sent.toString());
    }

    @Test
    public void a_refused_deep_discharge_sends_no_power_command() {
        Show_ups ups = new Show_ups(uv);
        View u = screen(R.id.chartview, new Chart(uv, null), R.id.upschart, new Ups(uv, null));
        ups.create(uv, u, thr);
        ups.initDataLayout("qbp", "ups000000001", 0x0f, 0);
        // Round 0 expects TL from the dialog's OK button; round 1, after deep_discharge is set to
        // 1, expects CT.
        for (int deep = 0; deep < 2; deep++) {
            ups.onClickListener.onClick(u.findViewById(R.id.test_layout));
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            sent.clear();
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the work posted to the main looper, so the request issued by the button is
            // recorded before sent is read.
            shadowOf(Looper.getMainLooper()).idle();
            String cmd = sent.get(0);
            assertTrue(cmd, cmd.endsWith(deep == 0 ? "{ups_command:TL;}" : "{ups_command:CT;}"));
            // The NAK is answered under the tag of the command just sent, parsed from the front of
            // "tag message". Neither SOFF nor SON may follow it.
            ups.datashow(Integer.parseInt(cmd.split(" ")[0]), "(NAK");
            for (String s : sent) assertFalse(s, s.contains("SOFF") || s.contains("SON"));
            // the next round offers the cancel
            ReflectionHelpers.setField(ups, "deep_discharge", 1);
        }
    }
}
