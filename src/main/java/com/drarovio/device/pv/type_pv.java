/*
 * Runs a PV device screen: shows the Pv view and a menu of beep, test (or config) and power
 * buttons, and turns device answers into button states and commands. init_view must run before
 * create, since initLayout reads ups_view, and initDataLayout then stores the feature bits and
 * asks for real-time data. datashow takes each answer by command code: code 61 feeds the view, and
 * code 70 also updates the stored priority settings and the status fields, from which
 * showMenuStatus and show_menu enable or grey each button. Two timers run delayed work: one clears
 * the press flags, the other settles a power change that got no answer.
 */
package com.drarovio.device.pv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.drarovio.gdf;
import com.drarovio.ups.R;
import com.drarovio.ups.device_type;
import com.drarovio.ups.ups_thread;
import com.drarovio.ups.ups_view;

import java.util.Timer;
import java.util.TimerTask;

public class type_pv extends device_type {
	private View		upsView;
	private Pv			pv;
	
	private Context 	context;
	private ups_view 		ups_view;
	private ups_thread 		upsthr;
	
	private View	 	menuLayout;
	
	private View		powerLayout;
	private ImageView 	powerImage;
	private TextView 	powerText;
	
	private View		beepLayout;
	private ImageView 	beepImage;
	private TextView 	beepText;
	
	private View		testLayout;
	private ImageView 	testImage;
	private TextView 	testText;
	
	/**
	 * Divides the battery reading in the test check; set to 1 in init_view and not changed
	 * elsewhere here.
	 */
	private int 		ups_batt_num;
	/**
	 * Feature bits: 0x04 beep, 0x02 test, 0x01 power, 0x100 turns test into config, and bits 4 to
	 * 6 are sent to the view with each real-time answer.
	 */
	private int 		func;
	
	/**
	 * While 1, showMenu lets the func bits pick the buttons; setmenu sets it to 0, which hides all
	 * three.
	 */
	private int 		menushow_enable;
	
	/**
	 * shutdown, beep_silence and mode come from the status field in checkStatus; test_enable comes
	 * from the battery reading.
	 */
	private int 		shutdown;
	private int 		beep_silence;
	private int 		test_enable;
	private int 		mode;
	
	/**
	 * Set on a press and cleared by MyTask, so the button stays grey until the delay passes.
	 */
	private int 		beeppressed;
	private int 		testpressed;
	
	/**
	 * Power button state: -1 unavailable, 0 off (offers power on), 1 booting, 2 shutting down, 3
	 * running (offers power off).
	 */
	private int 		powering ;
	
	private Timer 		timer;
	private MyTask 		task;
	
	private Timer 		timer_power;
	private MyTaskonoff task_onoff;
	
	/**
	 * PopupWindow for pv priority config
	 */
	private PopupWindow pv_window;
	
	/**
	 * settings 
	 */
	private RadioGroup 	radio_pv;
	private EditText 	pv_bh;
	private EditText 	pv_bl;
	private Button 		pv_ok;
	private Button 		pv_cancel;

	private int 		pv_priority_value;
	private String 		pv_bh_value;
	private String 		pv_bl_value;

	
	public type_pv() {
		type = "PV";
		this.proto = null;
	}

	@Override
	public void init_view(ups_view ups) {
		this.ups_view = ups;
		// Until initDataLayout replaces it, 0x07 allows all three buttons.
		this.func = 0x07;
		menushow_enable = 1;
		ups_batt_num = 1;
		testpressed = 0;
		beeppressed = 0;
		powering = -1;
		pv_priority_value = 0;
		pv_bh_value = "0";
		pv_bl_value = "0";
		
		// timer_stop cancels and nulls both timers; after that the null checks in the handlers
		// skip all scheduling.
		timer = new Timer(); 
		timer_power = new Timer();
	}

	@Override
	public void create(Context mContext, View view, ups_thread thr) {
		context = mContext;
		upsthr = thr;
		this.menuLayout = view;
		
		initLayout();
		
	}

