/*
 * Runs the Pv view and a menu of beep, test and power entries from UPS replies, and sends commands
 * through ups_thread. The constructor sets defaults and starts two timers. create must come next:
 * it stores the views and greys out and hides everything. initDataLayout then stores the func bit
 * mask and sends the first RTD request (tag 61). Replies come back through datashow by tag. Tag 61
 * feeds pv.rtdata. Tag 70 feeds pv.qadata, and its 16-character status field is decoded by
 * checkStatus into shutdown, silence, mode and test flags. showMenuStatus turns those flags into
 * the powering state, and show_menu redraws the entries. Clicks send commands and schedule MyTask
 * or MyTaskonoff, which run on the Timer threads and write fields that the UI thread also reads.
 */
package com.drarovio.ups;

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

import com.drarovio.device.pv.Pv;

import java.util.Timer;
import java.util.TimerTask;

public class Show_pv {
	private Context context;
	private Pv pv;

	/**
	 * upsView anchors the config popup; menuLayout holds the beep, test and power entries.
	 */
	private View upsView, menuLayout;

	private ups_thread upsthr;

	private View beepLayout;
	private ImageView beepImage;
	private TextView beepText;
	private View testLayout;
	private ImageView testImage;
	private TextView testText;
	private View powerLayout;
	private ImageView powerImage;
	private TextView powerText;

	private ups_view ups_view;

	/**
	 * timer runs MyTask and timer_power runs MyTaskonoff; a press schedules a task only while its
	 * timer is non-null.
	 */
	private Timer timer, timer_power;
	private MyTask task;
	private MyTaskonoff task_onoff;

	/**
	 * func bits 0x0004, 0x0002 and 0x0001 show the beep, test and power entries; 0x0100 turns test
	 * into config; bits 4 to 6 are appended to real-time data. powering follows show_menu: -1
	 * unavailable, 0 can power on, 1 booting, 2 shutting down, 3 can power off.
	 */
	private int func, menushow_enable, ups_batt_num, testpressed, beeppressed, powerpressed, powering;
	/**
	 * 1 for beep, 2 for test, 3 for power; each MyTask copies it when built.
	 */
	private int timer_flag;
	/**
	 * Filled from the status string by checkStatus; test_enable comes from the battery voltage.
	 */
	private int ups_backup, shutdown, beep_silence, test_enable;
	/**
	 * 0 to 15, built from the last four status characters.
	 */
	private int mode;

	/**
	 * pv_priority_value is 0 for online and 1 for battery; the bh and bl values stay text, as read
	 * from a reply or typed, and are sent unchanged.
	 */
	private int pv_priority_value;
	private String pv_bh_value, pv_bl_value;
	private PopupWindow pv_window;
	private RadioGroup radio_pv;
	private Button pv_ok, pv_cancel;
	private EditText pv_bh, pv_bl;

