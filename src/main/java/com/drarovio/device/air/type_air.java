/*
 * Drives an air-conditioner screen: taps on a chart view are mapped to key codes, and each key
 * becomes either a local temperature/humidity edit or a power on/off confirmation. Confirmed
 * changes go out as command strings through the ups_thread, and realtime packets parsed in
 * datashow refresh the status string, the setpoints and the chart. Int flags plus one-shot Timer
 * tasks form a small state machine in which a pending command blocks more input until the device
 * reports a change or a timeout clears it. init_view must run before create and before any tap,
 * because it creates the timers and sets the defaults; timer_stop cancels them all.
 */
package com.drarovio.device.air;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.icu.math.BigDecimal;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.drarovio.gdf;
import com.drarovio.tools;
import com.drarovio.ups.R;
import com.drarovio.ups.device_type;
import com.drarovio.ups.ups_thread;
import com.drarovio.ups.ups_view;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Device type registered as "AIR" with no protocol object.
 */
public class type_air extends device_type {
    private ups_view ups_view;

    /**
     * Three-character status from the device: char 0 is the power state ('0' off, '1' on, as the
     * power keys use it), char 1 equal to '1' blocks edits and power-on, and char 2 equal to '1'
     * ignores all taps; "100" is the fallback.
     */
    private String air_status;
    private Air airChart;
    /**
     * Setpoints being shown and edited; datashow overwrites them from the device only while
     * oldprogram is 0.
     */
    private float air_temp,air_humi;
    /**
     * Last setpoints received from the device, compared with air_temp/air_humi to decide whether
     * an edit needs confirming.
     */
    private float old_air_temp,old_air_humi;
    /**
     * Power digit captured when a power command is confirmed; datashow treats a different incoming
     * digit as proof the device switched.
     */
    private int air_run_status;

    /**
     * Capability mask; in the low byte 0x01 allows power keys, 0x02 humidity keys and 0x04
     * temperature keys.
     */
    private int func;
    /**
     * Each flag is set when a chart control was disabled for a pending command, so datashow
     * re-enables that control exactly once after the matching busy flag clears.
     */
    private int flagSw,flagTmp,flagHumi;
    /**
     * oldprogram holds the key of the edit in progress (1-2 temperature, 3-4 humidity, 0 none);
     * swing_onoff is the requested power action (1 off, 2 on); powerpressed and
     * adjustTmp/adjustHumi are 1 while a command awaits the device.
     */
    private int oldprogram,swing_onoff,powerpressed,adjustTmp,adjustHumi;

    private Context context;

    /**
     * timerSw clears powerpressed after 10 s; timerSwDelay re-prompts through ups_view after 20 s
     * unless datashow sees the switch first.
     */
    private Timer timerSw,timerSwDelay ;
    private MyTaskSw taskSw;
    private MyTaskonoff taskSwDelay;

    private Timer timerTmp,timerHumi;
    private MyTaskTmp taskTmp;
    private MyTaskHumi taskHumi;

    /**
     * timerDelay sets flagDelay after 6 s without a key; adjustenable stays 0 until the first
     * valid realtime packet, keeping taps ignored until then.
     */
    private Timer timerDelay;
    private int flagDelay,adjustenable;
    private MyTaskDelay taskDelay;
    private ups_thread upsthr;

