/*
 * Runs the UPS screen. It switches between two chart views and keeps a menu of beep, test and
 * power buttons. Commands go out as tagged text through a ups_thread, and the answers come back
 * through datashow. A tag 61 answer loads rating data and shows the layout. A tag 70 status answer
 * is parsed by checkStatus into shared fields, and showMenuStatus then turns those fields into a
 * power state and enables or greys each button. A press sends a command, greys its button through
 * a pressed flag and schedules a Timer task that clears the flag. create must run before any
 * method that touches views or upsthr.
 */
package com.drarovio.ups;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarovio.Chart;
import com.drarovio.device.ups.Ups;

import java.util.Timer;
import java.util.TimerTask;

public class Show_ups {
    private ups_view ups_view;
    private Chart chart;
    private Ups ups_chart;
    private MyTask task;
    private ups_thread upsthr;
    private Timer timer;
    private Timer timer_power;
    private Context context;
    private MyTaskonoff task_onoff;
    /**
     * 0 selects ups_chart and any other value selects chart when showLayout(1) runs; it is set
     * only by initDataLayout.
     */
    private int show_mode;
    /**
     * Bit mask of UPS features taken from initDataLayout: 4 shows beep, 2 or 8 shows test, 1 shows
     * power, 8 turns test into deep discharge, and 0x100 forces test on. The default of 7 shows
     * all three buttons.
     */
    private int func;
    /**
     * When 0, showMenu hides all three buttons whatever flag it gets.
     */
    private int menushow_enable;
    /**
     * Battery count returned by ups_chart.rtdata; it starts at 1 and is only replaced by a
     * positive value, so the division in checkStatus never divides by zero.
     */
    private int ups_batt_num;
    private int shutdown;
    private int mode;
    /**
     * Set to 1 once rating data arrives; until then datashow drops every tag 70 status answer.
     */
    private int rate_data_readed;
    private int beep_silence;
    private int testpressed;
    private int beeppressed;
    private int powerpressed;
    /**
     * Power state shown by show_menu: -1 greyed, 0 off with power-on offered, 1 booting, 2
     * shutting down, 3 on with power-off offered.
     */
    private int powering;
    private int deep_discharge;
    /**
     * Kind of the press being timed, 1 beep, 2 test, 3 power; each MyTask copies it when created.
     */
    private int timer_flag;
    private int test_enable;

    private View menuLayout;
    private View beepLayout;
    private ImageView beepImage;
    private TextView beepText;
    private View testLayout;
    private ImageView testImage;
    private TextView testText;
    private View powerLayout;
    private ImageView powerImage;
    private TextView powerText;

