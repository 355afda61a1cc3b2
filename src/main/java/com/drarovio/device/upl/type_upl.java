/*
 * Runs the menu and chart screen for a UPS device. Status answers set whether a beep entry, a test
 * or deep-discharge entry and a power on/off entry are shown, greyed or clickable, and presses on
 * those entries become commands. create calls initLayout, which finds the chart through the
 * ups_view field, so init_view must set that field first. Answers reach datashow by request tag.
 * For tag 70, checkStatus decodes mode and flag fields, and showMenuStatus folds them into the
 * powering state before show_menu redraws. Timer tasks clear pressed flags after 6 or 10 s and
 * settle an unanswered power command after 30 s.
 */
package com.drarovio.device.upl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarovio.gdf;
import com.drarovio.ups.R;
import com.drarovio.ups.device_type;
import com.drarovio.ups.ups_thread;
import com.drarovio.ups.ups_view;

import java.util.Timer;
import java.util.TimerTask;

public class type_upl extends device_type {
    private Context context;
    private ups_view ups_view;
    private Upl upl_chart;
    private ups_thread upsthr;

    private View menuLayout;
    private View testLayout;
    private ImageView testImage;
    private TextView testText;
    private View beepLayout;
    private ImageView beepImage;
    private TextView beepText;
    private View powerLayout;
    private ImageView powerImage;
    private TextView powerText;
    private Timer timer;
    private Timer timer_power;
    private MyTask task;
    private MyTaskonoff task_onoff;
    private ImageView firm_update;
    /**
     * Capability bits from initDataLayout: 0x1 offers the power entry and 0x4 the beep entry, 0x2
     * or 0x8 offers the test entry, 0x8 turns that entry into deep discharge, and 0x100 keeps test
     * enabled in any state.
     */
    private int func;
    private int show_mode;
    /**
     * Only 1 lets showMenu reveal entries; setmenu sets it to 0 and init_view sets it back to 1.
     */
    private int menushow_enable;
    /**
     * Set to 1 by a test or deep-discharge press and by a beep press; each greys its entry until
     * MyTask resets it.
     */
    private int testpressed;
    private int beeppressed;
    /**
     * Power entry state: -1 unavailable, 0 off with power-on offered, 1 booting after SON, 2
     * shutting down after SOFF, 3 on with power-off offered.
     */
    private int powering;
    /**
     * This field and the four below it are refreshed by checkStatus from each accepted tag 70
     * answer.
     */
    private int beep_silence;
    private int test_enable;
    private int deep_discharge;
    private int shutdown;
    private int mode;

    public type_upl(){
        super();
        this.type="UPL";
        this.proto = null;
    }

    /**
     * Needs init_view to have run, because initLayout finds the chart through the ups_view field
     * set there.
     */
    @Override
    public void create( Context c,View view, ups_thread thr) {
        this.context = c;
        this.upsthr = thr;
        this.menuLayout = view;
        this.initLayout();
    }

    /**
     * Resets the flags to idle values; func 7 (0x1|0x2|0x4) shows power, test and beep entries
     * until initDataLayout stores the device's real mask.
     */
    @Override
    public void init_view(ups_view view){
        ups_view = view;
        show_mode = 0;
        func = 7;
        menushow_enable = 1;
        testpressed = 0;
        beeppressed = 0;
        // -1 keeps the power entry grey and unclickable until a status answer sets a real state.
        powering = -1;
        deep_discharge = 0;
        // This is the only place the timers are created. After timer_stop they stay null, so
        // init_view must run again before button presses can schedule their resets.
        this.timer = new Timer();
        this.timer_power = new Timer();
    }

    /**
     * The press handlers test the timer fields for null before scheduling, so after this call
     * commands still go out but no reset task is queued.
     */
    @Override
    public  void timer_stop(){
        if(this.timer != null){
            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
        }
        if(this.task != null){
            this.task.cancel();
            this.task = null;
        }
        if(this.timer_power != null){
            this.timer_power.cancel();
            this.timer_power.purge();
            this.timer_power = null;
        }
        if(this.task_onoff != null){
            this.task_onoff.cancel();
            this.task_onoff = null;
        }
    }

