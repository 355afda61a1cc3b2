/*
 * Drives a UPS chart view and its beep, test and power menu buttons, sending commands through a
 * ups_thread and handling its tagged replies in datashow. create must run first, since it stores
 * the context, thread and menu view that the layout and click handlers use. checkStatus decodes a
 * status string into shutdown, silence, mode and deep-discharge fields, and showMenuStatus turns
 * them into a power state and button availability that show_menu paints. A click sets a pressed
 * flag that keeps its button grey until a MyTask on timer clears it; confirmed power commands also
 * schedule a MyTaskonoff check on timer_power.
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

import com.drarovio.device.dcups.ECO;

import java.util.Timer;
import java.util.TimerTask;

public class Show_ECO {
	/**
	 * 4-bit operating mode decoded by checkStatus; showMenuStatus treats 3, 4, 8 and 10 as on, 1
	 * and 9 as off, and 5 to 7 as power unavailable.
	 */
	private int mode;
	/**
	 * Feature bits: 1 shows power, 4 shows beep, 2 or 8 show test, 8 turns test into deep
	 * discharge, and 0x100 enables test in any mode. The constructor and initDataLayout both set
	 * 7, so power, beep and plain test apply.
	 */
	private int func,ups_batt_num;
	private ups_thread upsthr;
	private ECO ecoChart;
	private int rate_data_readed;
	private View beepLayout, testLayout, powerLayout;
	private ImageView beepImage, testImage, powerImage;
	private TextView beepText, testText, powerText;
	private int beep_silence, test_enable,shutdown;
	/**
	 * powering holds the power button state: -1 unavailable, 0 off with power-on offered, 1
	 * booting, 2 shutting down, 3 on with power-off offered.
	 */
	private int testpressed, beeppressed, powerpressed, powering,deep_discharge;
	private ups_view ups_view;
	private View menuLayout;
	private Context context;
	private int menushow_enable;

	private Timer timer;
	private MyTask task;
	private MyTaskonoff task_onoff;
	/**
	 * Kind of the latest press (1 beep, 2 test, 3 power); it must be set before a MyTask is built,
	 * because the task copies it into flag at construction.
	 */
	private int timer_flag;
	/**
	 * Separate from timer, so a power check can be pending while press-reset tasks come and go.
	 */
	private Timer timer_power;


	/**
	 * Both timers are cancelled and nulled; after this the null checks in the click handlers skip
	 * scheduling, so a pressed flag set later is not cleared by a task.
	 */
	public void timer_stop() {
		if (timer != null){
			timer.cancel();
			timer.purge();
			timer=null;
		}
		if (task != null){
			task.cancel();
			task = null;
		}
		if (timer_power != null) {
			timer_power.cancel();
			timer_power.purge();
			timer_power=null;
		}
		if (task_onoff != null) {
			task_onoff.cancel();
			task_onoff = null;
		}
	}
	/**
	 * View lookups wait for create, since they need the menu view and context passed there.
	 */
	public Show_ECO(ups_view thisview) {
		ups_view = thisview;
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

	public void create(Context context, View menuview, ups_thread thisthr) {
		this.context = context;
		upsthr = thisthr;
		menuLayout = menuview;
		initLayout();
	}

	/**
	 * The chart is found in ups_view and the buttons in the menu view; each button starts grey
	 * with no click handler, and showLayout(0) hides them until initDataLayout shows the layout.
	 */
	private void initLayout() {
		ecoChart = (ECO) ups_view.findViewById(R.id.ecoview);
		ecoChart.setOnClickListener(onClickListener);
		beepLayout = menuLayout.findViewById(R.id.beep_layout);
		beepImage = (ImageView) menuLayout.findViewById(R.id.beep_image);
		beepText = (TextView) menuLayout.findViewById(R.id.beep_text);
		beepImage.setImageResource(R.drawable.beep_gray);
		beepText.setText(R.string.menu_beep_off);
		beepText.setTextColor(Color.GRAY);
		beepLayout.setOnClickListener(null);

		testLayout = menuLayout.findViewById(R.id.test_layout);
		testImage = (ImageView) menuLayout.findViewById(R.id.test_image);
		testText = (TextView) menuLayout.findViewById(R.id.test_text);
		testLayout.setOnClickListener(onClickListener);
		testImage.setImageResource(R.drawable.test_gray);
		testText.setText(R.string.menu_test);
		testText.setTextColor(Color.GRAY);
		testLayout.setOnClickListener(null);

		powerLayout = menuLayout.findViewById(R.id.power_layout);
		powerImage = (ImageView) menuLayout.findViewById(R.id.power_image);
		powerText = (TextView) menuLayout.findViewById(R.id.power_text);
		powerImage.setImageResource(R.drawable.power_gray);
		powerText.setTextColor(Color.GRAY);

		showLayout(0);

	}

	/**
	 * flag 1 shows the chart and lets showMenu decide each button; any other value hides the chart
	 * and all three buttons.
	 */
	public void showLayout(int flag) {
		if (flag == 1)
			ecoChart.setVisibility(View.VISIBLE);
		else
			ecoChart.setVisibility(View.GONE);

		showMenu(flag);

	}

	/**
	 * The argument is ignored: any call disables the menu, so later showMenu calls hide all three
	 * buttons.
	 */
	public void setmenu(int flag) {
		menushow_enable = 0;
	}

	public void showMenu(int flag) {
		Log.i("mytest", String.format("menu is %d", menushow_enable));
		if (flag == 1 && (menushow_enable == 1)) {

			// With func 7: 7 & 4 = 4 shows beep, 7 & 0xa = 2 shows test, and 7 & 1 = 1 shows
			// power.
			if ((func & 4) == 4) {
				beepLayout.setVisibility(View.VISIBLE);
			} else
				beepLayout.setVisibility(View.GONE);
			if ((func & 0xa) != 0) {
				testLayout.setVisibility(View.VISIBLE);
			} else
				testLayout.setVisibility(View.GONE);
			if ((func & 1) == 1) {
				powerLayout.setVisibility(View.VISIBLE);
			} else
				powerLayout.setVisibility(View.GONE);
		} else {
			beepLayout.setVisibility(View.GONE);
			testLayout.setVisibility(View.GONE);
			powerLayout.setVisibility(View.GONE);
		}
	}

	public void initDataLayout(String protocol, String upsID, int func) {
		// The func argument is overwritten with 7 at once. The RTD request under tag 61 starts the
		// rate-data load that datashow repeats until the chart accepts it.
		this.func = func;
		this.func = 7;
		upsthr.request(61, "{ups_command:RTD;}");
		showLayout(1);
	}

	/**
	 * Clears only the pressed flag named by timer_flag when it was made, so the matching button can
	 * be enabled on the next status refresh.
	 */
	class MyTask extends TimerTask {
		final int flag = timer_flag;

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

	/**
	 * Runs 30 seconds after a confirmed power command; if the state has not moved on, it calls
	 * show_power_dialog and restores the state the button had before, 1 back to 0, or 2 back to 3
	 * while no shutdown is reported, so the command is offered again.
	 */
	class MyTaskonoff extends TimerTask {
		@Override
		public void run() {
			if (powering==1)
			{
				ups_view.show_power_dialog(1);
				powering = 0;
			}else if (powering==2 && shutdown == 0)
			{
				ups_view.show_power_dialog(0);
				powering = 3;
			}
		}
	}
	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ecoview:
				ecoChart.show_data_rate();
				break;
			case R.id.beep_layout:

				String ups_q_command;
				// The command is the opposite of the buzzer state decoded from the last status,
				// matching the icon show_menu painted.
				if (beep_silence == 1) {
					ups_q_command = "{ups_command:BZON;}";
				} else {
					ups_q_command = "{ups_command:BZOFF;}";
				}
				Log.i("mytest", ups_q_command);
				upsthr.request(55, ups_q_command);

				// A newer press cancels a pending reset task of its own kind before scheduling.
				timer_flag = 1;
				if (timer != null){
					if (task != null && task.flag == timer_flag)
						task.cancel();
					task = new MyTask();
					timer.schedule(task, 6000);
					}
				// Setting beeppressed before showMenuStatus greys the button at once; MyTask
				// clears it 6 seconds later and the next status refresh can enable it again.
				beeppressed = 1;
				showMenuStatus();
				break;

			case R.id.test_layout:
				// With func bit 8 the button opens the deep-discharge dialog instead of sending T;
				// with func 7 the plain test path runs.
				if ((func & 8) == 8){
					dialog_deep();
				}else{
					upsthr.request(51, "{ups_command:T;}");
					timer_flag = 2;
					if (timer != null){
						if (task != null && task.flag == timer_flag)
							task.cancel();
						task = new MyTask();
						timer.schedule(task, 6000);
					}
					testpressed = 1;
				}
				showMenuStatus();
				break;

			case R.id.power_layout:
				// The dialog does not block, so showMenuStatus repaints with the state from before
				// the user answers.
				dialog_on_off();
				showMenuStatus();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * The title follows deep_discharge when the dialog is built, but the command follows it when
	 * OK is pressed, so a status refresh in between can change which one is sent.
	 */
	private void dialog_deep(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String title ="";
		if (deep_discharge ==0)
			title = title + context.getResources().getString(R.string.menu_deep_start);
		else
			title = title + context.getResources().getString(R.string.menu_deep_cancel);
		builder.setTitle(title+" ?");
		builder.setMessage(" ");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		// TL starts the deep discharge and CT cancels it, chosen by the state shown in the title.
		// Both take the plain test's tag 51, so a refusal never meets the power retries of tags 52
		// and 54.
		builder.setPositiveButton(R.string.dialog_ok,new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int whichButton) {
				if (deep_discharge ==0)
					upsthr.request(51, "{ups_command:TL;}");
				else
					upsthr.request(51, "{ups_command:CT;}");
				timer_flag = 2;
				if (timer != null){
					if (task != null && task.flag == timer_flag)
						task.cancel();
					task = new MyTask();
					timer.schedule(task, 6000);
				}
				testpressed = 1;
			}});
		builder.setNegativeButton(R.string.dialog_cancel, null);
		AlertDialog ad = builder.create();
		ad.getWindow().setGravity(Gravity.CENTER);
		// Alpha 0.6 makes the dialog translucent; outside touches do not dismiss it, so only OK or
		// Cancel close it.
		ad.getWindow().getAttributes().alpha=0.6f;
		ad.setCanceledOnTouchOutside(false);
		ad.show();
	}
	/**
	 * show_menu attaches the listener only in states 0 and 3. OK in state 3 sends SOFF under tag
	 * 52 and moves to 2; OK in state 0 sends SON under tag 54 and moves to 1.
	 */
	private void dialog_on_off(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String title =context.getResources().getString(R.string.poweron_off_title) + " ";
		if (powering ==0)
			title = title + context.getResources().getString(R.string.menu_power_on);
		else
    		title = title + context.getResources().getString(R.string.menu_power_off);
		builder.setTitle(title+" ?");
		builder.setMessage(" ");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(R.string.dialog_ok,new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int whichButton) {
				if (powering == 3){
					upsthr.request(52, "{ups_command:SOFF;}");
					powering = 2;
				}else if (powering == 0){
					upsthr.request(54, "{ups_command:SON;}");
					powering = 1;
				}
				// A state entered by a command gets a 10-second pressed task and a 30-second
				// check; any earlier check is cancelled first, so two MyTaskonoff checks never
				// overlap.
				if (powering ==1 || powering ==2){
					timer_flag = 3;
					powerpressed = 1;
					if (timer != null){
						if (task != null && task.flag == timer_flag)
							task.cancel();
						task = new MyTask();
						timer.schedule(task, 10000);
					}
					if (timer_power != null ) {
						if (task_onoff != null) {
							task_onoff.cancel();
						}
						task_onoff = new MyTaskonoff();
						timer_power.schedule(task_onoff,30000);
					}
				}
			}});
		builder.setNegativeButton(R.string.dialog_cancel, null);
		AlertDialog ad = builder.create();
		ad.getWindow().setGravity(Gravity.CENTER);
        ad.getWindow().getAttributes().alpha=0.6f;
		ad.setCanceledOnTouchOutside(false);
		ad.show();
	}
	/**
	 * An enabled button gets a colored icon, black, green or red text and the shared listener; a
	 * disabled one gets a grey icon, grey text and no listener.
	 */
	private void show_menu(int _power,int _test, int _beep){
		//show testing
		if ((func & 8) == 8){
			if (deep_discharge == 1){
				testImage.setImageResource(R.drawable.test);
				testText.setText(R.string.menu_deep_cancel);
				testText.setTextColor(Color.RED);
				testLayout.setOnClickListener(onClickListener);
			}else{
				testImage.setImageResource(R.drawable.test_gray);
				testText.setTextColor(Color.GRAY);
				testLayout.setOnClickListener(null);
				// With no deep discharge running, starting one is allowed only in power state 3
				// with mode 3 or 8.
				if (_power == 3 && (mode == 3 || mode == 8)){
					testImage.setImageResource(R.drawable.test);
					testText.setTextColor(Color.BLACK);
					testLayout.setOnClickListener(onClickListener);
				}
				testText.setText(R.string.menu_deep_start);
			}
			// A recent press overrides both cases above and keeps the button disabled until MyTask
			// clears testpressed.
			if (testpressed == 1) {
				testImage.setImageResource(R.drawable.test_gray);
				testText.setTextColor(Color.GRAY);
				testLayout.setOnClickListener(null);
			}
		}else{
			if (_test == 1) {
				testImage.setImageResource(R.drawable.test);
				testText.setText(R.string.menu_test);
				testText.setTextColor(Color.BLACK);
				testLayout.setOnClickListener(onClickListener);
			}
			else {
				testImage.setImageResource(R.drawable.test_gray);
				if (mode == 5)
					testText.setText(R.string.menu_testing);
				else
					testText.setText(R.string.menu_test);
				testText.setTextColor(Color.GRAY);
				testLayout.setOnClickListener(null);
			}
		}
		if (_beep == 1) {
			// The icon and label show the current buzzer state, while a click sends the opposite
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

		//show powering 
		if (_power == -1) {
			// Only states 0 and 3 attach the listener; booting (1) and shutting down (2) stay grey
			// without one.
			powerImage.setImageResource(R.drawable.power_gray);
			powerText.setText(R.string.menu_power_onoff);
			powerText.setTextColor(Color.GRAY);
			powerLayout.setOnClickListener(null);
		} else if (_power == 0) {
			powerImage.setImageResource(R.drawable.power_on);
			powerText.setText(R.string.menu_power_on);
			powerText.setTextColor(Color.GREEN);
			powerLayout.setOnClickListener(onClickListener);
		}else if (_power == 1) {
			powerImage.setImageResource(R.drawable.power_gray);
			powerText.setText(R.string.menu_power_booting);
			powerText.setTextColor(Color.GRAY);
			powerLayout.setOnClickListener(null);
		}else if (_power == 2) {
			powerImage.setImageResource(R.drawable.power_gray);
			powerText.setText(R.string.menu_power_shutdowning);
			powerText.setTextColor(Color.GRAY);
			powerLayout.setOnClickListener(null);
		}else if (_power == 3) {
			powerImage.setImageResource(R.drawable.power_off);
			powerText.setText(R.string.menu_power_off);
			powerText.setTextColor(Color.RED);
			powerLayout.setOnClickListener(onClickListener);
		}
	}
	/**
	 * powering is derived from mode and shutdown but keeps 1 or 2 while a command is pending:
	 * after SOFF sets 2, a status with mode 3 and shutdown 0 keeps 2 rather than resetting to 3.
	 * Modes outside the listed sets leave powering unchanged unless a shutdown is reported.
	 */
	private void showMenuStatus(){
		int power=0,test=0,beep=0;

		if ((mode == 5) || (mode == 6) || (mode == 7))
			powering = -1;
		else if ((mode == 3) || (mode == 4) || (mode == 8) ||(mode == 10))
		{
			if (shutdown == 1)
				powering = 2;
			else if (powering != 2)
				powering = 3;
		}else if ((mode == 1) || (mode == 9)){
			// Mode 1 or 9 keeps a pending power-on (1) and otherwise offers power-on.
			if (powering != 1)
				powering = 0;
		}else if ((shutdown == 1) && (powering != 1))
			powering = 0;
		power = powering;
		// Bit 0x100 enables test in any mode; otherwise test needs mode 3 or 8, enough battery
		// voltage, no shutdown, the on state and no recent press.
		if ((func & 0x100)== 0x100)
		{
			test = 1;
		}else if (( (mode == 3)||(mode == 8))
				&& (test_enable ==1)
				&& (shutdown == 0)
				&& (power == 3)
				&& (testpressed ==0))
		{
			test = 1;
		}
		// Beep is offered only in mode 4 with power on, no shutdown and no recent press.
		if ((mode == 4) 
				&& (shutdown == 0)  
				&& (power == 3)
				&& (beeppressed ==0)
		)
				{
			beep = 1;
				}
		show_menu(power, test, beep);
	}

	/**
	 * Tag 52 resends SOFF and tag 54 resends SON whenever the reply is anything other than "(ACK",
	 * a missing one included, with no retry limit.
	 */
	public void datashow(int tag, String data) {
		switch (tag) {
		case 52:
			if (!"(ACK".equals(data)){
				upsthr.request(52, "{ups_command:SOFF;}");
			}
			break;
		case 54:
			if (!"(ACK".equals(data)){
				upsthr.request(54, "{ups_command:SON;}");
			}
			break;
		case 61:
			// A null reply and a chart rejection both lead to another RTD request; only a positive
			// rtdata result marks the rate data as read and shows the layout again.
			if (data == null) {
				upsthr.request(61, "{ups_command:RTD;}");
			} else {
				int ret = ecoChart.rtdata(data);
				if (ret > 0) {
					rate_data_readed = 1;
					showLayout(1);
				} else{
					upsthr.request(61, "{ups_command:RTD;}");
				}
			}
			break;
		case 70:
			// Tag 70 data is dropped until a tag 61 reply has been accepted by the chart.
			if (data != null && rate_data_readed != 0) {
				ecoChart.qadata(data);
			}
			break;
		default:
			break;
		}
	}

	private void checkStatus(String data, float volt, float power){
		// A string shorter than 16 characters is ignored and leaves every status field as it was;
		// otherwise characters 6, 10 and 11 count as set only when they are '1'.
		if (data.length() < 16) return;
		shutdown = 0;
		if (data.charAt(10) == '1')
				shutdown = 1;
		beep_silence = 0;
		if (data.charAt(11) == '1')
			beep_silence = 1;
		int i = 0;
		// For example "1000" gives 8, an on mode, and "0101" gives 5, which makes power
		// unavailable and labels the disabled test button as testing.
		mode = 0;
		// mode is the 4-bit value in characters 12..15, most significant bit first
		for (i =0; i< 4; i++)
			if (data.charAt(i+12) == '1')
 				mode = mode + (1 <<(3-i));
		test_enable = 0;
		// With ups_batt_num 1, a volt of 13.0 leaves test disabled and 13.5 enables it.
		if ((volt / ups_batt_num) > 13)
			test_enable =1;
		deep_discharge = 0;
		// Character 6 is read only when func has bit 8, so deep_discharge stays 0 otherwise.
		if ((func & 8)== 8)
		{
			deep_discharge = 0;
			if (data.charAt(6) == '1')
				deep_discharge = 1;
		}
		// Each decoded status repaints the menu, which is also how a button greyed by a press
		// comes back once MyTask has cleared its flag.
		showMenuStatus();
	}
}
