/*
 * Shows a chart view and a beep, test and power menu for one UPS device type, and turns menu taps
 * into commands sent through upsthr.request with a numeric id. init_view must run before create,
 * because initLayout reads the chart from ups_view. initDataLayout then stores the capability bits
 * in func and asks for ratings with id 61. datashow receives replies by the same ids and feeds the
 * chart. showMenuStatus turns mode, shutdown and the pressed flags into a powering state and
 * enable flags, and show_menu draws them. Two Timers later clear the pressed flags and settle a
 * pending power change.
 */
package com.drarovio.device.dcups;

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

public class type_dcups extends device_type{
	private ups_thread upsthr;
	private MyTask task;
	private TextView testText, beepText, powerText;
	private ImageView testImage, beepImage, powerImage;
	private Context context;
	private View menuLayout, beepLayout, testLayout, powerLayout;	
	private ups_view ups_view;
	/**
	 * timer runs MyTask, which clears the pressed flags, and timer_power runs MyTaskonoff, which
	 * times out a power change. timer_stop nulls both, and every scheduling site checks for null,
	 * so after a stop a press still sends its command but schedules nothing.
	 */
	private Timer timer, timer_power;
	private MyTaskonoff task_onoff;
	private ECO ecoChart;
	
	/**
	 * As drawn by show_menu: -1 grey power entry, 0 power-on entry, 1 booting, 2 shutting down, 3
	 * power-off entry.
	 */
	private int powering;
	private int shutdown, menushow_enable, rate_data_readed;
	private int test_enable;
	private int testpressed, beeppressed, deep_discharge;
	/**
	 * Capability bits as tested here: 1 power, 4 beep, 2 or 8 shows the test entry, 8 makes it a
	 * deep-discharge entry, 0x100 enables the test entry unconditionally.
	 */
	private int func;
	private int mode, beep_silence;
	
	public type_dcups(){
		type="ECO";
		proto=null;
	}
	