    /**
     * Every entry starts grey with no click listener, and the closing showLayout(0) hides the
     * chart and all three entries until initDataLayout calls showLayout(1).
     */
    private void initLayout(){
        upl_chart = (Upl) ups_view.findViewById(R.id.uplchart);
        upl_chart.setOnClickListener(onClickListener);

        beepLayout = this.menuLayout.findViewById(R.id.beep_layout);
        beepImage = (ImageView) this.menuLayout.findViewById(R.id.beep_image);
        beepText = (TextView) this.menuLayout.findViewById(R.id.beep_text);
        beepImage.setImageResource(R.drawable.beep_gray);
        beepText.setText(R.string.menu_beep_off);
        beepText.setTextColor(Color.GRAY);
        beepLayout.setOnClickListener(null);

        testLayout = this.menuLayout.findViewById(R.id.test_layout);
        testImage = (ImageView) this.menuLayout.findViewById(R.id.test_image);
        testText = (TextView) this.menuLayout.findViewById(R.id.test_text);
        testLayout.setOnClickListener(onClickListener);
        testImage.setImageResource(R.drawable.test_gray);
        testText.setText(R.string.menu_test);
        testText.setTextColor(Color.GRAY);
        testLayout.setOnClickListener(null);

        powerLayout = this.menuLayout.findViewById(R.id.power_layout);
        powerImage = (ImageView) this.menuLayout.findViewById(R.id.power_image);
        powerText = (TextView) this.menuLayout.findViewById(R.id.power_text);
        powerImage.setImageResource(R.drawable.power_gray);
        powerText.setTextColor(Color.GRAY);

        showLayout(0);
    }

    /**
     * Only 1 shows the chart and lets showMenu pick entries by func; any other value hides the
     * chart and, through showMenu, every entry.
     */
    @Override
    public void showLayout(int value){
        if(value == 1){
            upl_chart.setVisibility(View.VISIBLE);
        }else{
            upl_chart.setVisibility(View.GONE);
        }
        showMenu(value);
    }

    /**
     * The argument is not read: any call sets menushow_enable to 0, so later showMenu calls hide
     * every entry.
     */
    public void setmenu(int value){
        menushow_enable=0;
    }