    /**
     * One-shot task that clears the temperature busy flag, so keys 1/2 work again and datashow
     * re-enables the temperature control.
     */
    class MyTaskTmp extends TimerTask{
        @Override
        public void run() {
            try
            {
                adjustTmp = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class MyTaskHumi extends TimerTask{
        @Override
        public void run() {
            try
            {
                adjustHumi = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fires after 6 s of key inactivity; from then on datashow disables both adjust controls on
     * every packet until air_adjust clears flagDelay.
     */
    class MyTaskDelay extends TimerTask{
        @Override
        public void run() {
            try
            {
                flagDelay = 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Timeout for a power command: clears powerpressed so taps are accepted again and datashow
     * re-enables the switch via flagSw.
     */
    class MyTaskSw extends TimerTask{
        @Override
        public void run() {
            try
            {
                powerpressed = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs 20 s after a power confirmation unless datashow cancels it; passes 1 to ups_view for a
     * pending power-on (swing_onoff 2) and 0 for a pending power-off.
     */
    class MyTaskonoff extends TimerTask{
        @Override
        public void run() {
            try
            {
                if( swing_onoff == 2 )
                    ups_view.show_power_dialog(1);
                else if( swing_onoff == 1 )
                    ups_view.show_power_dialog(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels and nulls every timer and task; the scheduling code checks each timer for null, so
     * after this no task is scheduled again until init_view recreates the timers.
     */
    @Override
    public void timer_stop()
    {

        if (timerSw != null) {
            timerSw.cancel();
            timerSw.purge();
            timerSw = null;
        }
        if (timerTmp != null) {
            timerTmp.cancel();
            timerTmp.purge();
            timerTmp = null;
        }
        if (timerHumi != null) {
            timerHumi.cancel();
            timerHumi.purge();
            timerHumi = null;
        }
        if (timerDelay!=null){
            timerDelay.cancel();
            timerDelay.purge();
            timerDelay=null;
        }
        if (taskSw != null) {
            taskSw.cancel();
            taskSw = null;
        }

        if (taskTmp != null) {
            taskTmp.cancel();
            taskTmp =null;
        }

        if (taskHumi != null) {
            taskHumi.cancel();
            taskHumi = null;
        }

        if (taskDelay != null) {
            taskDelay.cancel();
            taskDelay = null;
        }

        if(timerSwDelay != null)
        {
            timerSwDelay.cancel();
            timerSwDelay.purge();
            timerSwDelay =null;
        }
        if( taskSwDelay != null )
        {
            taskSwDelay.cancel();
            taskSwDelay = null;
        }
    }

    public type_air()
    {
        this.type = "AIR";
        this.proto = null;
    }

    @Override
    public void init_view(ups_view view)
    {
        this.ups_view = view;
        // 0x07 enables power, humidity and temperature keys until initDataLayout supplies the
        // device's real mask.
        func = 0x07;
        air_status = "100";
        flagSw=flagTmp=flagHumi=0;
        oldprogram=swing_onoff=powerpressed=adjustTmp=adjustHumi=0;
        adjustenable=0;
        timerSw=new Timer();
        timerTmp=new Timer();
        timerHumi=new Timer();
        timerDelay=new Timer();
        timerSwDelay = new Timer();
    }

    /**
     * Shows the return button, hides the passed-in view and styles the title bar; the chart stays
     * hidden until initDataLayout calls showLayout(1).
     */
    @Override
    public void create(Context context,View view,ups_thread thr) {
        this.context = context;
        this.upsthr = thr;

        View return_view = this.ups_view.findViewById(R.id.air_return);
        return_view.setVisibility(View.VISIBLE);
        return_view.setOnClickListener(onClickListener);
        view.setVisibility(View.GONE);

        View title_view = this.ups_view.findViewById(R.id.view_top);
        title_view.setBackgroundColor(0xff006e9f);

        TextView textView = this.ups_view.findViewById(R.id.caption);
        textView.setTextColor(0xFFFFFFFF);
        textView.setTextSize(20);

        this.initLayout();
    }

    private void initLayout() {
        airChart = this.ups_view.findViewById(R.id.airview);
        airChart.setBackgroundColor(0xfff6f7f7);
        airChart.setOnTouchListener(onTouchListener);
        this.showLayout(0);
    }

    public void setmenu(int func)
    {
    }

    public void showMenu(int stat)
    {
    }

    /**
     * Only stat 1 shows the chart; any other value hides it.
     */
    @Override
    public void showLayout(int stat)
    {
        if( stat == 1 ){
            airChart.setVisibility(View.VISIBLE);

        }
        else
            airChart.setVisibility(View.GONE);

        this.showMenu(stat);
    }

    @Override
    public void initDataLayout(String name, String info, int func)
    {
        // Stores the full mask but only its low byte reaches the chart and the key checks.
        this.func = func;
        airChart.rtdata(func & 0xff);
        this.showLayout(1);
    }

    View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if( v.getId() == R.id.air_return )
            {
                ups_view.back_exit();
            }
        }
    };

    /**
     * Acts only on ACTION_UP and returns true so the chart consumes the whole gesture; screen
     * pixels become chart design coordinates through getValue, e.g. x 300 with scale_startx 30 and
     * scale 0.5 gives 540.
     */
    View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if( event.getAction() == MotionEvent.ACTION_UP )
            {
                int x = (int)event.getX();
                int y = (int)event.getY();

                x = getValue(x, airChart.scale_startx, airChart.scale);
                y = getValue(y, airChart.scale_starty, airChart.scale);

                fun_key(x, y);
            }

            return true;
        }
    };

    /**
     * Confirms an edited setpoint: oldprogram 1-2 means temperature, 3-4 humidity, and anything
     * else shows nothing. Both buttons reset oldprogram to 0, so the next realtime packet reloads
     * the setpoints and a cancelled edit is overwritten by the device values.
     */
    private void air_adjust_ok()
    {
        if( this.oldprogram == 0 || this.oldprogram > 4 ){
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);

        String title_msg = this.context.getResources().getString(R.string.air_dialog_sure_title)+" ";

        if( this.oldprogram < 3 )
        {
            title_msg+=this.context.getResources().getString(R.string.air_dialog_tmp);
            // The title uses the default locale, while the command below forces Locale.US so the
            // device always receives a dot as the decimal separator.
            title_msg+=String.format("%.1f \u63b3C", air_temp);
        }
        else
        {
            title_msg+=this.context.getResources().getString(R.string.air_dialog_humi);
            title_msg+=String.format("%.1f %cRH", air_humi,'%');
        }

        title_msg = title_msg + " ?";

        builder.setTitle(title_msg);
        builder.setMessage(" ");
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if( oldprogram < 3 )
                {
                    String cmd = String.format(Locale.US, "{ups_command:AIR_TMP;value:%.1f;}", air_temp);
                    upsthr.request(52, cmd);
                }
                else {

                    String cmd = String.format(Locale.US, "{ups_command:AIR_HUMI;value:%.1f;}", air_humi);
                    upsthr.request(54, cmd);
                }

                // Marks the setting busy, disables its chart control and restarts a 10 s task that
                // clears the busy flag if no packet does it first; the old task is cancelled so
                // only one timeout runs.
                if (oldprogram < 3 )
                {
                    adjustTmp = 1;
                    flagTmp = 1;
                    airChart.adjustTmpEnable(1);

                    if (timerTmp != null)
                    {
                        if (taskTmp != null)
                        {
                            taskTmp.cancel();
                        }

                        taskTmp = new MyTaskTmp();
                        timerTmp.schedule(taskTmp,10*1000);
                    }
                }
                else
                {
                    adjustHumi = 1;
                    flagHumi = 1;
                    airChart.adjustHumiEnable(1);

                    if (timerHumi != null)
                    {
                        if (taskHumi != null)
                        {
                            taskHumi.cancel();
                        }

                        taskHumi = new MyTaskHumi();
                        timerHumi.schedule(taskHumi,10*1000);
                    }
                }

                oldprogram = 0;
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if( oldprogram < 3 )
                {
                    adjustTmp = 0;
                    airChart.adjustTmpEnable(adjustTmp);
                }
                else
                {
                    adjustHumi = 0;
                    airChart.adjustHumiEnable(adjustHumi);
                }

                oldprogram = 0;
            }
        });
        AlertDialog alertDialog = builder.create();
        WindowManager.LayoutParams layoutParams = alertDialog.getWindow().getAttributes();
        layoutParams.alpha = 0.6f;
        alertDialog.getWindow().setGravity(Gravity.CENTER);
        // Taps outside the dialog do not dismiss it, so a button normally decides and resets
        // oldprogram.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Edit state machine. Keys 1-4 step the setpoint by 1 within 0-45 for temperature and 0-80 for
     * humidity; any other key in the same group (including 0 for a tap outside all keys) commits a
     * changed value through air_adjust_ok. Example: temp 24, key 1 twice gives 26, then key 0
     * finds 26 != 24 and opens the dialog.
     */
    private void air_adjust(int adjust)
    {
        if( oldprogram == 0 )
        {
            oldprogram = adjust;
        }

        // Still 0 only when a non-key tap arrives with no edit in progress.
        if( oldprogram == 0 ) return;

        if( oldprogram < 3 ) {
            if (adjust == 1)
            {
                if( air_temp < 45.0f )
                {
                    air_temp+=1.0f;
                    airChart.adjustTmp(air_temp);
                }
            }
            else if (adjust == 2)
            {
                if( air_temp > 0.0f )
                {
                    air_temp-=1.0f;
                    airChart.adjustTmp(air_temp);
                }
            }
            else {
                // Switching to a humidity key with an unchanged temperature falls through and
                // starts a humidity edit instead of confirming.
                if( old_air_temp != air_temp ){
                    if (timerDelay != null) {

                        if (taskDelay != null)
                            taskDelay.cancel();

                        oldprogram = 1;
                        air_adjust_ok();
                        return;
                    }
                }
            }
        }
        else
        {
            if (adjust == 3)
            {
                if( air_humi < 80.0f  )
                {
                    air_humi+=1.0f;
                    airChart.adjustHumi(air_humi);
                }
            }
            else if (adjust == 4)
            {
                if( air_humi > 0.0f  )
                {
                    air_humi-=1.0f;
                    airChart.adjustHumi(air_humi);
                }
            }
            else {
                if( old_air_humi != air_humi  ) {
                    if (timerDelay != null)
                    {

                        if (taskDelay != null)
                            taskDelay.cancel();

                        oldprogram = 3;
                        air_adjust_ok();
                        return;
                    }
                }
            }
        }

        // A non-zero oldprogram also freezes setpoint refresh in datashow for the length of the
        // edit.
        oldprogram = adjust;

        // Restarts the 6 s inactivity timeout and clears flagDelay so datashow stops disabling the
        // controls.
        if (timerDelay != null)
        {
            if (taskDelay != null)
                taskDelay.cancel();

            taskDelay = new MyTaskDelay();
            timerDelay.schedule(taskDelay,6*1000);
            flagDelay=0;
        }
    }

    private  void air_key_function(int key)
    {
        // keys 1/2: temperature up/down, 3/4: humidity up/down, 5: power on, 6: power off
        int func_1 = this.func&0xff;
        // Digit from status char 1; a value of 1 blocks power-on and every non-power key, but
        // power-off (key 6) still passes.
        char status = this.air_status.charAt(1);
        int   status_1 = status-'0';

        // Power keys need capability bit 0x01 and leave swing_onoff at 1 for off or 2 for on.
        if( key == 5 || key == 6 ){
            if( (func_1&0x01) != 0 )
            {
                swing_onoff= 0;
                if( key == 6 )
                    swing_onoff = 1;
                if( key == 5 )
                {
                    if( status_1 ==  1)
                    {
                        return;
                    }

                    swing_onoff = 2;
                }
            }
            else {
                return;
            }
        }
        else {

            if (status_1 == 1) {
                return;
            }

            // Temperature keys need bit 0x04 and no pending temperature command; humidity keys
            // below need bit 0x02 likewise.
            if (key == 1 || key == 2) {
                if ((func_1 & 0x04) == 0)
                    return;

                if (adjustTmp == 1) {
                    return;
                }
            }

            if (key == 3 || key == 4) {
                if ((func_1 & 0x02) == 0)
                    return;

                if (adjustHumi == 1) {
                    return;
                }
            }

            // Key 0 (no key hit) also reaches air_adjust, where it can commit an edit.
            air_adjust(key);
            return;
        }

        // Only reached for an accepted power key, where swing_onoff is always 1 or 2.
        if( swing_onoff > 0 )
            dialog_on_off();
    }

    /**
     * Hit-tests a tap in chart coordinates against 180-unit wide button rectangles, after
     * rejecting taps on communication failure, before the first data packet and while a power
     * command is pending.
     */
    private void fun_key(int x,int y)
    {
        int key = 0;

        if( this.air_status.charAt(2) == '1' ) { //Communications failure
            return;
        }

        if( adjustenable == 0 )
        {
            return;
        }

        if( powerpressed == 1 )
            return ;

        if( y > 25 && y < 205 )  //  temp + - position
        {
            if( x > 30 && x < 210 ) // key = 1
            {
                key= 1;
            }
            else if( x > 510 && x < 690 )
            {
                key= 2;
            }
        }
        else if( y> 1245 && y < 1425 )  //  humi + - position
        {
            if( x > 390 && x < 570 )
            {
                key= 4;
            }
            else if( x > 890 && x < 1070 )
            {
                key =3;
            }
        }
        else if( y > 1455 && y < 1545 )
        {
            // Power on and off share one row: the left half is active only when the device is off,
            // the right half only when it is on.
            if( x > 360 && x < 540 && this.air_status.charAt(0) == '0' ) //device off: power on key
                key = 5;
            else if( x > 540 && x < 720 && this.air_status.charAt(0) == '1')
                key = 6;
        }

        air_key_function(key);
    }

    /**
     * Returns (x - x1) / x2 rounded half-up to two decimals, then truncated to int by intValue;
     * e.g. x 100, x1 10, x2 0.75 gives 120.00 and so 120.
     */
    private int getValue(int x, float x1 , float x2)
    {
        String s1 = Double.toString(x- x1);
        BigDecimal b1 = new BigDecimal(s1);
        String s2 = Double.toString(x2);
        BigDecimal b2 = new BigDecimal(s2);
        BigDecimal b3 = b1.divide(b2,2,BigDecimal.ROUND_HALF_UP);
        return b3.intValue();
    }

    /**
     * Confirms power off (swing_onoff 1) or on; cancelling only closes the dialog, leaving
     * swing_onoff to be overwritten by the next power key.
     */
    private void dialog_on_off()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);

        String title_msg = this.context.getResources().getString(R.string.poweron_off_title)+" ";

        if( this.swing_onoff == 1 )
            title_msg+=this.context.getResources().getString(R.string.menu_power_off);
        else
            title_msg+=this.context.getResources().getString(R.string.menu_power_on);

        title_msg = title_msg + " ?";

        builder.setTitle(title_msg);
        builder.setMessage(" ");
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Off goes out with request code 52 and value 0, on with code 54 and value 1.
                if( swing_onoff == 1 ){
                    String cmd = "{ups_command:AIR_SW;value:0;}";
                    upsthr.request(52, cmd);
                }
                else if( swing_onoff == 2 ){
                    String cmd ="{ups_command:AIR_SW;value:1;}";
                    upsthr.request(54, cmd);
                }

                // Records the current power digit and blocks taps via powerpressed; the 10 s task
                // lifts the block, and the 20 s task re-prompts if the device never reports the
                // switch.
                flagSw = 1;
                air_run_status = air_status.charAt(0)-'0';
                powerpressed = 1;
                airChart.swenable(powerpressed);

                if (timerSw != null) {
                    if (taskSw != null) {
                        taskSw.cancel();
                    }

                    taskSw = new MyTaskSw();
                    timerSw.schedule(taskSw,10*1000);
                }

                if( timerSwDelay != null )
                {
                    if( taskSwDelay != null )
                        taskSwDelay.cancel();

                    taskSwDelay = new MyTaskonoff();
                    timerSwDelay.schedule(taskSwDelay,20*1000);
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        AlertDialog alertDialog = builder.create();
        WindowManager.LayoutParams layoutParams = alertDialog.getWindow().getAttributes();
        layoutParams.alpha = 0.6f;
        alertDialog.getWindow().setGravity(Gravity.CENTER);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Handles only packet type 70 whose answer starts with '('; fields are comma-separated, with 0
     * the temperature, 1 the humidity and 4 the status, and fewer than 5 fields are ignored.
     */
    @Override
    public void datashow(int packet_type,String json)
    {
        String ups_answer = gdf.get_field(json,"ups_answer");

        if(ups_answer== null)
            return ;

        if( packet_type == 70  ) {  // realtime data

            if( ups_answer != null && ups_answer.charAt(0) == '(' )
            {
                String[] values = ups_answer.substring(1).split(",");
                if( values.length < 5 )
                    return ;

                // A status shorter than three characters becomes "100", keeping the charAt(0..2)
                // reads elsewhere in range.
                if( values[4].length() >= 3 )
                    air_status = values[4];
                else
                    air_status = "100";

                // A power digit different from air_run_status means the device switched: the block
                // is lifted, the switch re-enabled, and both power tasks cancelled so no re-prompt
                // appears.
                if( powerpressed == 1) {
                    if( air_run_status != air_status.charAt(0)-'0' ){
                        powerpressed = 0;
                        airChart.swenable(powerpressed);

                        if (timerSw != null) {
                            if (taskSw != null) {
                                taskSw.cancel();
                            }
                        }

                        if( timerSwDelay != null )
                        {
                            if( taskSwDelay != null )
                                taskSwDelay.cancel();
                        }
                    }
                }
                else {
                    // Power timeout already cleared powerpressed, so re-enable the switch once.
                    if( flagSw == 1 ) {
                        airChart.swenable(0);
                        flagSw = 0;
                    }
                }

                if( adjustHumi == 0 ) {
                    if( flagHumi == 1 ) {
                        airChart.adjustHumiEnable(0);
                        flagHumi = 0;
                    }
                }

                if( adjustTmp == 0 ) {

                    if( flagTmp == 1 ) {
                        airChart.adjustTmpEnable(0);
                        flagTmp = 0;
                    }
                }

                // Setpoints follow the device only when no edit is open; otherwise the user's
                // unconfirmed values are kept.
                if( oldprogram == 0  )
                {
                    air_temp = Float.parseFloat(values[0]);
                    air_humi = Float.parseFloat(values[1]);

                    old_air_temp = air_temp;
                    old_air_humi = air_humi;
                }

                if( flagDelay == 1 ) {

                    airChart.adjustTmpEnable(0);
                    airChart.adjustHumiEnable(0);
                }

                // The first valid packet unlocks taps in fun_key.
                adjustenable = 1;
                ups_answer = ups_answer.substring(1);
                // The chart receives the answer without its leading '('.
                airChart.qadata(ups_answer);
            }
        }
    }

    /**
     * Looks up a message by the high byte of msg in asset "run.0x%X.inf", e.g. msg 0x1234 opens
     * "run.0x1200.inf". The first line with at least three '='-separated parts supplies part
     * lang_index+1; a missing asset, no such line or a short line leaves null, as the exception is
     * caught before msg_value is assigned.
     */
    public String get_run_msg(Context act,int msg )
    {
        int lang_index = tools.get_language(act);
        int index = msg & 0xff00;
        String msg_key = String.format("run.0x%X.inf",index);
        String msg_value = null;

        try (InputStream is = act.getAssets().open(msg_key)) {
            InputStreamReader inputStreamReader = new InputStreamReader(is, "UTF-8");
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String content;
            while ((content = reader.readLine()) != null) {
                String[] tag = content.split("=");
                if( tag.length < 3 )
                    continue;

                msg_value = tag[lang_index+1];
                break;
            }
        } catch (Exception e1) {

            e1.printStackTrace();
        }

        return msg_value;
    }
}