	private void initLayout() 
	{
		pv = (Pv) ups_view.findViewById(R.id.pvview);
		pv.setOnClickListener(onClickListener);
		
		beepLayout 		= menuLayout.findViewById(R.id.beep_layout);
		beepImage 		= (ImageView) menuLayout.findViewById(R.id.beep_image);
		beepText 		= (TextView) menuLayout.findViewById(R.id.beep_text);
		beepImage.setImageResource(R.drawable.beep_gray);
		beepText.setText(R.string.menu_beep_off);
		beepText.setTextColor(Color.GRAY);
		// Buttons start with no listener; show_menu attaches one only when a button is enabled.
		beepLayout.setOnClickListener(null);
		
		testLayout 		= menuLayout.findViewById(R.id.test_layout);
		testImage 		= (ImageView) menuLayout.findViewById(R.id.test_image);
		testText 		= (TextView) menuLayout.findViewById(R.id.test_text);
		testLayout.setOnClickListener(onClickListener);
		testImage.setImageResource(R.drawable.test_gray);
		testText.setText(R.string.menu_test);
		testText.setTextColor(Color.GRAY);
		// This clears the listener set just above, so the test button starts inert.
		testLayout.setOnClickListener(null);
		
		powerLayout 	= menuLayout.findViewById(R.id.power_layout);
		powerImage 		= (ImageView) menuLayout.findViewById(R.id.power_image);
		powerText 		= (TextView) menuLayout.findViewById(R.id.power_text);
		powerImage.setImageResource(R.drawable.power_gray);
		powerText.setTextColor(Color.GRAY);
		
		// The view and menu stay hidden until initDataLayout or the first real-time answer shows
		// them.
		showLayout(0);	
	}

	
	@Override
	public void showLayout(int flag) {
		if (flag == 1)
			pv.setVisibility(View.VISIBLE);	
		else
			pv.setVisibility(View.GONE);
		
		showMenu(flag);
	}
	
	/**
	 * Sets 0 whatever menu_enable holds.
	 */
	public void setmenu(int menu_enable) {
		menushow_enable = 0;
	}
	
	public void showMenu(int flag) {
		Log.i("mytest",String.format("menu is %d", menushow_enable));
		// Each button shows only when the view is shown, menus are enabled and its func bit is
		// set.
		if (flag == 1 && menushow_enable == 1) {
			
			if ((func & 0x04) == 0x04) {
				beepLayout.setVisibility(View.VISIBLE);
			} else {
				beepLayout.setVisibility(View.GONE);
			}
			
			if ((func & 0x02) == 0x02) {
				testLayout.setVisibility(View.VISIBLE);
			} else {
				testLayout.setVisibility(View.GONE);
			}
			
			if ((func & 0x01) == 0x01) {
				powerLayout.setVisibility(View.VISIBLE);
			} else {
				powerLayout.setVisibility(View.GONE);
			}
			
		} else {// hide menu
			beepLayout.setVisibility(View.GONE);
			testLayout.setVisibility(View.GONE);
			powerLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void initDataLayout(String upsname, String proto, int flag) {
		// flag replaces func here, so the 0x100 and view bits come from the caller.
		this.func = flag;
		upsthr.request(61, "{ups_command:RTD;}");
		showLayout(1);
		
		// Only the label changes here; the button stays without a listener until showMenuStatus
		// enables it.
		if ((func & 0x100) == 0x100) { // config
			testImage.setImageResource(R.drawable.config);
			testText.setText(R.string.config_caption);
			testText.setTextColor(Color.BLACK);
		}
			
	}

	
	private void dialog_on_off()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String title = context.getResources().getString(R.string.poweron_off_title) + " ";

		// The power button has a listener only in states 0 and 3, so the title offers power on for
		// 0 and power off otherwise.
		if (powering == 0)
			title += context.getResources().getString(R.string.menu_power_on);
		else
			title += context.getResources().getString(R.string.menu_power_off);
		
		title += " ?";
		
		builder.setTitle(title);
		builder.setMessage(" ");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		// The second setIcon replaces the first, so the alert icon is shown.
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		
		DialogInterface.OnClickListener on_ok = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// if status in running, shutdown ups
				if (powering == 3) {
					upsthr.request(52, "{ups_command:SOFF;}");
					powering = 2;
				} else if (powering == 0) {
					upsthr.request(54, "{ups_command:SON;}");
					powering = 1;
				}
				
				// After a command, a 10 s MyTask clears the press flags and a 30 s MyTaskonoff
				// settles the power state if no status has done so.
				if (powering == 1 || powering == 2) {
					if (timer != null) {
						if (task != null)
							task.cancel();
						task = new MyTask();
						timer.schedule(task, 10000); // delay 10s for changing menu power
					}
					
					if (timer_power != null) {
						if (task_onoff != null)
							task_onoff.cancel();
						task_onoff = new MyTaskonoff();
						timer_power.schedule(task_onoff, 30000); // delay 30s for status return
					}
				}
			}
		};
		builder.setPositiveButton(R.string.dialog_ok, on_ok);
		builder.setNegativeButton(R.string.dialog_cancel, null);
		