	@Override
	public void timer_stop(){
		if(timer!=null){
			timer.cancel();
			timer.purge();
			timer=null;
		}
		if(task!=null){
			task.cancel();
			task=null;	
		}
		if(timer_power!=null){
			timer_power.cancel();
			timer_power.purge();
			timer_power=null;
		}
		if(task_onoff!=null){
			task_onoff.cancel();
			task_onoff=null;
		}
	}
	@Override
	public void init_view(com.drarovio.ups.ups_view view){
		this.ups_view=view;
		// 7 sets bits 1, 2 and 4, so power, test and beep can show until initDataLayout supplies
		// the real bits.
		func=7;
		menushow_enable=1;
		rate_data_readed=0;
		testpressed=0;
		beeppressed=0;
		powering=-1;
		deep_discharge=0;
		timer=new Timer();
		timer_power=new Timer();
	}
	@Override
	public void create(Context _context, View menuLayout, ups_thread upsthr){
		this.context=_context;
		this.upsthr=upsthr;
		this.menuLayout=menuLayout;

		initLayout();
	}
	/**
	 * All three entries start grey with no click listener, and showLayout(0) hides both chart and
	 * menu until the ratings arrive.
	 */
	private void initLayout(){
		ecoChart=(ECO)ups_view.findViewById(R.id.ecoview);
		ecoChart.setOnClickListener(onClickListener);
		//BEEP
		beepLayout= menuLayout.findViewById(R.id.beep_layout);
		beepImage = (ImageView)menuLayout.findViewById(R.id.beep_image);
		beepText = (TextView)menuLayout.findViewById(R.id.beep_text);
		beepImage.setImageResource(R.drawable.beep_gray);
		beepText.setText(R.string.menu_beep_off);
		beepText.setTextColor(Color.GRAY);
		beepLayout.setOnClickListener(null);
		//TEST
		testLayout = menuLayout.findViewById(R.id.test_layout);
		testImage = (ImageView)menuLayout.findViewById(R.id.test_image);
		testText = (TextView)menuLayout.findViewById(R.id.test_text);
		testLayout.setOnClickListener(onClickListener);
		testImage.setImageResource(R.drawable.test_gray);
		testText.setText(R.string.menu_test);
		testText.setTextColor(Color.GRAY);		
		testLayout.setOnClickListener(null);
		//POWER
		powerLayout= menuLayout.findViewById(R.id.power_layout);
		powerImage = (ImageView)menuLayout.findViewById(R.id.power_image);
		powerText = (TextView)menuLayout.findViewById(R.id.power_text);
		powerImage.setImageResource(R.drawable.power_gray);
		powerText.setTextColor(Color.GRAY);
		//VISIBLE
		showLayout(0);
	}
	@Override
	public void showLayout(int index){
		if(index==1){
			ecoChart.setVisibility(View.VISIBLE);
		}else{
			ecoChart.setVisibility(View.GONE);
		}
		showMenu(index);
	}
	/**
	 * c is not read; once called, showMenu hides all three entries on every later call.
	 */
	public void setmenu(int c){
		menushow_enable=0;
	}
	/**
	 * Example: func 7 gives 7&4=4 beep shown, 7&0x0a=2 test shown, 7&1=1 power shown; func 0x108
	 * gives 0x108&0x0a=8 test shown, beep and power hidden.
	 */
	public void showMenu(int index){
		Log.i("mytest",String.format("menu is %d",menushow_enable));
		if(index==1&&menushow_enable==1){
			//beep flag
			if((func&4)==4){
				beepLayout.setVisibility(View.VISIBLE);
			}else{
				beepLayout.setVisibility(View.GONE);
			}
			//test or deep discharge flags
			if((func&0x0a)!=0){
				testLayout.setVisibility(View.VISIBLE);
			}else{
				testLayout.setVisibility(View.GONE);
			}
			//power flag
			if((func&1)==1){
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
	public void initDataLayout(String model, String rating, int func){
		this.func=func;
		upsthr.request(61,"{ups_command:RTD;}");
		showLayout(1);
	}
	
	/**
	 * Asks for confirmation; on OK it sends TL when deep_discharge is 0, otherwise CT, both under
	 * id 51. The title depends only on deep_discharge.
	 */
	private void dialog_deep(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String title=context.getResources().getString(R.string.poweron_off_title) +" ";
        if(deep_discharge==0)
        	title= context.getResources().getString(R.string.menu_deep_start);
        else
        	title= context.getResources().getString(R.string.menu_deep_cancel);
        title+=" ?";
        builder.setTitle(title);
        builder.setMessage(" ");
        builder.setIcon(android.R.drawable.ic_dialog_info);
  	  	builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener(){
  		  public void onClick(DialogInterface dialog, int which){
  			  if(deep_discharge==0){
  				upsthr.request(51,"{ups_command:TL;}");//deep cmd
  			  }else{
  				upsthr.request(51,"{ups_command:CT;}");//deep cancel
  			  }
  			  // testpressed keeps the entry grey until MyTask clears it 6 s later.
  			  if(timer!=null){
	  			  if(task!=null)task.cancel();
	  			  task=new MyTask();
	  			  timer.schedule(task,6*1000);//timerstart
  			  }
  			  testpressed=1;//timer
  		  }
  	  });
  		builder.setNegativeButton(R.string.dialog_cancel, null);
  	  	
  	  AlertDialog dialog = builder.create();
	  dialog.getWindow().setGravity(Gravity.CENTER);
	  dialog.getWindow().getAttributes().alpha=0.6f;
	  dialog.setCanceledOnTouchOutside(false);
	  dialog.show();
	}
	/**
	 * On OK, powering 3 sends SOFF (id 52) and moves to 2, and powering 0 sends SON (id 54) and
	 * moves to 1. Any other state sends and schedules nothing.
	 */
	private void dialog_on_off(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String title=context.getResources().getString(R.string.poweron_off_title) +" ";
        if(powering==0)
        	title+= context.getResources().getString(R.string.menu_power_on);
        else
        	title+= context.getResources().getString(R.string.menu_power_off);
        title+=" ?";
        builder.setTitle(title);
        builder.setMessage(" ");
        builder.setIcon(android.R.drawable.ic_dialog_info);
  	  	builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener(){
  		  public void onClick(DialogInterface dialog, int which){
  			  if(powering==3){
  				  upsthr.request(52,"{ups_command:SOFF;}");//shutdown
  				  powering=2;
  			  }
  			  else if(powering==0){
  				  upsthr.request(54,"{ups_command:SON;}");//bootup
  				  powering=1;
  			  }
  			  // MyTask clears the pressed flags after 10 s, and MyTaskonoff settles the power
  			  // state after 30 s if no reply has done so.
  			  if(powering==1||powering==2){
	  			  if(timer!=null){
		  			  if(task!=null)task.cancel();
		  			  task=new MyTask();
		  			  timer.schedule(task,10*1000);//timerstart
	  			  }
	  			  if(timer_power!=null){
	  				  if(task_onoff!=null)task_onoff.cancel();
	  				  task_onoff=new MyTaskonoff();
	  				  timer_power.schedule(task_onoff, 30*1000);//timerstart2
	  			  }
  			  }
  		  }
  	  });
  		builder.setNegativeButton(R.string.dialog_cancel, null);
  	  	
  	  AlertDialog dialog = builder.create();
	  dialog.getWindow().setGravity(Gravity.CENTER);
	  dialog.getWindow().getAttributes().alpha=0.6f;
	  dialog.setCanceledOnTouchOutside(false);
	  dialog.show();
	}
	/**
	 * Shared by the chart and the three entries. show_menu sets this listener only on entries that
	 * are enabled and sets null on the others, so a greyed entry never reaches it.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
    	@Override
      public void onClick(View v){
          switch(v.getId()){
          	// beep_silence 1 sends BZON, any other value BZOFF. beeppressed 1 keeps beepEnable at
          	// 0 in showMenuStatus until MyTask runs 6 s later.
          	case R.id.beep_layout:
          		String cmd;
          		if(beep_silence==1)
          			cmd="{ups_command:BZON;}";
          		else
          			cmd="{ups_command:BZOFF;}";          		
          		Log.i("mytest",cmd);
          		upsthr.request(55,cmd);
          		if(timer!=null){
          			if(task!=null)task.cancel();
          			task=new MyTask();
          			timer.schedule(task,6*1000);//timerstart
          		}
          		beeppressed=1;//timer
          		showMenuStatus();
          		break;
          	case R.id.test_layout:
          		// With bit 8 the command waits for the dialog's OK; otherwise T is sent at once.
          		if((func&8)==8){
          			dialog_deep();
          		}else{
          			upsthr.request(51,"{ups_command:T;}");
    				if(timer!=null){
    					if(task!=null)task.cancel();
            			task=new MyTask();
            			timer.schedule(task,6*1000);//timerstart
    				}
    				testpressed=1;//timer 
          		}
          		showMenuStatus();
          		break;
          	case R.id.power_layout:
          		dialog_on_off();
          		showMenuStatus();
          		break;
          	case R.id.ecoview:
          		ecoChart.show_data_rate();
          		break;
          	default:break;
          }
      }
    };
    /**
     * Draws the entries from the power state and the test and beep enables that showMenuStatus
     * computed.
     */
    private void show_menu(int power,int test,int beep){
    	if((func&8)==8){
    		if(deep_discharge==1){
    			testImage.setImageResource(R.drawable.test);
    			testText.setText(R.string.menu_deep_cancel);
  				testText.setTextColor(Color.RED);
  				testLayout.setOnClickListener(onClickListener);
    		}else{
    			testImage.setImageResource(R.drawable.test_gray);
    			testText.setTextColor(Color.GRAY);
    			testLayout.setOnClickListener(null);
    			// The nested if has no braces. Deep-discharge start is enabled only when power is 3
    			// and mode is 3 or 8.
    			if(power==3)
    			if(mode==3||mode==8){
    				testImage.setImageResource(R.drawable.test);
	  				testText.setTextColor(Color.BLACK);
	  				testLayout.setOnClickListener(onClickListener);
    			}
    			testText.setText(R.string.menu_deep_start);
    		}
    		// A pending press greys the entry even when the deep-cancel branch above enabled it.
    		if(testpressed==1){//timer
    			testImage.setImageResource(R.drawable.test_gray);
    			testText.setTextColor(Color.GRAY);
    			testLayout.setOnClickListener(null);
    		}
    	}else{
    		if(test==1){
    			testImage.setImageResource(R.drawable.test);
    			testText.setText(R.string.menu_test);
    			testText.setTextColor(Color.BLACK);
    			testLayout.setOnClickListener(onClickListener);
    		}else{
    			testImage.setImageResource(R.drawable.test_gray);
    			// When mode is 5 the greyed entry reads as testing instead of test.
    			if(mode==5)
    				testText.setText(R.string.menu_testing);
    			else
    				testText.setText(R.string.menu_test);
    			testText.setTextColor(Color.GRAY);
    			testLayout.setOnClickListener(null);
    		}
    	}
		
		//BEEP
		if(beep==1){
			if(beep_silence==1){
				beepImage.setImageResource(R.drawable.beep_off);
				beepText.setText(R.string.menu_beep_off);
			}else{
				beepImage.setImageResource(R.drawable.beep_on);
				beepText.setText(R.string.menu_beep_on);
			}
			beepLayout.setOnClickListener(onClickListener);
			beepText.setTextColor(Color.BLACK);			
		}else{
			beepImage.setImageResource(R.drawable.beep_gray);
			beepLayout.setOnClickListener(null);
			beepText.setText(R.string.menu_beep_onoff);
    		beepText.setTextColor(Color.GRAY);
		}
		//POWER
  		switch(power){
  		case -1:
  			powerImage.setImageResource(R.drawable.power_gray);
  			powerText.setText(R.string.menu_power_onoff);
			powerText.setTextColor(Color.GRAY);
			powerLayout.setOnClickListener(null);
  			break;
  		case 0:
  			powerImage.setImageResource(R.drawable.power_on);
  			powerText.setText(R.string.menu_power_on);
			powerText.setTextColor(Color.GREEN);
			powerLayout.setOnClickListener(onClickListener);
  			break;
  		case 3:
  			powerImage.setImageResource(R.drawable.power_off);
  			powerText.setText(R.string.menu_power_off);
			powerText.setTextColor(Color.RED);
			powerLayout.setOnClickListener(onClickListener);
  			break;	
  		case 1:
  			powerImage.setImageResource(R.drawable.power_gray);
  			powerText.setText(R.string.menu_power_booting);
  			powerText.setTextColor(Color.GRAY);
  			powerLayout.setOnClickListener(null);
  			break;
  		case 2:
  			powerImage.setImageResource(R.drawable.power_gray);
  			powerText.setText(R.string.menu_power_shutdowning);
  			powerText.setTextColor(Color.GRAY);
			powerLayout.setOnClickListener(null);
  			break;
  		default:break;
  		}
		
    }
    /**
     * Runs on the Timer's thread 30 s after a power command. Booting (1) reports power on and
     * moves to 0. Shutting down (2) with shutdown 0 reports power off and moves to 3.
     */
    class MyTaskonoff extends TimerTask{
		@Override
		public void run() {
			if(powering==1){
				ups_view.show_power_dialog(1);
				powering=0;
			}
			else if(powering==2){
				if(shutdown==0){
					ups_view.show_power_dialog(0);
					powering=3;
				}
			}
		}	    	
	}
    /**
     * Clears both pressed flags, so the buttons can be enabled again. A press cancels the task of
     * the press before it, so this clears that press's flag too.
     */
    class MyTask extends TimerTask{
		@Override
		public void run() {
			beeppressed=0;
			testpressed=0;
		}	    	
	}
    /**
     * Example: mode 4, shutdown 0, powering 0 gives powering 3; if beeppressed is 0, beepEnable
     * becomes 1 and the power-off entry turns red.
     */
    private void showMenuStatus(){
		switch(mode){
		case 5:case 6:case 7:
			powering=-1;
			break;
		case 3:
		case 4:
		case 8:
		case 10:
			if(shutdown==1){
				powering=2;
			}else{
				// A shutdown already in progress (2) is kept, so the entry stays greyed while it
				// runs.
				if(powering!=2)
					powering=3;
			}
			break;
		case 1:
		case 9:
			// Keeps the booting state (1) until MyTaskonoff or a later status replaces it.
			if(powering!=1){
				powering=0;
			}
			break;
		// Other modes change powering only while shutdown is 1, moving it to 0 unless it is
		// booting.
		default:if(shutdown==1){
				if(powering!=1)
					powering=0;
			}
			break;
		}
		int testEnable=0,beepEnable=0;
		if((func&0x100)==0x100){
			testEnable=1;
		}else{
			if((mode==3||mode==8)&&
					test_enable==1&&shutdown==0&&powering==3&&testpressed==0)
				testEnable=1;
		}
		if(mode==4&&shutdown==0&&powering==3&&beeppressed==0)beepEnable=1;
		
		show_menu(powering,testEnable,beepEnable);
	}
    
	@Override
	public void datashow(int cmd, String data){
		// A reply without ups_answer is ignored, except a ratings reply, which asks again.
		String answer=gdf.get_field(data, "ups_answer");
		// When answer is null only id 61 gets past this check, so cases 52 and 54 always have a
		// non-null answer.
		if(answer==null&&cmd!=61)return;
    	switch(cmd){
    	case 52:
        	// Any reply other than "(ACK" sends the same command again, and each later non-ACK
        	// reply repeats it.
        	if(!answer.equals("(ACK")){
        		upsthr.request(52,"{ups_command:SOFF;}");
        	}
    		break;
    	case 54:
        	if(!answer.equals("(ACK")){
        		upsthr.request(54,"{ups_command:SON;}");
        	}
    		break;
    	case 61:
    		if(answer==null){
    			upsthr.request(61,"{ups_command:RTD;}");
    		}else{
    			// A positive result from rtdata marks the ratings as read and shows the chart and
    			// menu; zero or less asks for the ratings again.
    			if(ecoChart.rtdata(answer)>0){
        			rate_data_readed=1;
        			showLayout(1);
        		}else{
        			upsthr.request(61,"{ups_command:RTD;}");
        		}
    		}
    		break;
    	case 70:
    		if(answer==null)return;
    		// Id 70 data is dropped until the ratings are read, so the chart never gets it before
    		// rtdata has succeeded.
    		if(rate_data_readed==0)return;
    		ecoChart.qadata(answer);
    		break;
    	default:break;
    	}
    }
}