	/**
	 * After this, presses still send commands, but no task is scheduled to clear their pressed
	 * flags or finish a power change.
	 */
	public void timer_stop() {
		if (timer != null) {
			timer.cancel();
			// purge drops the cancelled tasks from the queue; cancel has already ended the timer
			// thread.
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

	public Show_pv(ups_view ups_view) {
		this.ups_view = ups_view;
		// 0x0007 enables all three entries, and powering -1 keeps power grey until the first
		// status reply.
		func = 0x0007;
		menushow_enable = 1;
		ups_batt_num = 1;
		testpressed = 0;
		beeppressed = 0;
		powerpressed = 0;
		powering = -1;
		timer_flag = 0;
		ups_backup = 0;
		pv_priority_value = 0;
		pv_bh_value = "0";
		pv_bl_value = "0";

		timer = new Timer();
		timer_power = new Timer();
	}

	/**
	 * Must run before any method that touches views, since the widget fields stay null until
	 * initLayout.
	 */
	public void create(Context context, View upsView, View menuLayout, ups_thread upsthr) {
		this.context = context;
		this.upsthr = upsthr;
		this.upsView = upsView;
		this.menuLayout = menuLayout;

		initLayout();
	}

	/**
	 * Entries start grey and unclickable; show_menu later attaches listeners based on status.
	 */
	private void initLayout() {
		pv = (Pv) ups_view.findViewById(R.id.pvview);
		pv.setOnClickListener(onClickListener);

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

		// Hides both the Pv view and the menu until data arrives.
		showLayout(0);
	}

	/**
	 * Only flag 1 shows the view; any other value hides it and the whole menu.
	 */
	public void showLayout(int flag) {
		if (flag == 1)
			pv.setVisibility(View.VISIBLE);
		else
			pv.setVisibility(View.GONE);

		showMenu(flag);
	}

	/**
	 * Clears the enable flag whatever flag is passed, so every later showMenu hides all three
	 * entries.
	 */
	public void setmenu(int flag) {
		menushow_enable = 0;
	}

	/**
	 * Example: func 0x0005 shows beep and power and hides test.
	 */
	public void showMenu(int flag) {
		Log.i("mytest", String.format("menu is %d", menushow_enable));
		if (flag == 1 && menushow_enable == 1) {
			if ((func & 0x0004) == 0x0004)
				beepLayout.setVisibility(View.VISIBLE);
			else
				beepLayout.setVisibility(View.GONE);

			if ((func & 0x0002) == 0x0002)
				testLayout.setVisibility(View.VISIBLE);
			else
				testLayout.setVisibility(View.GONE);

			if ((func & 0x0001) == 0x0001)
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
	 * The RTD reply arrives in datashow as tag 61. The config label is drawn black here, but it
	 * stays unclickable until a status reply reaches show_menu.
	 */
	public void initDataLayout(String protocol, String upsID, int func) {
		this.func = func;
		upsthr.request(61, "{ups_command:RTD;}");
		showLayout(1);

		if ((this.func & 0x0100) == 0x0100) {
			testImage.setImageResource(R.drawable.config);
			testText.setText(R.string.config_caption);
			testText.setTextColor(Color.BLACK);
		}
	}

	/**
	 * The title reads power on when powering is 0 and power off otherwise. OK acts on powering as
	 * it is at the moment of the click, not when the dialog opened.
	 */
	private void dialog_on_off() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String title = context.getResources().getString(R.string.poweron_off_title) + " ";
		if (powering == 0)
			title += context.getResources().getString(R.string.menu_power_on);
		else
			title += context.getResources().getString(R.string.menu_power_off);
		builder.setTitle(title + " ?");
		builder.setMessage(" ");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (powering == 3) {
					upsthr.request(52, "{ups_command:SOFF;}");
					powering = 2;
				} else if (powering == 0) {
					upsthr.request(54, "{ups_command:SON;}");
					powering = 1;
				}

				// After a command, powering 1 or 2 starts a 10 s MyTask with flag 3 and a 30 s
				// MyTaskonoff.
				if (powering == 1 || powering == 2) {
					timer_flag = 3;
					powerpressed = 1;
					if (timer != null) {
						if (task != null && task.flag == timer_flag)
							task.cancel();
						task = new MyTask();
						timer.schedule(task, 10000);
					}
					if (timer_power != null) {
						// A newer power command replaces the pending check, so only the latest one
						// fires.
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
		// The window attributes are changed in place before show, so the dialog opens at 0.6
		// alpha.
		ad.getWindow().getAttributes().alpha = 0.6f;	
		// Touching outside does not close it, so one of the two buttons must be pressed.
		ad.setCanceledOnTouchOutside(false);
		ad.show();
	}

	/**
	 * Power values 0 and 3 are clickable (green and red); 1 and 2 show grey progress labels; -1
	 * greys the entry; any other value leaves the power entry as it was. The beep label shows the
	 * current silence state, and clicking it sends the opposite.
	 */
	private void show_menu(int power, int test, int beep) {
		if (test == 1) {
			if ((func & 0x0100) == 0x0100) {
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

			if (mode == 5)
				testText.setText(R.string.menu_testing);
			else
				testText.setText(R.string.menu_test);
			testText.setTextColor(Color.GRAY);
			testLayout.setOnClickListener(null);
		}

		if (beep == 1) {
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
	 * In modes 3, 4, 8 and 10, a running shutdown (2) is kept until shutdown is reported or
	 * MyTaskonoff ends it. In modes 1 and 9, booting (1) is kept. Other modes change powering only
	 * when shutdown is 1. Example: after SOFF, powering is 2, and mode 3 with shutdown 0 leaves it
	 * at 2.
	 */
	private void showMenuStatus() {
		if (mode == 5 || mode == 6 || mode == 7)
			powering = -1;
		else if (mode == 3 || mode == 4 || mode == 8 || mode == 10) {
			if (shutdown == 1)
				powering = 2;
			else if (powering != 2)
				powering = 3;
		} else if (mode == 1 || mode == 9) {
			if (powering != 1)
				powering = 0;
		} else if (shutdown == 1 && powering != 1)
			powering = 0;

		int test = 0;
		// With the config bit, the entry is always clickable, because it opens the popup rather
		// than a test.
		if ((func & 0x0100) == 0x0100) 
			test = 1;
		else if ((mode == 3 || mode == 8) && test_enable == 1 && shutdown == 0 && powering == 3 && testpressed == 0)
			test = 1;

		int beep = 0;
		// Beep toggling is offered only in mode 4 while power can be switched off and no press is
		// pending.
		if (mode == 4 && shutdown == 0 && powering == 3 && beeppressed == 0)
			beep = 1;

		show_menu(powering, test, beep);
	}

	/**
	 * Tags 52 and 54 resend the same command for any reply other than "(ACK", including null, so
	 * they repeat until acknowledged.
	 */
	public void datashow(int tag, String answer) {
		switch (tag) {
		case 52:
			if (!"(ACK".equals(answer))
				upsthr.request(52, "{ups_command:SOFF;}");
			break;
		case 54:
			if (!"(ACK".equals(answer))
				upsthr.request(54, "{ups_command:SON;}");
			break;
		case 61:
			if (answer == null || answer.length() < 16) {
				upsthr.request(61, "{ups_command:RTD;}");
				break;
			}
			// A shorter reply is requested again like a missing one; the fields start at offset
			// 16. Fewer than 9 fields are dropped without a new request.
			String[] rt = answer.substring(16).split(",");
			if (rt.length >= 9) {
				// Example: func 0x0035 gives (0x35 >> 4) & 0x07 = 3, so " 3" is appended to the
				// reply.
				String result = String.format("%s %d", answer, (func >> 4) & 0x07);
				pv.rtdata(result);
				showLayout(1);
			}
			break;
		case 70:
			if (answer == null || answer.isEmpty())
				break;
			// The leading character is dropped before splitting, but field indices match
			// pv_read_priority, which keeps it in field 0.
			String[] qad = answer.substring(1).split(",");
			if (qad.length >= 23) {
				pv_read_priority(answer);
				pv.qadata(answer);

				float ups_battery_volt = 0;
				// A field starting with '-' counts as 0 V, so it disables testing.
				if (qad[18].charAt(0) != '-')
					ups_battery_volt = Float.parseFloat(qad[18]);

				float output_volt = Float.parseFloat(qad[8]);
				checkStatus(qad[22], ups_battery_volt, output_volt);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A status of any length other than 16 is ignored, and the previous flags and menu stay.
	 */
	private void checkStatus(String status, float ups_battery_volt, float output) {
		if (status.length() == 16) {
			// Converts the digit character to its number, for example '1' to 1.
			ups_backup = status.charAt(0) - 0x30;
			shutdown = status.charAt(10) == '1' ? 1 : 0;
			beep_silence = status.charAt(11) == '1' ? 1 : 0;

			// the last four status bits encode the mode, most significant first
			mode = 0;
			// Example: characters "0101" give 4 + 1 = 5, the mode shown as testing.
			for (int i = 0; i < 4; i++) {
				if (status.charAt(12 + i) == '1')
					mode += 1 << (3 - i);
			}

			// Reset on each reply so a falling voltage disables the test entry again.
			test_enable = 0;
			
			// testing is allowed only above 13 V per battery
			if ((ups_battery_volt / ups_batt_num) > 13) 
				test_enable = 1;
			
			showMenuStatus();
		}
	}

	/**
	 * ups_view serves as the Context for inflating. The radio shows online for 0 and battery
	 * otherwise, and the fields are prefilled with the last stored values. Save and cancel use the
	 * shared click listener.
	 */
	private void pv_config_view() {
		View pv_view = LayoutInflater.from(ups_view).inflate(R.layout.pv_config, null);

		pv_window = new PopupWindow(pv_view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pv_window.setFocusable(true);
		pv_window.showAtLocation(upsView, Gravity.CENTER, 0, 0);
		pv_window.setOutsideTouchable(false);

		TextView pv_priority_txt = (TextView) pv_view.findViewById(R.id.pv_priority_title);
		pv_priority_txt.setText(R.string.pv_priority_title);
		radio_pv = (RadioGroup) pv_view.findViewById(R.id.pv_priority_radio);
		if (pv_priority_value == 0)
			radio_pv.check(R.id.pv_online);
		else
			radio_pv.check(R.id.pv_batt);
		((RadioButton) pv_view.findViewById(R.id.pv_online)).setText(R.string.pv_priority_online);
		((RadioButton) pv_view.findViewById(R.id.pv_batt)).setText(R.string.pv_priority_batt);

		TextView pv_batt;
		pv_batt = (TextView) pv_view.findViewById(R.id.pv_batt_conversion);
		pv_batt.setText(R.string.pv_batt_conversion);

		TextView pv_bh_txt = (TextView) pv_view.findViewById(R.id.pv_bh_title);
		pv_bh_txt.setText(R.string.pv_bh_title);
		pv_bh = (EditText) pv_view.findViewById(R.id.pv_bh);
		pv_bh.setText(pv_bh_value);
		TextView pv_bl_txt = (TextView) pv_view.findViewById(R.id.pv_bl_title);
		pv_bl_txt.setText(R.string.pv_bl_title);
		pv_bl = (EditText) pv_view.findViewById(R.id.pv_bl);
		pv_bl.setText(pv_bl_value);

		pv_ok = (Button) pv_view.findViewById(R.id.pv_config_save);
		pv_ok.setText(R.string.pv_config_save);
		pv_ok.setOnClickListener(onClickListener);

		pv_cancel = (Button) pv_view.findViewById(R.id.pv_config_cancel);
		pv_cancel.setText(R.string.pv_config_cancel);
		pv_cancel.setOnClickListener(onClickListener);
	}

	private void pv_config_save() {
		int id = radio_pv.getCheckedRadioButtonId();
		// The priority sent is 1 for the battery button and 0 for online.
		pv_priority_value = (id == R.id.pv_batt) ? 1 : 0;
		// Stored before any reply, so reopening the popup shows what was typed.
		pv_bh_value = pv_bh.getText().toString();
		pv_bl_value = pv_bl.getText().toString();

		// Example: battery, "56" and "48" give {set_pv:{priority:1;bh:56;bl:48;};}.
		upsthr.request(51, String.format("{set_pv:{priority:%d;bh:%s;bl:%s;};}", pv_priority_value, pv_bh_value, pv_bl_value));
	}

	/**
	 * Needs at least 29 fields; shorter replies keep the previous values.
	 */
	private void pv_read_priority(String answer) {
		String[] qad = answer.split(",");
		if (qad.length >= 29) {
			pv_priority_value = Integer.parseInt(qad[26]);
			pv_bh_value = qad[27];
			pv_bl_value = qad[28];
		}
	}

	/**
	 * Shared by the menu entries and the popup buttons and dispatched on view id.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.pv_config_cancel:
				pv_window.dismiss();
				pv_window = null;
				break;
			case R.id.pv_config_save:
				pv_config_save();
				pv_window.dismiss();
				pv_window = null;
				break;
			case R.id.beep_layout:
				String ups_q_command;

				// Sends the opposite of the current state: BZON when silenced, BZOFF otherwise.
				if (beep_silence == 1)
					ups_q_command = "{ups_command:BZON;}";
				else
					ups_q_command = "{ups_command:BZOFF;}";

				Log.i("mytest", ups_q_command);
				upsthr.request(55, ups_q_command);
				timer_flag = 1;
				if (timer != null) {
					if (task != null && task.flag == timer_flag)
						task.cancel();
					task = new MyTask();
					timer.schedule(task, 6000);
				}
				// The beep entry greys out at once and stays grey until MyTask clears the flag
				// after 6 s and a status reply redraws.
				beeppressed = 1;
				showMenuStatus();
				break;
			case R.id.test_layout:
				// With the config bit, the press opens the popup instead of sending T, but it
				// still greys the entry for 6 s.
				if ((func & 0x0100) == 0x0100)
					pv_config_view();
				else
					upsthr.request(51, "{ups_command:T;}");

				timer_flag = 2;
				if (timer != null) {
					if (task != null && task.flag == timer_flag)
						task.cancel();
					task = new MyTask();
					timer.schedule(task, 6000);
				}
				testpressed = 1;
				showMenuStatus();
				break;
			case R.id.power_layout:
				// No command is sent here; it goes out only from the dialog's OK button.
				dialog_on_off();
				showMenuStatus();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Runs 30 s after a power command. A boot still pending shows dialog 1 and allows power on. A
	 * shutdown still pending, while the last status had shutdown 0, shows dialog 0 and allows
	 * power off. If a status reply already changed powering, it does nothing, and it never redraws
	 * the menu.
	 */
	class MyTaskonoff extends TimerTask {
		@Override
		public void run() {
			if (powering == 1) {
				ups_view.show_power_dialog(1);
				powering = 0;
			} else if (powering == 2 && shutdown == 0) {
				ups_view.show_power_dialog(0);
				powering = 3;
			}
		}
	}

	/**
	 * Clears only the pressed flag of the action that scheduled it; a press cancels a pending task
	 * of its own action only. The menu is not redrawn here; the next status reply re-enables the
	 * entry.
	 */
	class MyTask extends TimerTask {
		/**
		 * Captured at construction, so later changes to timer_flag do not affect this task.
		 */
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
}