    /**
     * Cancels both timers and any pending tasks and nulls them. The press handlers check timer !=
     * null, so after this call they schedule no task and their pressed flags stay at 1.
     */
    public void timer_stop() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (timer_power != null) {
            timer_power.cancel();
            timer_power.purge();
            timer_power = null;
        }
        if (task_onoff != null) {
            task_onoff.cancel();
            task_onoff = null;
        }
    }

    /**
     * powering starts at -1, so the power button stays grey until the first status answer sets a
     * mode. The timers are made here, not in create.
     */
    public Show_ups(ups_view uv) {
        ups_view = uv;
        show_mode = 0;
        func = 7;
        menushow_enable = 1;
        ups_batt_num = 1;
        rate_data_readed = 0;
        testpressed = 0;
        beeppressed = 0;
        powerpressed = 0;
        powering = -1;
        deep_discharge = 0;
        timer_flag = 0;
        timer = new Timer();
        timer_power = new Timer();
    }

    public void create(Context c, View v, ups_thread thr) {
        context = c;
        upsthr = thr;
        menuLayout = v;
        initLayout();
    }

    /**
     * Both charts send clicks to onClickListener. The three menu buttons start grey and inactive,
     * and showLayout(0) hides everything until initDataLayout runs.
     */
    private void initLayout() {
        chart = (Chart) ups_view.findViewById(R.id.chartview);
        chart.setOnClickListener(onClickListener);
        ups_chart = (Ups) ups_view.findViewById(R.id.upschart);
        ups_chart.setOnClickListener(onClickListener);

        beepLayout = menuLayout.findViewById(R.id.beep_layout);
        beepImage = (ImageView)menuLayout.findViewById(R.id.beep_image);
        beepText = (TextView)menuLayout.findViewById(R.id.beep_text);
        beepImage.setImageResource(R.drawable.beep_gray);
        beepText.setText(R.string.menu_beep_off);
        beepText.setTextColor(Color.GRAY);
        beepLayout.setOnClickListener(null);

        testLayout = menuLayout.findViewById(R.id.test_layout);
        testImage = (ImageView)menuLayout.findViewById(R.id.test_image);
        testText = (TextView)menuLayout.findViewById(R.id.test_text);
        testLayout.setOnClickListener(onClickListener);
        testImage.setImageResource(R.drawable.test_gray);
        testText.setText(R.string.menu_test);
        testText.setTextColor(Color.GRAY);
        testLayout.setOnClickListener(null);

        powerLayout = menuLayout.findViewById(R.id.power_layout);
        powerImage = (ImageView)menuLayout.findViewById(R.id.power_image);
        powerText = (TextView)menuLayout.findViewById(R.id.power_text);
        powerImage.setImageResource(R.drawable.power_gray);
        powerText.setTextColor(Color.GRAY);
        showLayout(0);
    }

    /**
     * Flag 1 shows the chart chosen by show_mode; any other flag hides both charts. The menu
     * follows the same flag.
     */
    public void showLayout(int flag) {
        if (flag == 1) {
            if (show_mode == 0)
                ups_chart.setVisibility(View.VISIBLE);
            else
                chart.setVisibility(View.VISIBLE);
        } else {
            chart.setVisibility(View.GONE);
            ups_chart.setVisibility(View.GONE);
        }
        showMenu(flag);
    }

    /**
     * Clears menushow_enable, so every later showMenu hides all three buttons. Nothing in this
     * class sets it back to 1.
     */
    public void setmenu(int power) {
        menushow_enable = 0;
    }

    public void showMenu(int flag) {
        Log.i("mytest", String.format("menu is %d", menushow_enable));
        if (flag == 1 && menushow_enable == 1) {
            if ((func & 4) == 4)
                beepLayout.setVisibility(View.VISIBLE);
            else
                beepLayout.setVisibility(View.GONE);
            // func & 10 tests bits 2 and 8 together. For example, func 9 hides beep (9 & 4 = 0)
            // but shows test (9 & 10 = 8) and power (9 & 1 = 1).
            if ((func & 10) != 0)
                testLayout.setVisibility(View.VISIBLE);
            else
                testLayout.setVisibility(View.GONE);
            if ((func & 1) == 1)
                powerLayout.setVisibility(View.VISIBLE);
            else
                powerLayout.setVisibility(View.GONE);
        } else {
            beepLayout.setVisibility(View.GONE);
            testLayout.setVisibility(View.GONE);
            powerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * func is stored before showLayout, so showMenu already uses the new mask. The tag 61 request
     * starts the rating read that datashow repeats until it succeeds.
     */
    public void initDataLayout(String protocol, String upsID, int cm, int show) {
        func = cm;
        upsthr.request(61, "{ups_command:RTD;}");
        show_mode = show;
        showLayout(1);
    }

    /**
     * Only switches the visible chart; the show_mode field is left unchanged, so the next
     * showLayout(1) picks the view from that field.
     */
    public void show_mode(int show) {
        if (show == 0) {
            chart.setVisibility(View.GONE);
            ups_chart.setVisibility(View.VISIBLE);
            ups_chart.invalidate();
        } else {
            ups_chart.setVisibility(View.GONE);
            chart.setVisibility(View.VISIBLE);
            chart.invalidate();
        }
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
            case R.id.chartview:
                chart.show_data_rate();
                break;
            case R.id.upschart:
                ups_chart.show_data_rate();
                break;
            case R.id.beep_layout:
                String ups_q_command;
                // beep_silence 1 means the buzzer is silenced, so the press turns it on with BZON;
                // otherwise it sends BZOFF. datashow has no case for tag 55, so its answer is
                // ignored.
                if (beep_silence == 1)
                    ups_q_command = "{ups_command:BZON;}";
                else
                    ups_q_command = "{ups_command:BZOFF;}";
                Log.i("mytest", ups_q_command);
                upsthr.request(55, ups_q_command);
                // timer_flag tells MyTask which pressed flag to clear. A new press replaces only a
                // pending task of its own kind, so each command's flag is cleared.
                timer_flag = 1;
                if (timer != null) {
                    if (task != null && task.flag == timer_flag)
                        task.cancel();
                    task = new MyTask();
                    timer.schedule(task, 6000);
                }
                beeppressed = 1;
                showMenuStatus();
                break;
            case R.id.test_layout:
                // With func bit 8 set, the press only opens the deep discharge dialog; otherwise
                // the plain test command goes out at once.
                if ((func & 8) == 8) {
                    dialog_deep();
                } else {
                    upsthr.request(51, "{ups_command:T;}");
                    timer_flag = 2;
                    if (timer != null) {
                        if (task != null && task.flag == timer_flag)
                            task.cancel();
                        task = new MyTask();
                        timer.schedule(task, 6000);
                    }
                    testpressed = 1;
                }
                // testpressed is already 1 here on the plain test path, so this redraw greys the
                // test button right away.
                showMenuStatus();
                break;
            case R.id.power_layout:
                // The dialog does not block, so showMenuStatus redraws from the current state
                // before the user answers.
                dialog_on_off();
                showMenuStatus();
                break;
            default:
                break;
            }
        }
    };

    private void dialog_deep() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String title = context.getResources().getString(R.string.poweron_off_title) + " ";
        // deep_discharge comes from status bit 6 in checkStatus, so the title offers a start or a
        // cancel to match the running state.
        if (deep_discharge == 0)
            title = context.getResources().getString(R.string.menu_deep_start);
        else
            title = context.getResources().getString(R.string.menu_deep_cancel);
        builder.setTitle(title + " ?");
        builder.setMessage(" ");
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Starts a deep discharge when none is running, otherwise cancels it. Both take
                    // the plain test's tag 51, so a refusal never meets the power retries of tags
                    // 52 and 54.
                    if (deep_discharge == 0)
                        upsthr.request(51, "{ups_command:TL;}");
                    else
                        upsthr.request(51, "{ups_command:CT;}");
                    // The deep discharge command shares the test button's flag, so it is timed as
                    // a test press and greys the same button.
                    timer_flag = 2;
                    if (timer != null) {
                        if (task != null && task.flag == timer_flag)
                            task.cancel();
                        task = new MyTask();
                        timer.schedule(task, 6000);
                    }
                    testpressed = 1;
                }
            });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        AlertDialog ad = builder.create();
        ad.getWindow().setGravity(Gravity.CENTER);
        ad.getWindow().getAttributes().alpha = (float)0.6;
        ad.setCanceledOnTouchOutside(false);
        ad.show();
    }

    private void dialog_on_off() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String title = context.getResources().getString(R.string.poweron_off_title) + " ";
        // Any state other than 0 is titled as a power-off request, but the OK handler below acts
        // only in states 3 and 0.
        if (powering == 0)
            title = title + context.getResources().getString(R.string.menu_power_on);
        else
            title = title + context.getResources().getString(R.string.menu_power_off);
        builder.setTitle(title + " ?");
        builder.setMessage(" ");
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // State 3 sends SOFF with tag 52 and moves to 2. State 0 sends SON with tag 54
                    // and moves to 1. In other states nothing is sent and no timer starts.
                    if (powering == 3) {
                        upsthr.request(52, "{ups_command:SOFF;}");
                        powering = 2;
                    } else if (powering == 0) {
                        upsthr.request(54, "{ups_command:SON;}");
                        powering = 1;
                    }
                    if (powering == 1 || powering == 2) {
                        timer_flag = 3;
                        powerpressed = 1;
                        if (timer != null) {
                            if (task != null && task.flag == timer_flag)
                                task.cancel();
                            task = new MyTask();
                            // The power press is held for 10 s instead of the 6 s used by beep and
                            // test.
                            timer.schedule(task, 10000);
                        }

                        if (timer_power != null) {
                            // Any pending on/off check is cancelled, so only the newest request is
                            // reported 30 s later.
                            if (task_onoff != null)
                                task_onoff.cancel();
                            task_onoff = new MyTaskonoff();
                            timer_power.schedule(task_onoff, 30000);
                        }
                    }
                }
            });
        builder.setNegativeButton(R.string.dialog_cancel, null);

        AlertDialog ad = builder.create();
        ad.getWindow().setGravity(Gravity.CENTER);
        ad.getWindow().getAttributes().alpha = (float)0.6;
        ad.setCanceledOnTouchOutside(false);
        ad.show();
    }

    private void show_menu(int power, int test, int beep) {
        // In deep discharge mode, a running discharge is offered as a red cancel. Otherwise the
        // start is active only when power is 3 and mode is 3 or 8. A pending press greys the
        // button in either case.
        if ((func & 8) == 8) {
            if (deep_discharge == 1) {
                testImage.setImageResource(R.drawable.test);
                testText.setText(R.string.menu_deep_cancel);
                testText.setTextColor(Color.RED);
                testLayout.setOnClickListener(onClickListener);
            } else {
                testImage.setImageResource(R.drawable.test_gray);
                testText.setTextColor(Color.GRAY);
                testLayout.setOnClickListener(null);
                if (power == 3 &&
                    (mode == 3 || mode == 8)) {
                    testImage.setImageResource(R.drawable.test);
                    testText.setTextColor(Color.BLACK);
                    testLayout.setOnClickListener(onClickListener);
                }
                testText.setText(R.string.menu_deep_start);
            }
            if (testpressed == 1) {
                testImage.setImageResource(R.drawable.test_gray);
                testText.setTextColor(Color.GRAY);
                testLayout.setOnClickListener(null);
            }
        } else if (test == 1) {
            testImage.setImageResource(R.drawable.test);
            testText.setText(R.string.menu_test);
            testText.setTextColor(Color.BLACK);
            testLayout.setOnClickListener(onClickListener);
        } else {
            testImage.setImageResource(R.drawable.test_gray);
            // The grey plain test button reads "testing" while mode is 5.
            if (mode == 5)
                testText.setText(R.string.menu_testing);
            else
                testText.setText(R.string.menu_test);
            testText.setTextColor(Color.GRAY);
            testLayout.setOnClickListener(null);
        }
        if (beep == 1) {
            // The label shows the current buzzer state, while the press sends the opposite
            // command.
            if (beep_silence == 1) {
                beepImage.setImageResource(R.drawable.beep_off);
                beepText.setText(R.string.menu_beep_off);
            } else {
                beepImage.setImageResource(R.drawable.beep_on);
                beepText.setText(R.string.menu_beep_on);
            }
            beepLayout.setOnClickListener(onClickListener);
            beepText.setTextColor(Color.BLACK);
        } else {
            beepImage.setImageResource(R.drawable.beep_gray);
            beepLayout.setOnClickListener(null);
            beepText.setText(R.string.menu_beep_onoff);
            beepText.setTextColor(Color.GRAY);
        }
        // Only states 0 and 3 make the power button clickable; -1, 1 and 2 grey it.
        if (power == -1) {
            powerImage.setImageResource(R.drawable.power_gray);
            powerText.setText(R.string.menu_power_onoff);
            powerText.setTextColor(Color.GRAY);
            powerLayout.setOnClickListener(null);
        } else if (power == 0) {
            powerImage.setImageResource(R.drawable.power_on);
            powerText.setText(R.string.menu_power_on);
            powerText.setTextColor(Color.GREEN);
            powerLayout.setOnClickListener(onClickListener);
        } else if (power == 1) {
            powerImage.setImageResource(R.drawable.power_gray);
            powerText.setText(R.string.menu_power_booting);
            powerText.setTextColor(Color.GRAY);
            powerLayout.setOnClickListener(null);
        } else if (power == 2) {
            powerImage.setImageResource(R.drawable.power_gray);
            powerText.setText(R.string.menu_power_shutdowning);
            powerText.setTextColor(Color.GRAY);
            powerLayout.setOnClickListener(null);
        } else if (power == 3) {
            powerImage.setImageResource(R.drawable.power_off);
            powerText.setText(R.string.menu_power_off);
            powerText.setTextColor(Color.RED);
            powerLayout.setOnClickListener(onClickListener);
        }
    }

    private void showMenuStatus() {
        // In modes 3, 4, 8 and 10, state 2 is kept until shutdown is reported or MyTaskonoff
        // resets it. In modes 1 and 9, state 1 is kept while booting. Example: mode 3, shutdown 0
        // and powering 1 give 3.
        if (mode == 5 ||
                        mode == 6 ||
                        mode == 7)
                        powering = -1;
        else if (mode == 3 ||
                        mode == 4 ||
                        mode == 8 ||
                        mode == 10) {
                        if (shutdown == 1)
                        powering = 2;
                        else if (powering != 2)
                        powering = 3;
        } else if (mode == 1 ||
                mode == 9) {
            if (powering != 1)
                powering = 0;
        } else {
                        // Any other mode changes powering only when shutdown is set and the UPS is
                        // not booting; otherwise the previous state stands.
                        if (shutdown == 1 && powering != 1)
                        powering = 0;
        }
        int test = 0;
        // Example: func 7, mode 8, test_enable 1, shutdown 0, powering 3 and testpressed 0 give
        // test 1. Func bit 0x100 skips all of these checks.
        if ((func & 0x100) == 0x100)
                        test = 1;
        else if ((mode == 3 || mode == 8) &&
                        test_enable == 1 &&
                        shutdown == 0 &&
                        powering == 3 &&
                        testpressed == 0)
                        test = 1;
        int beep = 0;
        // The beep button is enabled only in mode 4 with the UPS on and no beep press pending.
        if (mode == 4 &&
                        shutdown == 0 &&
                        powering == 3 &&
                        beeppressed == 0)
                        beep = 1;
        show_menu(powering, test, beep);
    }

    public void datashow(int tag, String answer) {
        switch (tag) {
        // Any answer other than "(ACK", including null, sends the same command again at once, so
        // the request repeats until it is acknowledged.
        case 52:
            if (!"(ACK".equals(answer)) {
                upsthr.request(52, "{ups_command:SOFF;}");
            }
            break;
        case 54:
            if (!"(ACK".equals(answer)) {
                upsthr.request(54, "{ups_command:SON;}");
            }
            break;
        case 61:
            if (answer != null &&
                answer.startsWith("(")) {
                chart.rtdata(answer);
                int ret = ups_chart.rtdata(answer);
                if (ret > 0) {// get ups-batt-num.
                    ups_batt_num = ret;
                    rate_data_readed = 1;
                    showLayout(1);
                } else {
                    upsthr.request(61, "{ups_command:RTD;}");
                }
            } else {
                upsthr.request(61, "{ups_command:RTD;}");
            }
            break;
        case 70://qa status
            if (answer != null &&
                answer.startsWith("(")) {
                if (rate_data_readed == 0)
                    return;
                // The text after "(" is split on single spaces and needs at least 23 fields. Field
                // 18 is the battery voltage, a leading '-' there leaves it at 0, field 8 is the
                // output voltage and field 22 is the status bit string.
                String qad[] = answer.substring(1).split(" ");
                if (qad.length >= 23) {
                    ups_chart.qadata(answer);
                    chart.qadata(answer);
                    //checkStatus to get shutdown, mode, beep_silence
                    float ups_battery_volt = 0, output_volt;
                    if (qad[18].charAt(0) != '-' )
                        ups_battery_volt = Float.parseFloat(qad[18]);
                    output_volt = Float.parseFloat(qad[8]);
                    checkStatus(qad[22], ups_battery_volt, output_volt);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * A status shorter than 16 characters changes no field and skips the redraw.
     */
    private void checkStatus(String status, float ups_battery_volt, float output) {
        if (status.length() >= 16) {
            shutdown = (status.charAt(10) == '1')?1:0;
            beep_silence = (status.charAt(11) == '1')?1:0;
            // mode is a 4-bit value from status bits 12..15, most significant first.
            mode = 0;
            // Example: status characters 12 to 15 of "0011" give 0 + 0 + 2 + 1 = 3.
            for (int i = 0; i < 4; i++)
                if (status.charAt(i + 12) == '1')
                    mode += 1 << (3 - i);
            test_enable = 0;
            // The voltage is judged per battery. Example: 27.0 V over 2 batteries is 13.5, so test
            // is enabled; 25.0 V gives 12.5, so it is not.
            if ((ups_battery_volt / ups_batt_num) > 13.0)
                test_enable = 1;
            deep_discharge = 0;
            // Without func bit 8, deep_discharge stays 0, so the deep discharge dialog always
            // offers a start.
            if ((func & 8) == 8) {
                deep_discharge = (status.charAt(6) == '1')?1:0;
            }
            showMenuStatus();
        }
    }

    /**
     * Runs on the Timer's background thread and only resets a field. A greyed button therefore
     * stays grey until the next status answer calls showMenuStatus.
     */
    class MyTask extends TimerTask {
        final int flag = timer_flag;

        // Clears the pressed flag of its own command once its delay has passed.
        @Override
        public void run() {
            if (flag == 1)
                beeppressed = 0;
            if (flag == 2)
                testpressed = 0;
            if (flag == 3)
                powerpressed = 0;
        }
    }

    class MyTaskonoff extends TimerTask {
        // Reports the result of a pending power on/off request.
        @Override
        public void run() {
            // showMenuStatus may already have moved powering on: mode 3 turns a booting 1 into 3,
            // and then no dialog is shown. A state of 2 with shutdown still 1 stays 2 with no
            // dialog.
            if (powering == 1) {
                ups_view.show_power_dialog(1);
                powering = 0;
            } else if (powering == 2) {
                if (shutdown == 0) {
                    ups_view.show_power_dialog(0);
                    powering = 3;
                }
            }
        }
    }
}
