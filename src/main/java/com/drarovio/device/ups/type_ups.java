/*
 * Runs a UPS control screen: it shows one of two chart views, sends text commands through the
 * ups_thread worker, decodes its answers and enables or greys out the beep, test and power menu
 * entries. init_view must run before create, because initLayout looks up views in the ups_view
 * that init_view stores. initDataLayout sends the rating request (id 61), which datashow repeats
 * until a battery count is read; after that, status answers (id 70) pass through checkStatus into
 * showMenuStatus, which derives the power state and calls show_menu to paint the entries. Clicks
 * send commands and set pressed flags, which timer tasks later clear; powering is read and written
 * by both the click handlers and the Timer thread.
 */
package com.drarovio.device.ups;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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

public class type_ups extends device_type{
	private Chart chart;
	private int ups_batt_num;
	private int mode;
	private int func;
	private int shutdown;	
	private int beep_silence;
	private int test_enable;
	private int rate_data_readed;
	private int show_mode;
	private int menushow_enable;
	private View menuLayout;
	private View powerLayout;
	private View beepLayout;
	private View testLayout;
	private ImageView powerImage;
	private ImageView beepImage;
	private ImageView testImage;
	private TextView powerText;
	private TextView beepText;
	private TextView testText;
	private ImageView firm_update;
	private	Context context;
	private Timer timer;
	private MyTask task;
	private Timer timer_power;
	private MyTaskonoff task_onoff;
	private int testpressed ;
	private int beeppressed;
	private int powering;	
	private int deep_discharge;	
	private Ups ups_chart;
	private ups_view ups_view;
	private ups_thread upsthr;
	
	
	/**
	 * A single listener serves every clickable view and dispatches on the view id: chart taps
	 * forward to show_data_rate, the firm_update icon toggles the chart mode, and the menu entries
	 * send commands.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.chartview:
					chart.show_data_rate();
					break;
				case R.id.upschart:
					ups_chart.show_data_rate();
					break;
				case R.id.firm_update:
					SharedPreferences activityPrefs = context.getSharedPreferences("ups_show_mode", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = activityPrefs.edit();
					// XOR with 1 flips the mode between 0 and 1, and the new value is saved under
					// "ups_show_mode" so initLayout restores it next time.
					show_mode^=	1;
					editor.remove("show_mode");
					editor.putInt("show_mode", show_mode);
					editor.commit();
					if(show_mode == 0)
						firm_update.setImageResource(R.drawable.chart);
					else
						firm_update.setImageResource(R.drawable.simple);
					show_mode(show_mode);
					break;
				case R.id.test_layout:{
					// With function bit 0x08 the test entry starts or cancels a deep discharge
					// after a confirmation dialog; otherwise the plain test command is sent at
					// once.
					if((func & 0x08) == 0x08){
						dialog_deep();
					}else {
						upsthr.request(51, "{ups_command:T;}");
						// The previous task is cancelled and a new MyTask is built, because a
						// TimerTask instance cannot be scheduled twice. Six seconds later it
						// clears the pressed flags. After timer_stop the timer is null and this
						// step is skipped.
						if (timer != null) {
							if (task != null)
								task.cancel();
							task = new MyTask();
							timer.schedule(task, 6000);
						}
						testpressed = 1;
					}
					// With testpressed set, the menu is repainted with the test entry greyed out
					// until MyTask runs.
					showMenuStatus();
				}
					break;
				case R.id.beep_layout:{
					String cmd ;
					// The command is the opposite of the current silence bit from the last status,
					// so a silenced beeper is switched on and a sounding one is switched off.
					if(beep_silence ==1){
						cmd = "{ups_command:BZON;}";
					}else{
						cmd = "{ups_command:BZOFF;}";
					}
					Log.i("mytest",cmd);
					upsthr.request(55, cmd);
					if(timer!=null){
						if (task != null)
					         task.cancel();
						task = new MyTask();
						timer.schedule(task, 6000); 
					}
					beeppressed = 1;
					showMenuStatus();
				}
					break;
				case R.id.power_layout:
					// AlertDialog.show returns without waiting for an answer, so the menu is
					// repainted before the user confirms or cancels.
					dialog_on_off();
					showMenuStatus();
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void timer_stop(){
		if(timer!=null){
			timer.cancel();
			timer.purge();
			timer = null;
		}
		if(task!=null){
			task.cancel();
			task=null;
		}
		if(timer_power!=null){
			timer_power.cancel();
			timer_power.purge();
			timer_power = null;
		}
		if(task_onoff!=null){
			task_onoff.cancel();
			task_onoff=null;
		}
	}
	
	@Override
	public void init_view(ups_view ui_view){
		ups_view = ui_view;
		show_mode = 0;
		func = 0x07;
		menushow_enable = 1;
		ups_batt_num = 1;
		rate_data_readed = 0;
		testpressed = 0;
		beeppressed = 0;
		powering = -1;
		deep_discharge = 0;
		// Both timers are created here. Every schedule on timer or timer_power is guarded by a null
		// check.
		timer = new Timer();
		timer_power = new Timer();
	}

	public type_ups(){
		type = "UPS";
		proto = null;
	}

	@Override
	public void create(Context uictx, View layout, ups_thread thr){
		context = uictx;
		upsthr = thr;
		menuLayout = layout;
		initLayout();
	}

	/**
	 * Every menu entry starts grey with no listener, so nothing can be clicked before a status
	 * answer reaches show_menu. The test listener is set and then cleared, so the test entry also
	 * starts inactive.
	 */
	private void initLayout(){
		chart = (Chart)ups_view.findViewById(R.id.chartview);
		chart.setOnClickListener(onClickListener);
		ups_chart = (Ups)ups_view.findViewById(R.id.upschart);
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
		firm_update = (ImageView)ups_view.findViewById(R.id.firm_update);		
		firm_update.setOnClickListener(onClickListener);
		
		firm_update.setVisibility(View.VISIBLE);
		
		SharedPreferences activityPrefs = context.getSharedPreferences("ups_show_mode", Context.MODE_PRIVATE);
		show_mode = activityPrefs.getInt("show_mode", 0);
		if(show_mode==0)
		{
			firm_update.setImageResource(R.drawable.chart);
		}
		else
		{
			firm_update.setImageResource(R.drawable.simple);
		}
		// Both charts and the menu stay hidden until rating data arrives.
		showLayout(0);
	}