		AlertDialog dialog = builder.create();
		dialog.getWindow().setGravity(Gravity.CENTER);
		// The dialog is drawn translucent and cannot be dismissed by touching outside it.
		dialog.getWindow().getAttributes().alpha = 0.6f;
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	/**
	 * A test or beep value of 1 enables that button with a listener and 0 greys it; power takes a
	 * powering value, and only 0 and 3 get a listener.
	 */
	private void show_menu(int power, int test, int beep) 
	{
		if (test == 1) {
			// here according to func to show bitmaps
			if ((func & 0x100) == 0x100) { // config
				testImage.setImageResource(R.drawable.config);
				testText.setText(R.string.config_caption);
			} else {
				testImage.setImageResource(R.drawable.test);
				testText.setText(R.string.menu_test);
			}
			testText.setTextColor(Color.BLACK);
			testLayout.setOnClickListener(onClickListener);
		} else {
			testImage.setImageResource(R.drawable.test_gray);
			if (mode == 0x05) // testing
				testText.setText(R.string.menu_testing);
			else
				testText.setText(R.string.menu_test);
			testText.setTextColor(Color.GRAY);
			testLayout.setOnClickListener(null);
		}
		
		if (beep == 1) {
			// The label shows the current beep state; a press sends the opposite command.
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
	
	/**
	 * Derives powering from mode and shutdown, keeping 1 and 2 sticky: with powering 1, mode 0x03
	 * and shutdown 0, it becomes 3, but mode 0x01 leaves it at 1. Modes 0x05 to 0x07 always give
	 * -1.
	 */
	private void showMenuStatus() 
	{
		// set power
		if (mode == 0x05 || mode == 0x06 || mode == 0x07) {
			powering = -1;
		} else if (mode == 0x03 || mode == 0x04) { // temp fault
			if (shutdown == 1) {
				powering = 2;
			} else {
				if (powering != 2)
					powering = 3;
			}
		} else if (mode == 0x08) { // temp fault
			if (shutdown == 1) {
				powering = 2;
			} else {
				if (powering != 2)
					powering = 3;
			}
		} else if (mode == 0x0a) { // on shutdown process
			if (shutdown == 1) {
				powering = 2;
			} else {
				if (powering != 2)
					powering = 3;
			}
		} else if (mode == 0x01 || mode == 0x09) {
			if (powering != 1)
				powering = 0;
		} else  {
			// Any other mode sets 0 only with the shutdown bit and no boot in progress; otherwise
			// powering is unchanged.
			if (shutdown == 1 && powering != 1) // on shutdown process, and not in boot
				powering = 0;
		}
		
		// set test
		int test_flag = 0;
		// Config mode enables the button regardless of status; the test needs mode 0x03 or 0x08,
		// enough battery, no shutdown, running and no recent press.
		if ((func & 0x100) == 0x100) { // condition of config
			test_flag = 1;
		} else if (mode == 0x03 || mode == 0x08) { // test condition
			if (test_enable == 1 && shutdown == 0 && powering == 3 && testpressed == 0)
				test_flag = 1;
		}
		
		// set beep
		int beep_flag = 0;
		// Beep needs mode 0x04, no shutdown, running and no recent beep press.
		if (mode == 0x04) { // beep condition
			if (shutdown == 0 && powering == 3 && beeppressed == 0)
				beep_flag = 1;
		}
		
		show_menu(powering, test_flag, beep_flag);
	}
	
	
	@Override
	public void datashow(int CMD, String data)
	{
		String answer = gdf.get_field(data, "ups_answer");
		// A real-time answer without the field goes on to case 61, which asks again.
		if (answer == null && CMD != 61)
			return;
		
		switch (CMD)
		{
		// The first 16 characters of a real-time answer are cut off before splitting. A shorter
		// answer, or fewer than 9 remaining fields, leaves the view as it was.
		case 61: // real-time data
			if (answer == null) {
				upsthr.request(61, "{ups_command:RTD;}");
				
				return;
			}
			
			// answer for rtd
			String[] vals = answer.length() < 16 ? new String[0] : answer.substring(16).split(",");
			if (vals.length < 9) {
				
				return;
			}
			
			// With func 0x35 this appends " 3", since (0x35 >> 4) & 0x07 is 3.
			String pvString = String.format("%s %d", answer, (func >> 4) & 0x07);
			pv.rtdata(pvString);
			showLayout(1);
			break;
		case 70: // short data
			if (answer == null)
				return;
			
			// The first character is dropped before splitting, and at least 23 fields are needed:
			// field 18 is battery, 8 voltage and 22 the status bits.
			String[] vals1 = answer.substring(1).split(",");				
			if (vals1.length < 23)
				return;
			
			// Reads fields 26 to 28 of the same answer; with fewer than 29 fields the stored
			// values stay.
			pv_read_priority(answer);

			pv.qadata(answer);
			float battery = 0.0f;
			// A battery field starting with '-' counts as 0.
			if (vals1[18].charAt(0) != '-')
				battery = Float.parseFloat(vals1[18]);
			float voltage = Float.parseFloat(vals1[8]);
			checkStatus(vals1[22], battery, voltage);
			break;
		// Any answer other than "(ACK" sends the same command again, with no retry limit.
		case 52: // refresh onoff menu
			if (!answer.equals("(ACK"))
				upsthr.request(52, "{ups_command:SOFF;}");
			break;
		case 54: // refresh onoff menu
			if (!answer.equals("(ACK"))
				upsthr.request(54, "{ups_command:SON;}");
			break;
		}
	}

	/**
	 * The status must be exactly 16 characters: 10 is shutdown, 11 beep silence, and 12 to 15 a
	 * 4-bit mode read high bit first, so "0101" gives 5 (testing).
	 */
	private void checkStatus(String status, float battery, float voltage) 
	{
		if (status.length() != 16)
			return;
		
		if (status.charAt(10) == '1')
			shutdown = 1;
		else
			shutdown = 0;
		
		if (status.charAt(11) == '1')
			beep_silence = 1;
		else
			beep_silence = 0;
		
		mode = 0x00;
		for (int i = 0; i < 4; i++) {
			if (status.charAt(i + 12) == '1') {
				mode += (1 << (3 - i));
			}
		}
		
		// set test_enable
		test_enable = 0;
		// With one battery, 13.5 enables the test; exactly 13.0 does not.
		if (battery / ups_batt_num > 13.0) {
			test_enable = 1;
		}		
		
		showMenuStatus();
	}
	
	/**
	 * Runs on the Timer thread; it only changes powering, and the menu catches up on the next
	 * status.
	 */
	class MyTaskonoff extends TimerTask {
		@Override
        public void run() {
			
			if (powering == 1) { // would on
				ups_view.show_power_dialog(1);
				
				powering = 0;
			} else if (powering == 2 && shutdown == 0) { // would off
				ups_view.show_power_dialog(0);
				
				powering = 3;
			}
        }
	}
	
	/**
	 * Clears both press flags, so the next status can enable the beep and test buttons again. A
	 * press cancels the task of the press before it, so this clears that press's flag too.
	 */
	class MyTask extends TimerTask {
		@Override
        public void run() {
			
			beeppressed = 0; // beep press
			testpressed = 0; // test_enable press
        }
	}
	
	/**
	 * Shared by the menu buttons, the Pv view and the popup buttons.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() // menu events
	{
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.test_layout:// test is pressed						
				if ((func & 0x100) == 0x100) { // config
					pv_config_view();
				} else {
					// The test command goes out with code 51; the flag then greys the button until
					// MyTask runs 6 s later.
					upsthr.request(51, "{ups_command:T;}");
					if (timer != null) {
						if (task != null)
							task.cancel();
						task = new MyTask();
						timer.schedule(task, 6000); // after 6000ms task.run will be executed
					}
					testpressed = 1;
				}
				
				showMenuStatus();
				break;
			case R.id.beep_layout:
				String cmd;
				if (beep_silence == 1) {
					cmd = "{ups_command:BZON;}";
				} else
					cmd = "{ups_command:BZOFF;}";

				Log.i("mytest",cmd);
				upsthr.request(55, cmd);
				if (timer != null) {
					if (task != null)
						task.cancel();
					task = new MyTask();
					timer.schedule(task, 6000); // after 6000ms task.run will be executed
				}
				beeppressed = 1;

				showMenuStatus();
				break;
			case R.id.power_layout:
				// showMenuStatus runs as soon as the dialog opens; powering changes only when OK
				// is pressed.
				dialog_on_off();

				showMenuStatus();
				break;
			case R.id.pvview:
				pv.show_data_rate();
				break;
			case R.id.pv_config_save:
				pv_config_save();
				pv_window.dismiss();
				// Nulled so the next config press builds a fresh popup.
				pv_window = null;
				break;
			case R.id.pv_config_cancel:
				pv_window.dismiss();
				pv_window = null;
				break;
			}
		}

	};
	
	/**
	 * Shows a centered popup whose fields start from the last values read from short data or
	 * saved.
	 */
	private void pv_config_view() {
		View dv = LayoutInflater.from(ups_view).inflate(
				R.layout.pv_config, null);
		
		pv_window = new PopupWindow(dv,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); // width * height
		pv_window.setFocusable(true);

		pv_window.showAtLocation((View) ups_view.findViewById(R.id.ups_view), Gravity.CENTER,
				0, 0);

		pv_window.setOutsideTouchable(false); // clicks outside the window have no effect
		
		TextView textView;
		RadioButton radioButton;
		EditText editText;
		Button button;
		
		textView = dv.findViewById(R.id.pv_priority_title);
		textView.setText(R.string.pv_priority_title);
		
		radio_pv = (RadioGroup) dv.findViewById(R.id.pv_priority_radio);
		if (pv_priority_value == 0) // online priority
			radio_pv.check(R.id.pv_online);
		else // battery priority
			radio_pv.check(R.id.pv_batt);
		radioButton = dv.findViewById(R.id.pv_online);
		radioButton.setText(R.string.pv_priority_online);
		radioButton = dv.findViewById(R.id.pv_batt);
		radioButton.setText(R.string.pv_priority_batt);
		

		textView = dv.findViewById(R.id.pv_batt_conversion);
		textView.setText(R.string.pv_batt_conversion);
		
		textView = dv.findViewById(R.id.pv_bh_title);
		textView.setText(R.string.pv_bh_title);
		pv_bh = (EditText) dv.findViewById(R.id.pv_bh);
		pv_bh.setText(pv_bh_value);		
		
		textView = dv.findViewById(R.id.pv_bl_title);
		textView.setText(R.string.pv_bl_title);
		pv_bl = (EditText) dv.findViewById(R.id.pv_bl);
		pv_bl.setText(pv_bl_value);
		
		pv_ok = (Button) dv.findViewById(R.id.pv_config_save);
		pv_ok.setText(R.string.pv_config_save);	
		pv_ok.setOnClickListener(onClickListener);
		
		pv_cancel = (Button) dv.findViewById(R.id.pv_config_cancel);
		pv_cancel.setText(R.string.pv_config_cancel);	
		pv_cancel.setOnClickListener(onClickListener);
		
	}

	private void pv_config_save() 
	{	
		int id = radio_pv.getCheckedRadioButtonId();
		// Any checked id other than pv_batt, including none, counts as 0 (online).
		pv_priority_value = (id == R.id.pv_batt) ? 1 : 0;
		pv_bh_value = pv_bh.getText().toString();
		pv_bl_value = pv_bl.getText().toString();
		
		// Priority 1 with bh "56" and bl "48" gives {set_pv:{priority:1;bh:56;bl:48;};}; the text
		// fields go in as typed.
		String msg = String.format("{set_pv:{priority:%d;bh:%s;bl:%s;};}", 
				pv_priority_value, pv_bh_value, pv_bl_value);
		upsthr.request(51, msg);
	}
	
	private void pv_read_priority(String pv_priority)
	{
		// The full answer is split here, so its fields line up with those of the short-data check.
		String[] vals = pv_priority.split(",");
		if (vals.length < 29)
			return;
		pv_priority_value = Integer.parseInt(vals[26]);
		pv_bh_value = vals[27];
		pv_bl_value = vals[28];
	}
	
	@Override
	public void timer_stop() 
	{
		// Cancels both timers and any pending tasks, so no delayed change fires after the screen
		// stops.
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
}