    /**
     * Sets visibility only; show_menu decides clickability. Example: func 7 gives 7&0x4=4 for
     * beep, 7&0xA=2 for test and 7&0x1=1 for power, so all three show; func 0x100 matches none and
     * hides them all.
     */
    public void showMenu(int value){
        Log.i("mytest", String.format("menu is %d",menushow_enable));
        if (value == 1&&menushow_enable==1) {
            //检测到的设备支持的功能
            if ((func&0x0004)==0x04) {
                beepLayout.setVisibility(View.VISIBLE);
            } else {
                beepLayout.setVisibility(View.GONE);
            }
            if ((func&0x000A)!=0) {
                testLayout.setVisibility(View.VISIBLE);
            } else {
                testLayout.setVisibility(View.GONE);
            }
            if ((func&0x0001)==0x0001) {
                powerLayout.setVisibility(View.VISIBLE);
            } else {
                powerLayout.setVisibility(View.GONE);
            }
        } else {
            beepLayout.setVisibility(View.GONE);
            testLayout.setVisibility(View.GONE);
            powerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the capability mask and asks for real-time data under tag 61; datashow repeats that
     * request until the chart accepts an answer.
     */
    @Override
    public void initDataLayout(String proto,String sn,int func) {
        this.func = func;
        upsthr.request(61,"{ups_command:RTD;}");
        showLayout(1);
    }

    /**
     * Touches only the chart: 0 shows and redraws it, and any other value hides it, leaving the
     * menu entries as they are.
     */
    public void show_mode(int value){
        if(value == 0){
            upl_chart.setVisibility(View.VISIBLE);
            upl_chart.invalidate();
        }
        else {
            upl_chart.setVisibility(View.GONE);
        }
    }

    /**
     * Confirms a deep-discharge start or cancel. The title follows deep_discharge when the dialog
     * is built, while the OK handler reads it again when pressed.
     */
    private void dialog_deep(){
        String title=" ";
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String d_title=context.getResources().getString(R.string.poweron_off_title)+" ";
        String deep_title;
        if(deep_discharge == 0)
            deep_title = context.getResources().getString(R.string.menu_deep_start);
        else
            deep_title = context.getResources().getString(R.string.menu_deep_cancel);
        builder.setTitle(deep_title+" ?");
        builder.setMessage(title);
        builder.setIcon(android.R.drawable.ic_dialog_info);

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.setPositiveButton(R.string.dialog_ok, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Starts deep discharge when none is active, otherwise cancels it. testpressed
                // greys the entry until the 6 s task clears it.
                // Both go out with the test tag, so datashow does not take their answers for
                // those of a power command.
                if(deep_discharge == 0) {
                    upsthr.request(51, "{ups_command:TL;}" );
                } else {
                    upsthr.request(51,"{ups_command:CT;}");
                }
                if (timer != null) {
                    if (task != null) {
                        task.cancel();
                    }
                    task = new MyTask();
                    timer.schedule(task, 6000);
                }
                testpressed = 1;
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        AlertDialog dlg=builder.create();
        dlg.getWindow().setGravity(Gravity.CENTER);
        dlg.getWindow().getAttributes().alpha = 0.6f;
        // Outside touches are ignored, so only OK or Cancel closes the dialog.
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    /**
     * Asks to confirm a power change; powering 0 titles it power on, and any other value titles it
     * power off.
     */
    private void dialog_on_off(){
        String title=" ";
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String d_title=context.getResources().getString(R.string.poweron_off_title)+" ";
        if(powering == 0)
            d_title+= context.getResources().getString(R.string.menu_power_on);
        else
            d_title+= context.getResources().getString(R.string.menu_power_off);

        builder.setTitle(d_title+" ?");
        builder.setMessage(title);
        builder.setIcon(android.R.drawable.ic_dialog_info);

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.setPositiveButton(R.string.dialog_ok, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // powering is read again when OK is pressed. 3 sends SOFF under tag 52 and 0 sends
                // SON under tag 54; any other state sends nothing and schedules no task.
                if(powering == 3)
                {
                    upsthr.request(52, "{ups_command:SOFF;}");
                    powering = 2;
                }
                else if(powering == 0) {
                    upsthr.request(54,"{ups_command:SON;}");
                    powering = 1;
                }

                // The 10 s task replaces any pending beep or test reset and clears those flags
                // itself.
                if(powering == 1 || powering == 2) {
                    if (timer != null) {
                        if (task != null) {
                            task.cancel();
                        }
                        task = new MyTask();
                        timer.schedule(task, 10000);
                    }
                    // If no status answer moves powering out of 1 or 2 within 30 s, MyTaskonoff
                    // acts on the state still held.
                    if(timer_power != null) {
                        if (task_onoff != null) {
                            task_onoff.cancel();
                        }
                        task_onoff = new MyTaskonoff();
                        timer_power.schedule(task_onoff, 30000);	//30s rsp timeout
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        AlertDialog dlg=builder.create();
        dlg.getWindow().setGravity(Gravity.CENTER);
        dlg.getWindow().getAttributes().alpha = 0.6f;
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }


    /**
     * Draws the three entries from the given power state and test and beep flags; power 0 and 3
     * are the only clickable power states.
     */
    private void show_menu(int power,int test,int beep) {
        // In deep-discharge mode the test argument is not used. An active discharge shows a red
        // cancel entry; otherwise start is clickable only with power 3 in battery (3) or bypass
        // (8) mode, and testpressed greys either.
        if((func&8) == 8){
            if(deep_discharge == 1) {
                testImage.setImageResource(R.drawable.test);
                testText.setText(R.string.menu_deep_cancel);
                testText.setTextColor(Color.RED);
                testLayout.setOnClickListener(onClickListener);
            }
            else{
                testImage.setImageResource(R.drawable.test_gray);
                testText.setTextColor(Color.GRAY);
                testLayout.setOnClickListener(null);
                if(power == 3){
                    if(mode == 3 || mode == 8  ) {
                        testImage.setImageResource(R.drawable.test);
                        testText.setTextColor(Color.BLACK);
                        testLayout.setOnClickListener(onClickListener);
                    }
                }
                testText.setText(R.string.menu_deep_start);
            }
            if(testpressed == 1){
                testImage.setImageResource(R.drawable.test_gray);
                testText.setTextColor(Color.GRAY);
                testLayout.setOnClickListener(null);
            }
        }
        else{
            // For a plain test, mode 5 labels the grey entry as testing in progress.
            if(test == 1) {
                testImage.setImageResource(R.drawable.test);
                testText.setText(R.string.menu_test);
                testText.setTextColor(Color.BLACK);
                testLayout.setOnClickListener(onClickListener);
            }
            else{
                testImage.setImageResource(R.drawable.test_gray);
                if(mode==5){//selfcheck
                    testText.setText(R.string.menu_testing);
                }else{
                    testText.setText(R.string.menu_test);
                }
                testText.setTextColor(Color.GRAY);
                testLayout.setOnClickListener(null);
            }
        }
        // When beep is clickable, silenced (beep_silence 1) shows the off icon, and a click then
        // sends BZON.
        if(beep == 1) {
            if(beep_silence == 1){
                beepImage.setImageResource(R.drawable.beep_off);
                beepText.setText(R.string.menu_beep_off);
            }
            else{
                beepImage.setImageResource(R.drawable.beep_on);
                beepText.setText(R.string.menu_beep_on);
            }
            beepLayout.setOnClickListener(onClickListener);
            beepText.setTextColor(Color.BLACK);
        }
        else{
            beepImage.setImageResource(R.drawable.beep_gray);
            beepLayout.setOnClickListener(null);
            beepText.setText(R.string.menu_beep_onoff);
            beepText.setTextColor(Color.GRAY);
        }
        // A power value outside -1..3 leaves the entry as it was last drawn.
        if(power == -1){
            powerImage.setImageResource(R.drawable.power_gray);
            powerText.setText(R.string.menu_power_onoff);
            powerText.setTextColor(Color.GRAY);
            powerLayout.setOnClickListener(null);
        }
        else if(power == 0) {	//powering = 0
            powerImage.setImageResource(R.drawable.power_on);
            powerText.setText(R.string.menu_power_on);
            powerText.setTextColor(Color.GREEN);
            powerLayout.setOnClickListener(onClickListener);
        } else if(power == 1) {	//powering = 1
            powerImage.setImageResource(R.drawable.power_gray);
            powerText.setText(R.string.menu_power_booting);
            powerText.setTextColor(Color.GRAY);
            powerLayout.setOnClickListener(null);
        } else if(power == 2) {	//powering = 2
            powerImage.setImageResource(R.drawable.power_gray);
            powerText.setText(R.string.menu_power_shutdowning);
            powerText.setTextColor(Color.GRAY);
            powerLayout.setOnClickListener(null);
        } else if(power == 3) {	//powering = 3
            powerImage.setImageResource(R.drawable.power_off);
            powerText.setText(R.string.menu_power_off);
            powerText.setTextColor(Color.RED);
            powerLayout.setOnClickListener(onClickListener);
        }
    }

    /**
     * Maps mode, shutdown and the current powering to a new powering value, then derives the test
     * and beep flags from it.
     */
    private void showMenuStatus(){
        int test,beep;
        switch (mode) {
            case 5: //self-check mode
            case 6: //boost mode
            case 7: //buck mode
            {
                powering = -1;
            }break;
            // Line or standby mode means output off. A booting state (1) is kept, so the power
            // entry stays grey until the mode changes or MyTaskonoff reverts it.
            case 9: //line mode
            case 1: //standby
            {
                if(powering != 1) {
                    powering = 0;
                }
            }break;
            // In output-on modes, a set shutdown bit forces 2; otherwise 3, except that 2 is kept
            // while the device has not yet reported shutdown. Example: mode 3, shutdown 0 and
            // powering 0 give 3.
            case 8: //bypass mode
            case 3: //bat mode
            case 4: //test mode
            case 10: //test end mode
            {
                if(shutdown == 1) {
                    powering = 2;
                } // shut_down
                else if(powering != 2){
                    powering = 3;
                } // power_on
            }break;
            // Other modes change powering only when shutdown is set, to 0 unless booting; with
            // shutdown 0 it stays as it was.
            default:
            {
                if(shutdown == 1) {
                    if(powering != 1) {
                        powering = 0;
                    }
                } // shut_down
            }break;
        }

        // Example: func 0x3 with mode 3, test_enable 1, shutdown 0, powering 3 and no pending
        // press gives test 1; func bit 0x100 gives 1 in any state.
        if(((func&0x0100) == 0x0100) || ((mode == 3 || mode == 8) && test_enable == 1 && shutdown == 0 && powering == 3 	 &&  testpressed == 0)){
            test = 1;
        } else{
            test = 0;
        }

        // Beep is offered only in mode 4 with output on and no beep press waiting for its reset.
        if(mode == 4 && shutdown == 0 && powering == 3  &&  beeppressed == 0)
        {
            beep = 1;
        }
        else{
            beep = 0;
        }
        show_menu(powering,test,beep);
    }

    /**
     * cmd is the tag the request went out with, so answers are matched to commands by tag alone.
     */
    @Override
    public void datashow(int cmd,String str) {
        String answer =gdf.get_field(str,"ups_answer");
        // An empty answer, or one without the field, is dropped without re-requesting.
        if(answer == null || answer.isEmpty()) {
            return;
        }
        switch (cmd) {
            case 61:	//real_time data
            {
                // A 0 from rtdata repeats the request at once; any other result shows the chart
                // and entries.
                if(upl_chart.rtdata(answer)==0){
                    upsthr.request(61,"{ups_command:RTD;}");
                }
                else{
                    showLayout(1);
                }
            }	break;
            case 70:
            {	//q1 data
                upl_chart.qadata(answer);
                // While the chart reports not ready or a serial error, status is left undecoded
                // and the menu keeps its last state.
                if(upl_chart.ups_ready == 0 || upl_chart.rs232_error == 1) return;
                checkStatus();
            }	break;
            case 52:	//shutdown
            {
                // Anything other than the exact text (ACK resends SOFF under the same tag, once
                // for each such answer.
                if(!answer.equals("(ACK")) {
                    upsthr.request(52,"{ups_command:SOFF;}");
                }
            }	break;
            case 54:	//power on
            {
                // Same rule as for shutdown: each answer other than (ACK resends SON.
                if(!answer.equals("(ACK")) {
                    upsthr.request(54,"{ups_command:SON;}");
                }
            }break;
            // Answers to tag 51 test and tag 55 beep commands end here and are not acted on.
            default:
                break;
        }
    }
    private void checkStatus() {
        // Example: ups_status 0xC3 gives shutdown 1 (bit 6), beep_silence 1 (bit 7) and mode 3
        // (low nibble).
        shutdown = (upl_chart.ups_status >> 6)& 0x01;	//bit6
        beep_silence = (upl_chart.ups_status >> 7)& 0x01;	//bit7
        mode = upl_chart.ups_status & 0x0f;

        // battery divided by rate_batt_num must be strictly above 130: "264" over 2 gives 132 and
        // enables, while "260" over 2 gives 130 and does not. A non-numeric battery string makes
        // parseInt throw NumberFormatException.
        test_enable = (Integer.parseInt(upl_chart.battery)/upl_chart.rate_batt_num > 130) ? 1 : 0;

        // Reset on every answer, so without func bit 8 deep_discharge always reads 0.
        deep_discharge = 0;
        if((func&8) == 8){
            deep_discharge = (upl_chart.ups_status >> 10)& 0x01;
        }
        showMenuStatus();
    }
    /**
     * Shared by the chart and all three menu entries; show_menu attaches or removes it per entry,
     * and the view id picks the action.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String str;
            switch (v.getId()) {
                case R.id.beep_layout:
                    // Sends the opposite of the reported beep state under tag 55: silenced sends
                    // BZON, otherwise BZOFF.
                    if(beep_silence == 1){
                        str = "{ups_command:BZON;}";
                    } else {
                        str = "{ups_command:BZOFF;}";
                    }
                    Log.i("mytest",str);
                    upsthr.request(55,str);
                    // A new press cancels the pending task; the task that replaces it clears every
                    // pressed flag.
                    if (timer != null) {
                        if (task != null) {
                            task.cancel();
                        }
                        task = new MyTask();
                        timer.schedule(task, 6000);
                    }
                    beeppressed = 1;
                    showMenuStatus();
                    break;
                case R.id.power_layout:
                    dialog_on_off();
                    // The dialog does not block, so this redraw runs before the user answers and
                    // shows the unchanged state. The OK handler does not redraw and leaves that to
                    // the next status answer.
                    showMenuStatus();
                    break;
                case R.id.test_layout:
                    // With func bit 8 the press only opens the confirm dialog; otherwise T goes
                    // out at once under tag 51.
                    if((func&8) == 8)
                        dialog_deep();
                    else {
                        upsthr.request(51,"{ups_command:T;}");
                        if (timer != null) {
                            if (task != null) {
                                task.cancel();
                            }
                            task = new MyTask();
                            timer.schedule(task, 6000);
                        }
                        testpressed = 1;
                    }
                    showMenuStatus();
                    break;
                case R.id.uplchart:
                    upl_chart.show_data_rate();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs on the Timer thread and only clears the pressed flags, also that of a press whose task
     * a later press cancelled. The menu is redrawn on the next status poll.
     */
    class MyTask extends TimerTask {
        @Override
        public void run() {
            beeppressed = 0;
            testpressed = 0;
        }
    }

    /**
     * Runs on the timer_power thread 30 s after a confirmed power command. If still booting (1),
     * it calls show_power_dialog(1) and falls back to 0. If still shutting down (2) with the
     * shutdown bit unset, it calls show_power_dialog(0) and returns to 3. Any other state is left
     * alone.
     */
    class MyTaskonoff extends TimerTask {	//power on/off timeout
        @Override
        public void run(){
            if(powering == 1){
                ups_view.show_power_dialog(1);
                powering = 0;
            }
            else if(powering == 2) {
                if(shutdown == 0) {
                    ups_view.show_power_dialog(0);
                    powering = 3;
                }
            }
        }
    }

}