	@Override
	public void  showLayout(int ui_on){
		if(ui_on == 1){			
			if(show_mode == 0){
				ups_chart.setVisibility(View.VISIBLE);
			}
			else {				
				chart.setVisibility(View.VISIBLE);
			}
		}else{
			chart.setVisibility(View.GONE);
			ups_chart.setVisibility(View.GONE);
		}

		showMenu(ui_on);
	}

	public void setmenu(int value){
		// Once this has run, showMenu hides every entry; only init_view sets menushow_enable back
		// to 1.
		menushow_enable = 0;
	}


	/**
	 * The masks select entries: 0x04 for beep, 0x0a (bit 0x02 or 0x08) for test, 0x01 for power.
	 * For example, func 0x08 shows only the test entry, which then serves as the deep-discharge
	 * control.
	 */
	public void showMenu(int show){
		Log.i("mytest",String.format("menu is %d",menushow_enable));
		if(show == 1 && menushow_enable == 1){
			if((func & 0x04) == 0x04){
				beepLayout.setVisibility(View.VISIBLE);
			}else{
				beepLayout.setVisibility(View.GONE);
			}
			if((func & 0x0a) != 0){
				testLayout.setVisibility(View.VISIBLE);
			}else{
				testLayout.setVisibility(View.GONE);
			}
			if((func & 0x01) == 0x01){
				powerLayout.setVisibility(View.VISIBLE);
			}else{
				powerLayout.setVisibility(View.GONE);
			}
		}else{
			beepLayout.setVisibility(View.GONE);
			testLayout.setVisibility(View.GONE);
			powerLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void  initDataLayout(String type, String proto, int funbits){
		func = funbits;
		ups_chart.protocol = type;
		upsthr.request(61, "{ups_command:RTD;}");
		showLayout(1);
	}

	/**
	 * Switches the chart at once and invalidates the visible one so it redraws.
	 */
	public  void  show_mode(int mode){
		if(mode == 0){
			chart.setVisibility(View.GONE);
			ups_chart.setVisibility(View.VISIBLE);
			ups_chart.invalidate();
		}else {
			ups_chart.setVisibility(View.GONE);
			chart.setVisibility(View.VISIBLE);
			chart.invalidate();
		}
	}

	/**
	 * With deep_discharge 0 the dialog offers to start a deep discharge (TL, id 52); with 1 it
	 * offers to cancel it (CT, id 54).
	 */
	private void dialog_deep(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String  title;
		title = context.getResources().getString(R.string.poweron_off_title)+ " " ;
		title = (deep_discharge == 0?
		((context.getResources().getString(R.string.menu_deep_start) )):
		(context.getResources().getString(R.string.menu_deep_cancel))) ;
		builder.setTitle(title +" ?");
		builder.setMessage(" ");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
		
	
		@Override 
		public void onClick(DialogInterface dialog, int which) {
			if(deep_discharge == 0){
				upsthr.request(52, "{ups_command:TL;}");
			}else{
				upsthr.request(54, "{ups_command:CT;}");
			}
			if(timer!=null){
				if(task!=null)
					task.cancel();
				task = new MyTask();
				timer.schedule(task, 6000);
			}
			testpressed = 1;
			}
		});

		builder.setNegativeButton(R.string.dialog_cancel, null);
		
		AlertDialog dialog = builder.create();
		dialog.getWindow().setGravity(Gravity.CENTER);
		// An alpha of 0.6 makes the dialog window partly transparent.
		dialog.getWindow().getAttributes().alpha = 0.6f;
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	/**
	 * Confirming sends SOFF when powering is 3, which moves it to 2 (shutting down), or SON when
	 * powering is 0, which moves it to 1 (booting). Any other state sends nothing and starts no
	 * timers.
	 */
	private void dialog_on_off(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String  title;
		title = context.getResources().getString(R.string.poweron_off_title)+" ";
		title += (powering ==0?
		(context.getResources().getString(R.string.menu_power_on)):
		(context.getResources().getString(R.string.menu_power_off)));
		builder.setTitle(title+" ?");
		builder.setMessage(" ");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(powering == 3){
				upsthr.request(52, "{ups_command:SOFF;}");
				powering = 2;
			}
			else if(powering == 0){
				upsthr.request(54, "{ups_command:SON;}");
				 powering = 1;
			}

			if(powering == 1 || powering == 2){
				if(timer!=null){
					if(task!=null)
						task.cancel();
					task = new MyTask();
					// Clears the pressed flags after 10 s, and MyTaskonoff checks the outcome
					// after 30 s.
					timer.schedule(task, 10*1000);
				 }
				if(timer_power!=null){
					if(task_onoff!=null)
						task_onoff.cancel();
					task_onoff = new MyTaskonoff();
					timer_power.schedule(task_onoff, 30*1000);
				}
			}
		}
	});

		builder.setNegativeButton(R.string.dialog_cancel, null);

		AlertDialog dialog = builder.create();
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.getWindow().getAttributes().alpha = 0.6f;
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	/**
	 * Thirty seconds after a power command, a state still at 1 shows the power dialog with 1 and
	 * returns to 0. A state still at 2 while the status shutdown bit is 0 shows it with 0 and
	 * returns to 3.
	 */
	class MyTaskonoff extends TimerTask{
		@Override
		public void run() {
			if(powering ==1){
				ups_view.show_power_dialog(1);
				powering = 0;
			}
			else if(powering ==2 && shutdown ==0){
				ups_view.show_power_dialog(0);
				powering = 3;
			}
		}	
	}
	
	/**
	 * Clears both pressed flags, so the buttons can be enabled again on the next status update. A
	 * press cancels the task of the press before it, so this clears that press's flag too.
	 */
	class MyTask extends  TimerTask {
		@Override
		public void run() {
			beeppressed = 0;
			testpressed = 0;
		}
	}

	/**
	 * Paints the menu from the power state (-1 to 3) and the test and beep flags computed by
	 * showMenuStatus. In deep-discharge mode the test entry is red and clickable while a discharge
	 * runs. Otherwise it is clickable only when power-off is offered in mode 3 or 8. A pending
	 * press greys it out in either case.
	 */
	private void show_menu(int power,int test, int beep){
		if((func & 0x08) == 0x08){
			if(deep_discharge == 1){
				testImage.setImageResource(R.drawable.test);
				testText.setText(R.string.menu_deep_cancel);
				testText.setTextColor(Color.RED);
				testLayout.setOnClickListener(onClickListener);
			}else {
				testImage.setImageResource(R.drawable.test_gray);
				testText.setTextColor(Color.GRAY);
				testLayout.setOnClickListener(null);
				if(power == 3){
					if( mode == 3 || mode == 8){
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
		}else {
			if(test == 1){
				testImage.setImageResource(R.drawable.test);
				testText.setText(R.string.menu_test);
				testText.setTextColor(Color.BLACK);
				testLayout.setOnClickListener(onClickListener);
			}else {
				testImage.setImageResource(R.drawable.test_gray);
				// A greyed plain test entry reads as testing while mode is 5.
				if(mode == 5)
					testText.setText(R.string.menu_testing);
				else
					testText.setText(R.string.menu_test);
				testText.setTextColor(Color.GRAY);
				testLayout.setOnClickListener(null);
			}
		}
		
		if(beep == 1){
			if(beep_silence == 1){
	             beepImage.setImageResource(R.drawable.beep_off);
	             beepText.setText(R.string.menu_beep_off);
	        }else{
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

		// Each power state has its own look: -1 grey, 0 green "power on" clickable, 1 booting
		// grey, 2 shutting down grey, 3 red "power off" clickable. Any other value leaves the
		// entry unchanged.
		if(power == -1){
			powerImage.setImageResource(R.drawable.power_gray);
			powerText.setText(R.string.menu_power_onoff);
			powerText.setTextColor(Color.GRAY);
			powerLayout.setOnClickListener(null);
		}else if(power == 0){
			powerImage.setImageResource(R.drawable.power_on);
			powerText.setText(R.string.menu_power_on);
			powerText.setTextColor(Color.GREEN);
			powerLayout.setOnClickListener(onClickListener);
		}else if(power == 1){
			powerImage.setImageResource(R.drawable.power_gray);
			powerText.setText(R.string.menu_power_booting);
			powerText.setTextColor(Color.GRAY);
			powerLayout.setOnClickListener(null);
		}else if(power == 2){
			powerImage.setImageResource(R.drawable.power_gray);
			powerText.setText(R.string.menu_power_shutdowning);
			powerText.setTextColor(Color.GRAY);
			powerLayout.setOnClickListener(null);
		}else if(power == 3){
			powerImage.setImageResource(R.drawable.power_off);
			powerText.setText(R.string.menu_power_off);
			powerText.setTextColor(Color.RED);
			powerLayout.setOnClickListener(onClickListener);
		}
	}

	/**
	 * Maps mode and the shutdown bit onto powering, keeping states 1 and 2 while a command is in
	 * progress. Example: in mode 3 with shutdown 0, powering 0 becomes 3, but powering 2 stays 2.
	 * Modes 0 and 11 to 15 change powering only when shutdown is 1.
	 */
	private void showMenuStatus(){
		 if(mode == 5 || mode == 6 || mode ==7){
			 powering = -1;
		 }
		 else if(mode == 3 || mode ==4 || mode == 8 || mode == 10){
			 if(shutdown == 1 ){
				 powering = 2;
			 }
			 else if(powering !=2)
				 powering =3;
		 }
		 else if(mode == 1 || mode == 9){
			 if(powering !=1)
				 powering = 0;
		 }
		 else if(mode == 2){
			 if(powering != 1 && powering != 2){
				 if(shutdown == 1)
					 powering = 0;
				 else
					 powering = 3;
			 }
		 }
		 else{
			 if(shutdown == 1 && powering !=1)
				 powering =0;
		 }

		 int test = 1;
		 // Function bit 0x100 always enables the test. Otherwise it needs mode 3 or 8, enough
		 // battery voltage, no shutdown, power-off offered and no test pending.
		 if( ((func & 0x100) == 0x100) 
				 || ((mode == 3 || mode ==8) && test_enable == 1 && shutdown == 0 && powering ==3 && testpressed == 0))
			 test = 1;
		 else
			 test = 0;

		 int beep = 1;
		 // Beep is enabled only in mode 4 with no shutdown, power-off offered and no beep press
		 // pending.
		 if(mode!=4 || shutdown == 1 || powering!=3 || beeppressed ==1)
			 beep = 0;

		 show_menu(powering,test,beep);
	}

	@Override
	public void datashow(int act, String data){
		float voltage;
		float battery;
		String retstr = gdf.get_field(data, "ups_answer");
		// A rate answer without the field goes on to case 61, which asks again.
		if(retstr == null && act != 61)
			return;

		switch (act) {
			case 61:
				if(retstr == null){
					upsthr.request(61, "{ups_command:RTD;}");
					return;
				}
				// A rating answer that is not parenthesised, or that gives ups_chart no battery
				// count above zero, triggers a new request. Only a valid one sets
				// rate_data_readed, which case 70 needs.
				if(!retstr.startsWith("(")){
					upsthr.request(61, "{ups_command:RTD;}");
					return;
				}
				chart.rtdata(retstr);
				int n = ups_chart.rtdata(retstr);
				if(n<=0){
					upsthr.request(61, "{ups_command:RTD;}");
					return;
				}
				ups_batt_num = n;
				rate_data_readed = 1;
				showLayout(1);
			break;

			case 70:
				 String str_status ;
				 if(retstr ==null || !retstr.startsWith("(") )
					    return;
				 if(rate_data_readed == 0)
					 return;
				 // Drops the leading '(' and splits on single spaces. Fields 8, 18 and 22 hold the
				 // voltage, the battery value and the status bits, so at least 23 fields are
				 // required.
				 String[] fields = retstr.substring(1).split(" ");
				 if(fields.length < 23)
					 return;
				 ups_chart.qadata(retstr);
				 chart.qadata(retstr);
				 // A field starting with '-' is treated as zero battery voltage instead of being parsed.
				 if(fields[18].charAt(0) != '-')
					 battery = Float.parseFloat(fields[18]);
				 else
					 battery = 0;
				 // Float.parseFloat throws NumberFormatException if field 8 is not numeric.
				 voltage = Float.parseFloat(fields[8]);
				 str_status = fields[22];		 
				 checkStatus(str_status,battery,voltage);
				break;
			default:
				break;
		}
	}

	/**
	 * The status string needs at least 16 characters. Character 10 is shutdown, 11 is beep
	 * silence, and 12 to 15 form a four-bit mode, most significant bit first. For example, "1011"
	 * gives 8+2+1 = 11.
	 */
	private void checkStatus(String str_status ,float battery,float voltage){
		int i;
		if(str_status.length() < 16 )
			return;
		shutdown = (str_status.charAt(10) == '1' ? 1 : 0);
		beep_silence =(str_status.charAt(11) == '1' ? 1 : 0);
		mode = 0;
		for(i = 0; i < 4; i++){
			if(str_status.charAt(12+i) == '1'){
				mode += (1 << (3-i));
			}
		}
		test_enable = 0;
		// Battery voltage per battery must exceed 13 to allow a test. For example, 30 V on 2
		// batteries gives 15, so the test is enabled. ups_batt_num is always at least 1 here,
		// because case 61 only stores n > 0.
		if(( battery/ups_batt_num ) > 13)
			test_enable = 1;
		
		// Reset on every status, so deep_discharge stays 0 unless function bit 0x08 is set.
		deep_discharge = 0;
		
		if((func & 0x08) == 0x08){
			deep_discharge = (str_status.charAt(6) == '1' ? 1 : 0);
		}
		// Every accepted status repaints the menu from the newly decoded fields.
		showMenuStatus();
	}
}
