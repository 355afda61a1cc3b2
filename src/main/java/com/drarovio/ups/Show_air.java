/*
 * Shows an Air chart, maps taps on it to key codes, and runs power on/off and temperature or
 * humidity setpoint edits through confirmation dialogs that send commands through upsthr. Replies
 * with tag 0x46 reach datashow, which updates air_status, reloads the setpoints when no edit is
 * open, and clears the key locks set after a command. One-shot TimerTasks set or clear those locks
 * after fixed delays: 10 s per command lock, 6 s of edit idle, and 20 s for the power check.
 * create must run before touches or replies arrive, since it sets context, upsthr and airChart.
 */
package com.drarovio.ups;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.drarovio.device.air.Air;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class Show_air {
	private ups_view ups_view;
	private Context context;
	private ups_thread upsthr;
	
	
	//UI控件定义
	private Air airChart;


	
	/**
	 * Low byte is a key mask read by air_key_function: bit 0x1 enables the power keys, 0x2 the
	 * humidity keys and 0x4 the temperature keys.
	 */
	private int func;
	
	//气象菜单项
	private int menushow_enable;
	private int powering;//电源变化

	/**
	 * Three digit characters taken from reply field 4: char 0 is the run state ('0' allows
	 * power-on, '1' power-off), char 1 is '1' on fault, and char 2 of '1' makes fun_key ignore
	 * every tap.
	 */
	private String air_status;

	//电源键按下后等待主站反馈
	private  int flagSw;
	//显示界面调节键锁死
	private int flagTmp;
	//显示界面调节键锁死
	private int flagHumi;
	//当前调节项的按键值
	private int oldprogram;
	/**
	 * Setpoints from the last reply, compared with air_temp/air_humi to tell whether an edit
	 * changed anything.
	 */
	private float old_air_temp;
	private float old_air_humi;

	/**
	 * 1 when power-off is asked, 2 when power-on is asked, 0 otherwise; the confirm handler and
	 * MyTaskonoff both read it.
	 */
	private int swing_onoff;
	/**
	 * 1 from a confirmed power command until the run state changes or MyTaskSw fires; while 1,
	 * fun_key ignores taps.
	 */
	private int powerpressed;
	private float air_temp;
	private float air_humi;
	/**
	 * MyTaskDelay sets this to 1 after 6 s with no adjust key; the next reply then drops the open
	 * edit.
	 */
	private int flagDelay;
	/**
	 * 1 from a sent temperature command until MyTaskTmp runs 10 s later; while 1, the temperature
	 * keys are refused.
	 */
	private int adjustTmp;
	private int adjustHumi;
	/**
	 * Stays 0 until the first valid 0x46 reply, so taps before any status arrives do nothing.
	 */
	private int adjustenable;
	/**
	 * Run digit saved when a power command is confirmed; a reply with a different digit ends the
	 * power wait.
	 */
	private int air_run_status ;
	private int shutdown ;
	private Timer timerSw ;
	private Timer  timerTmp ;
	private Timer timerHumi ;
	private Timer timerDelay ;
	private Timer timerSwDelay ;
	private MyTaskTmp taskTmp;
	private MyTaskHumi taskHumi;
	private MyTaskSw taskSw;
	private MyTaskDelay taskDelay;
	private MyTaskonoff taskSwDelay;
	
	View.OnTouchListener onTouchListener=new View.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				
				break;
			case MotionEvent.ACTION_UP:
				// Converts view pixels to the chart's unscaled layout: with scale 0.5 and
				// scale_startx 10, a tap at x 110 gives (110-10)/0.5 = 200, inside the
				// temperature-up box 30..210.
				int x = (int) ((event.getX() - airChart.scale_startx) / airChart.scale);
				int y = (int) ((event.getY() - airChart.scale_starty) / airChart.scale);
				fun_key(x,y);
				break;
			}
			// Returning true for ACTION_DOWN is what makes the view deliver the later ACTION_UP.
			return true;
		}
	};
	
	/**
	 * After this, each scheduling block skips because it checks its timer for null, so no lock is
	 * cleared by a timer any more.
	 */
	public void timer_stop() {
		if(timerSw!=null){
			timerSw.cancel();
			timerSw.purge();
			timerSw=null;
		}
		if(timerTmp!=null){
			timerTmp.cancel();
			timerTmp.purge();
			timerTmp=null;
		}
		if(timerHumi!=null){
			timerHumi.cancel();
			timerHumi.purge();
			timerHumi=null;
		}
		if(timerDelay!=null){
			timerDelay.cancel();
			timerDelay.purge();
			timerDelay=null;
		}
		if(taskSw!=null){
			taskSw.cancel();
			taskSw=null;
		}
		if(taskTmp!=null){
			taskTmp.cancel();
			taskTmp=null;
		}
		if(taskHumi!=null){
			taskHumi.cancel();
			taskHumi=null;
		}
		if(taskDelay!=null){
			taskDelay.cancel();
			taskDelay=null;
		}
		if(timerSwDelay!=null){
			timerSwDelay.cancel();
			timerSwDelay.purge();
			timerSwDelay=null;
		}
		if(taskSwDelay!=null){
			taskSwDelay.cancel();
			taskSwDelay=null;
		}
	}
	
	public Show_air(ups_view ups_view){
		this.ups_view=ups_view;
		//默认显示 气象
		func=7;
		
		menushow_enable = 1;
		powering=-1;
				
		air_status="100";
		flagSw=0;
		flagTmp=0;
		flagHumi=0;
		
		oldprogram=0;
		swing_onoff=0;
		powerpressed=0;
		
		adjustTmp=0;
		adjustHumi=0;
		adjustenable=0;
		
		// Timers exist from construction, so scheduling works before create.
		timerSw = new Timer();
		timerTmp = new Timer();
		timerHumi = new Timer();
		timerDelay = new Timer();
		timerSwDelay = new Timer();
	}
	
	public void create(Context context,ups_thread upsthr) {
		this.context=context;
		this.upsthr=upsthr;
		initLayout();
	}
	
	private void initLayout() {
		airChart = (Air) ups_view.findViewById(R.id.airview);
		airChart.setOnTouchListener(onTouchListener);
		
		showLayout(0);
	}
	
	public void showLayout(int flag){
		if(flag==1){
			airChart.setVisibility(View.VISIBLE);
		}else{
			airChart.setVisibility(View.GONE);
		}
		showMenu(flag);
	}
	
	public void setmenu(int flag){
			menushow_enable = 0;
	}
	
	public void showMenu(int flag){

	}
	
	public void initDataLayout(String protocol, String upsID, int func){
		this.func=func;
		// The chart gets only the key mask; the high byte is dropped.
		airChart.rtdata(this.func & 0x00ff);
		showLayout(1);

	}
	
	
	
	private void air_adjust_ok() {
		//调节的是温度 oldprogram==1||oldprogram==2
		//调节的是湿度 oldprogram==3||oldprogram==4
		if (oldprogram != 0&&oldprogram<=4) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			String title = context.getResources().getString(R.string.air_dialog_sure_title)+" ";
			if (oldprogram < 3) {
				title=title + context.getResources().getString(R.string.air_dialog_tmp);
				title=title + String.format("%.1f °C", air_temp);
				
			} else {
				title=title + context.getResources().getString(R.string.air_dialog_humi);
				title=title + String.format("%.1f %cRH", air_humi,'%');
			}
			builder.setTitle(title + " ?");
			builder.setMessage(" ");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String command;
					if (oldprogram < 3) {
						// Temperature goes out with tag 0x34 and humidity with 0x36, each value
						// formatted to one decimal.
						command = String.format("{ups_command:AIR_TMP;value:%.1f;}", air_temp);
						upsthr.request(0x34,command);
						
					} else {
						command = String.format("{ups_command:AIR_HUMI;value:%.1f;}", air_humi);
						upsthr.request(0x36,command);
					}
					
					if (oldprogram < 3) {
						adjustTmp = 1;
						flagTmp = 1;
						airChart.adjustTmpEnable(adjustTmp);
						if (timerTmp != null) {
							if (taskTmp != null){
								taskTmp.cancel();
							}
							taskTmp = new MyTaskTmp();
							// MyTaskTmp only resets adjustTmp; the chart's enable is cleared by
							// datashow on the first reply after that, because flagTmp is 1.
							timerTmp.schedule(taskTmp,10000);
						}
					} else {
						adjustHumi = 1;
						flagHumi = 1;
						airChart.adjustHumiEnable(adjustHumi);
						if (timerHumi != null) {
							if (taskHumi != null){
								taskHumi.cancel();
							}
							taskHumi = new MyTaskHumi();
							timerHumi.schedule(taskHumi,10000);
						}
					}
					// Clearing the edit lets the next reply overwrite air_temp/air_humi with the
					// device's values; Cancel does the same, so an unconfirmed value reverts.
					oldprogram = 0;
				}
			});
			builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (oldprogram < 3) {
						adjustTmp = 0;
						airChart.adjustTmpEnable(adjustTmp);
					} else {
						adjustHumi = 0;
						airChart.adjustHumiEnable(adjustHumi);
					}
					oldprogram = 0;
				}
			});
			AlertDialog ad = builder.create();
			ad.getWindow().setGravity(Gravity.CENTER);
			ad.getWindow().getAttributes().alpha = 0.6f;
			ad.setCanceledOnTouchOutside(false);
			ad.show();
		}
	}
	
	private void air_adjust(int program){
		
		// The first key of an edit fixes which quantity is being edited.
		if (oldprogram == 0) {
			oldprogram = program;
		}
	
		if (oldprogram != 0) {
			if (oldprogram < 3) {
				if (program == 1) {
					// Each key steps by 1, but only while below 45 °C or above 0; humidity uses 80
					// and 0.
					if (air_temp < 45.0) {
						air_temp = air_temp + 1;
						airChart.adjustTmp(air_temp);
					}
				} else if (program == 2) {
					if (air_temp > 0.0) {
						air_temp = air_temp - 1;
						airChart.adjustTmp(air_temp);
					}
				} else {
					// A key from the other group, or code 0 from a tap outside the boxes, closes a
					// temperature edit: if the value changed it opens the confirm dialog. For
					// example, with oldprogram 1, 24.0 raised to 26.0, and a tap elsewhere, the
					// dialog asks for 26.0 °C.
					if (old_air_temp != air_temp) {
						if (timerDelay != null) {
							if (taskDelay != null){
								taskDelay.cancel();
							}
							oldprogram = 1;
							air_adjust_ok();
							return;
						}
					}
				}
			} else {
				if (program == 3) {
					if (air_humi < 80) {
						air_humi = air_humi + 1;
						airChart.adjustHumi(air_humi);
					}
				} else if (program == 4) {
					if (air_humi > 0) {
						air_humi = air_humi - 1;
						airChart.adjustHumi(air_humi);
					}
				} else {
					if (old_air_humi != air_humi) {
						if (timerDelay != null) {
							if (taskDelay != null){
								taskDelay.cancel();
							}
							oldprogram = 3;
							air_adjust_ok();
							return;
						}
					}
				}
			}
			// With the value unchanged, the new key takes over, e.g. oldprogram 1 and key 3 starts
			// a humidity edit without stepping on this press.
			oldprogram = program;
			if (timerDelay != null) {
				if (taskDelay != null){
					taskDelay.cancel();
				}
				taskDelay = new MyTaskDelay();
				// Each key restarts the 6 s idle timer and clears any earlier timeout.
				timerDelay.schedule(taskDelay,6000);
				flagDelay = 0;
			}
		}
	}
	
	//按键值: 温度 加1 减2, 湿度 加3 减4, 开关 开5 关6

	private void air_key_function(int program) {
		// The fault digit is char 1 of air_status minus '0'.
		int function = func & 0x00ff;
		int fault =air_status.charAt(1)-48;
		// Power keys need bit 0x1; power-on (5) is refused on fault, while power-off (6) is still
		// allowed.
		if (program == 5 || program == 6) {
			if (((function & 0x1) != 0)) {
				swing_onoff = 0;
				if (program == 6) {
					swing_onoff = 1;
				}
				if (program == 5){
					if (fault == 1){
						return;
					}
					swing_onoff=2;
				}
				if (swing_onoff > 0) {
					dialog_on_off();
				}
			}
			return;
		}
		// A fault blocks every adjust key, and a pending command blocks only its own group.
		if (fault == 1) {
			return;
		}
		if ((program == 1) || (program == 2)) {// 温度加减键
			if(((function & 0x4) == 0)||(adjustTmp==1)){
				return;
			}
		}else if ((program == 3) || (program == 4)) {// 湿度加减键
			if(((function & 0x2) == 0)||(adjustHumi==1)){
				return;
			}
		}
		air_adjust(program);
	}
	
	
	private void fun_key(int x,int y) {
		// Taps are dropped when status char 2 is '1', before the first reply, or while a power
		// command is pending.
		if ((air_status.charAt(2)=='1') || (adjustenable == 0) || (powerpressed == 1)) {
			
		}else {
			int program = 0;
			// Hit boxes are in chart units; (100, 100) lands in the temperature-up box and gives
			// code 1, and a tap in no box gives code 0.
			if ((y > 25) && (y < 205)) {
				if ((x > 30) && (x < 210)) {
					program = 1;
				}else if ((x > 510) && (x < 690)) {
					program = 2;
				}
			}else if ((y > 1245) && (y < 1425)) {
				if ((x > 390) && (x < 570)) {
					program = 4;
				}else if ((x > 890) && (x < 1070)) {
					program = 3;
				}
			}else if ((y > 1455) && (y < 1545)) {
				// Each power box works only in the matching run state, so only one of codes 5 and
				// 6 can come from the bottom row.
				if ((x > 360) && (x < 540) && (air_status.charAt(0)=='0')) {
					program = 5;
				}else if ((x > 540) && (x < 720) && (air_status.charAt(0)=='1')) {
					program = 6;
				}
			}
			air_key_function(program);
		}
	}
	
	
	
	
	
	private void dialog_on_off() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String title= context.getResources().getString(R.string.poweron_off_title)+" ";
		if (swing_onoff == 1) {
			title=title + context.getResources().getString(R.string.menu_power_off);
		} else {
			title=title + context.getResources().getString(R.string.menu_power_on);
		}
		builder.setTitle(title + " ?");
		builder.setMessage(" ");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Power-off is sent with tag 0x34 and power-on with 0x36.
				if (swing_onoff == 1) {
					upsthr.request(0x34,"{ups_command:AIR_SW;value:0;}");
					
				} else if (swing_onoff == 2) {
					upsthr.request(0x36,"{ups_command:AIR_SW;value:1;}");
				}
				// flagSw lets datashow disable the chart's switch once powerpressed has been
				// cleared by MyTaskSw.
				flagSw = 1;
				air_run_status = air_status.charAt(0)-48;
				powerpressed = 1;
				airChart.swenable(powerpressed);
				
				if (timerSw != null) {
					if (taskSw != null){ 
						taskSw.cancel();
					}
					taskSw = new MyTaskSw();
					// After 10 s MyTaskSw unblocks taps even if the run state never changed.
					timerSw.schedule(taskSw,10000);
				}
				if (timerSwDelay != null) {
					if (taskSwDelay != null){ 
						taskSwDelay.cancel();
					}
					taskSwDelay = new MyTaskonoff();
					// If the state has not changed after 20 s, MyTaskonoff opens the power dialog.
					// A state change cancels this task first, or later makes it do nothing.
					timerSwDelay.schedule(taskSwDelay,20000);
				}
			}
		});
		// 实现取消按钮
		builder.setNegativeButton(R.string.dialog_cancel, null);
		// 创建一个显示框
		AlertDialog ad = builder.create();
		ad.getWindow().setGravity(Gravity.CENTER);
		ad.getWindow().getAttributes().alpha = 0.6f;
		ad.setCanceledOnTouchOutside(false);
		ad.show();
	}
	
	private void show_menu(int power) {
		
	}
	
	private void showMenuStatus() {

	}
	
	public void datashow(int tag,String answer){
		switch(tag){
		case 0x46:{
				if (answer!=null && answer.startsWith("(")) {
					// Drops the leading '(' and splits on commas; replies with fewer than five
					// fields change nothing.
					String qad[] = answer.substring(1).split(",");
					//qad[0]温度, qad[1]湿度, qad[4]运行状态
					if (qad.length < 5){

						break;
					}
					// A status shorter than three characters becomes "100", so later charAt(0..2)
					// reads have digits to read.
					if (qad[4].length() < 3) {

						air_status = "100";		
					} else {
						
						air_status = qad[4];
					}
					// A changed run digit ends the power wait and cancels both power tasks, so
					// MyTaskonoff shows no dialog.
					if (powerpressed == 1) {
						if (air_run_status != air_status.charAt(0)-48) {
							powerpressed = 0;
							airChart.swenable(powerpressed);
							if ((timerSw != null) && (taskSw != null)){
								taskSw.cancel();
							}
							if ((timerSwDelay != null) && (taskSwDelay != null)){
								taskSwDelay.cancel();
							}
						}
					}else {
						if (flagSw == 1) {
							airChart.swenable(0);
							flagSw = 0;
						}
					}
					// The chart's enable is cleared only once the 10 s task has reset the lock, at
					// the first reply after that.
					if ((adjustHumi == 0) && (flagHumi == 1)) {
						airChart.adjustHumiEnable(0);
						flagHumi = 0;
					}
					if ((adjustTmp == 0) && (flagTmp == 1)) {
						airChart.adjustTmpEnable(0);
						flagTmp = 0;
					}
					// Device values load only when no edit is open; a reply "(25.0,60.0,..." then
					// sets air_temp 25.0 and air_humi 60.0.
					if (oldprogram == 0) {
						air_temp = Float.parseFloat(qad[0]);
						air_humi = Float.parseFloat(qad[1]);
						old_air_temp = air_temp;
						old_air_humi = air_humi;
					}
					if (flagDelay == 1) {
						airChart.adjustTmpEnable(0);
						airChart.adjustHumiEnable(0);
						// An edit left unconfirmed past the delay is dropped like a cancelled one.
						oldprogram = 0;
					}
					// The first valid reply turns on tap handling, and the chart gets the whole
					// reply without the '('.
					adjustenable = 1;
					airChart.qadata(answer.substring(1));
		}
		}
			break;
		}
	}
	
	
	//气象运行信息
	public String get_run_msg(Context context,int function){
		// Column 1 of the asset line is used for Chinese locales and column 2 for all others.
		int zh_en=0;
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (language.endsWith("zh"))
			zh_en=0;
		else
			zh_en=1;
		// The file name comes from the high byte only: function 0x0507 gives "run.0x500.inf".
		String filename=String.format("run.0x%X.inf", 0xff00 & function);
		String alert_msg=null;
		InputStream in;
		try {
			in = context.getAssets().open(filename);
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			BufferedReader bufferedReader = new BufferedReader(reader);
			String line;
			while ((line = bufferedReader.readLine()) != null) {
			    // The first line with at least three '='-separated fields decides: "k=a=b" returns
			    // "a" for Chinese and "b" otherwise; no such line or a failed open returns null.
			    String sa[]=line.split("=");
			    if(sa.length>=3){
			    	alert_msg= sa[1+zh_en];
			    	break;
			    }
			}
			in.close();
			return alert_msg;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return alert_msg;
		
	}
	
	/**
	 * Runs 10 s after a power command and unblocks taps.
	 */
	class MyTaskSw extends TimerTask{
        @Override
        public void run(){
        	try{
        		powerpressed = 0;
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }
	}

	/**
	 * Runs 10 s after a temperature command and unblocks the temperature keys.
	 */
	class MyTaskTmp extends TimerTask{
        @Override
        public void run(){
        	try{
        		adjustTmp = 0;
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }
	}
	
	/**
	 * Runs 10 s after a humidity command and unblocks the humidity keys.
	 */
	class MyTaskHumi extends TimerTask{
        @Override
        public void run(){
        	try{
        		adjustHumi = 0;
        	}catch(Exception e){
        		e.printStackTrace();
        	}
         }
	}
	/**
	 * Runs 6 s after the last adjust key and marks the edit as timed out.
	 */
	class MyTaskDelay extends TimerTask{
        @Override
        public void run(){
        	 try{
         		flagDelay = 1;
         	}catch(Exception e){
         		e.printStackTrace();
         	}
        }
	}
	
	/**
	 * Runs 20 s after a power command and, if the run state is still unchanged, asks ups_view for
	 * a power dialog: 1 after a power-on request, 0 after power-off.
	 */
	class MyTaskonoff extends TimerTask{
        @Override
        public void run(){
        	try{
        		// A run state that changed after the power keys were unblocked needs no dialog either.
        		if (air_run_status != air_status.charAt(0)-48)
        			return;
        		if (swing_onoff == 2) {
        			ups_view.show_power_dialog(1);	
        		} else if (swing_onoff == 1) {
        			ups_view.show_power_dialog(0);
        		}
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }
	}
}
