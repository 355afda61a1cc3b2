/*
 * Runs the screen for an "SLR" device: a chart view plus four on/off switches (pv, ac, dc, invt)
 * whose commands go out through a ups_thread and whose replies come back through datashow.
 * init_view must run before create, because initLayout reads ups_view to find the chart.
 * initDataLayout asks for id 61; its reply fills the chart and, through rtdata returning 0,
 * triggers a retry. Replies with id 70 refresh the four statuses and redraw the menu. A click
 * sends an ON or OFF command, greys and disables that switch, and schedules a 6000 ms task that
 * clears its pressed flag; a change in reported status clears it too.
 */
package com.drarovio.device.slr;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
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

public class type_slr extends device_type
{
	private TextView pvText, acText, dcText, invtText;
	private ImageView pvImage, acImage, dcImage, invtImage;
	private View menuLayout, pvLayout, acLayout, dcLayout, invtLayout;
	private Context context;
	private int func;
	private ups_view ups_view;
	private int ups_batt_num;
	private Slr slr_chart;
	private ups_thread upsthr;
	/**
	 * Status 1 makes a click send the OFF command and show the off label in red; any other value
	 * sends ON. The old_ copies start at 0, so the first reply with status 1 counts as a change.
	 */
	private int pv_status, pv_old_status, ac_status, ac_old_status, dc_status, dc_old_status, invt_status, invt_old_status;
	/**
	 * A value of 1 keeps the switch grey with no click listener until its timer task or a status
	 * change resets it to 0.
	 */
	private	int pvPressed, acPressed, dcPressed, invtPressed;
	private invtTask invttask;
	private dcTask dctask;
	private acTask actask;
	private pvTask pvtask;
	private Timer pv_timer, ac_timer, dc_timer, invt_timer;
	private int line_fail;
	private String bstatus;
	private int menushow_enable;
	
	/**
	 * Each cancelled Timer is set to null, because a cancelled Timer cannot schedule again;
	 * onClick then skips scheduling, so a pressed flag clears only on a status change. Repeated
	 * calls do nothing further.
	 */
	public void timer_stop()
	{
		if(pv_timer != null)
		{
			pv_timer.cancel();
			pv_timer.purge();
			pv_timer = null;
		}
		if(pvtask != null)
		{
			pvtask.cancel();
			pvtask = null;
		}
		if(ac_timer != null)
		{
			ac_timer.cancel();
			ac_timer.purge();
			ac_timer = null;
		}
		if(actask != null)
		{
			actask.cancel();
			actask = null;
		}
		if(dc_timer != null)
		{
			dc_timer.cancel();
			dc_timer.purge();
			dc_timer = null;
		}
		if(dctask != null)
		{
			dctask.cancel();
			dctask = null;
		}
		if(invt_timer != null)
		{
			invt_timer.cancel();
			invt_timer.purge();
			invt_timer = null;
		}
		if(invttask != null)
		{
			invttask.cancel();
			invttask = null;
		}
	}
	
	/**
	 * Resets all state and makes fresh Timers, so it also undoes timer_stop. The status "00000"
	 * gives digit 0 at the indexes that datashow reads.
	 */
	public void init_view(com.drarovio.ups.ups_view view)
	{
		ups_view = view;
		func = 0;
		menushow_enable = 1;
		ups_batt_num = 1;
		pv_status = 1;
		ac_status = 1;
		dc_status = 1;
		invt_status = 1;
		pvPressed = 0;
		acPressed = 0;
		dcPressed = 0;
		invtPressed = 0;
		line_fail = 0;
		bstatus = "00000";
		pv_timer = new Timer();
		ac_timer = new Timer();
		dc_timer = new Timer();
		invt_timer = new Timer();
	}

	/**
	 * Sets the inherited type tag and proto, which are not declared in this class.
	 */
	public type_slr()
	{
		type = "SLR";
		proto = null;
	}
	
	public void create(Context cont, View layout, ups_thread thr)
	{
		context = cont;
		upsthr = thr;
		menuLayout = layout;
		initLayout();
	}
	
	private void initLayout()
	{
		slr_chart = (Slr)ups_view.findViewById(R.id.slrview);
		slr_chart.setOnClickListener(onClickListener);
		pvLayout = menuLayout.findViewById(R.id.beep_layout);
		pvImage = (ImageView)menuLayout.findViewById(R.id.beep_image);
		pvText = (TextView)menuLayout.findViewById(R.id.beep_text);
		pvImage.setImageResource(R.drawable.beep_gray);
		pvText.setText(R.string.menu_switch_on);
		pvText.setTextColor(Color.GRAY);
		pvLayout.setOnClickListener(null);
		acLayout = menuLayout.findViewById(R.id.test_layout);
		acImage = (ImageView)menuLayout.findViewById(R.id.test_image);
		acText = (TextView)menuLayout.findViewById(R.id.test_text);
		acImage.setImageResource(R.drawable.test_gray);
		acText.setText(R.string.menu_switch_on);
		acText.setTextColor(Color.GRAY);
		acLayout.setOnClickListener(null);
		dcLayout = menuLayout.findViewById(R.id.dc_layout);
		dcImage = (ImageView)menuLayout.findViewById(R.id.dc_image);
		dcText = (TextView)menuLayout.findViewById(R.id.dc_text);
		dcImage.setImageResource(R.drawable.dc_gray);
		dcText.setText(R.string.menu_switch_on);
		dcText.setTextColor(Color.GRAY);
		dcLayout.setOnClickListener(null);
		invtLayout = menuLayout.findViewById(R.id.power_layout);
		invtImage = (ImageView)menuLayout.findViewById(R.id.power_image);
		invtText = (TextView)menuLayout.findViewById(R.id.power_text);
		invtImage.setImageResource(R.drawable.power_gray);
		invtText.setText(R.string.menu_switch_on);
		invtText.setTextColor(Color.GRAY);
		// Everything starts hidden and grey until a reply with id 61 arrives.
		showLayout(0);
	}
	
	public void showLayout(int i)
	{
		if(i == 1)
			slr_chart.setVisibility(View.VISIBLE);
		else
			slr_chart.setVisibility(View.GONE);
		// The menu follows the same flag as the chart, but showMenu also checks menushow_enable.
		showMenu(i);
	}
	
	public void showMenu(int i)
	{
		Log.i("mytest", String.format("menu is %d", menushow_enable));
		// menushow_enable is set to 1 in init_view and nowhere else here, so only i decides.
		if((i == 1) && (menushow_enable == 1))
		{
			pvLayout.setVisibility(View.VISIBLE);
			acLayout.setVisibility(View.VISIBLE);
			dcLayout.setVisibility(View.VISIBLE);
			invtLayout.setVisibility(View.VISIBLE);
		}else{
			pvLayout.setVisibility(View.GONE);
			acLayout.setVisibility(View.GONE);
			dcLayout.setVisibility(View.GONE);
			invtLayout.setVisibility(View.GONE);
		}
	}
	
	public void initDataLayout(String proto1, String slaveid, int func1)
	{
		func = func1;
		// The reply comes back to datashow with id 61. Until it parses, the chart stays hidden.
		upsthr.request(61, "{ups_command:RTD;}");
		showLayout(1);
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener()
    {
		public void onClick(View view)
		{
			switch(view.getId())
			{
			case R.id.beep_layout:
				// Each branch sends the opposite of the last reported status, e.g. pv_status 1
				// sends PVOFF with code 0x34.
				if(pv_status == 1)
					upsthr.request(0x34, "{ups_command:PVOFF;value:0;}");
				else
					upsthr.request(0x33, "{ups_command:PVON;value:1;}");
				// Cancelling the earlier task means only the newest 6000 ms window clears the
				// flag.
				if(pv_timer != null) {
					if(pvtask!=null)
						pvtask.cancel();
					pvtask = new pvTask();
					pv_timer.schedule(pvtask, 6000);
				}
				// Setting the flag before showMenuStatus makes the redraw grey out this switch at
				// once.
				pvPressed = 1;
				showMenuStatus();
				break;
			case R.id.test_layout:
				if(ac_status == 1)
					upsthr.request(0x36, "{ups_command:ACOFF;value:0;}");
				else
					upsthr.request(0x35, "{ups_command:ACON;value:1;}");
				if(ac_timer != null) {
					if(actask!=null)
						actask.cancel();
					actask = new acTask();
					ac_timer.schedule(actask, 6000);
				}
				acPressed = 1;
				showMenuStatus();
				break;
			case R.id.dc_layout:
				if(dc_status == 1)
					upsthr.request(0x38, "{ups_command:DCOFF;value:0;}");
				else
					upsthr.request(0x37, "{ups_command:DCON;value:1;}");
				if(dc_timer != null) {
					if(dctask!=null)
						dctask.cancel();
					dctask = new dcTask();
					dc_timer.schedule(dctask, 6000);
				}
				dcPressed = 1;
				showMenuStatus();
				break;
			case R.id.power_layout:
				if(invt_status == 1)
					upsthr.request(0x3a, "{ups_command:IVOFF;value:0;}");
				else
					upsthr.request(0x39, "{ups_command:IVON;value:1;}");
				if(invt_timer != null) {
					if(invttask!=null)
						invttask.cancel();
					invttask = new invtTask();
					invt_timer.schedule(invttask, 6000);
				}
				invtPressed = 1;
				showMenuStatus();
				break;
			default:
				break;
			}
			
		}
    };
    
    /**
     * Runs on the Timer thread and only clears the flag. The switch looks enabled again only at
     * the next show_menu call, from a click or a reply with id 70.
     */
    class pvTask extends TimerTask
    {
	   public void run() 
	   { 
		   pvPressed = 0;
	   } 
    };
    
    class acTask extends TimerTask
    {
	   public void run() 
	   { 
		   acPressed = 0;
	   } 
    };
    
    class dcTask extends TimerTask
    {
	   public void run() 
	   { 
		   dcPressed = 0;
	   } 
    };
    
    class invtTask extends TimerTask
    {
	   public void run() 
	   { 
		   invtPressed = 0;
	   } 
    };
    
    private void show_menu()
    {
		// Enabled switches show the action a click will take: status 1 gives the off label in red,
		// otherwise the on label in green. Pressed switches keep their last label but turn grey
		// and lose their listener.
		if(pvPressed == 0) 
		{
			pvImage.setImageResource(R.drawable.pv);
			if(pv_status == 1) {
				pvText.setText(R.string.menu_switch_off);
				pvText.setTextColor(Color.RED);
			}else{
				pvText.setText(R.string.menu_switch_on);
				pvText.setTextColor(Color.GREEN);
			}
			pvLayout.setOnClickListener(onClickListener);
		}else{
			pvImage.setImageResource(R.drawable.pv_gray);
			pvText.setTextColor(Color.GRAY);
			pvLayout.setOnClickListener(null);
		}
		if(acPressed == 0) {
			acImage.setImageResource(R.drawable.test);
			acLayout.setOnClickListener(onClickListener);
			if(ac_status == 1) {
				acText.setText(R.string.menu_switch_off);
				acText.setTextColor(Color.RED);
			}else{
				acText.setText(R.string.menu_switch_on);
				acText.setTextColor(Color.GREEN);
			}
		}else{
			acImage.setImageResource(R.drawable.test_gray);
			acText.setTextColor(Color.GRAY);
			acLayout.setOnClickListener(null);
		}
		if(dcPressed == 0) {
			dcImage.setImageResource(R.drawable.dc);
			if(dc_status == 1) {
				dcText.setText(R.string.menu_switch_off);
				dcText.setTextColor(Color.RED);
			}else{
				dcText.setText(R.string.menu_switch_on);
				dcText.setTextColor(Color.GREEN);
			}
			dcLayout.setOnClickListener(onClickListener);
		}else{
			dcImage.setImageResource(R.drawable.dc_gray);
			dcText.setTextColor(Color.GRAY);
			dcLayout.setOnClickListener(null);
		}
		if(invtPressed == 0) {
			invtImage.setImageResource(R.drawable.invt);
			invtLayout.setOnClickListener(onClickListener);
			if(invt_status == 1) {
				invtText.setText(R.string.menu_switch_off);
				invtText.setTextColor(Color.RED);
			}else{
				invtText.setText(R.string.menu_switch_on);
				invtText.setTextColor(Color.GREEN);
			}
		}else{
			invtImage.setImageResource(R.drawable.invt_gray);
			invtText.setTextColor(Color.GRAY);
			invtLayout.setOnClickListener(null);
		}
    }
    
	private void showMenuStatus()
	{
		show_menu();
	}
    
	public void datashow(int id, String str)
	{
		String data = gdf.get_field(str, "ups_answer");
		// A reply with no ups_answer field is retried only for id 61; for other ids it is dropped.
		if(data == null)
		{
			if(id == 61)
				upsthr.request(61, "{ups_command:RTD;}");
		}else{
			switch(id)
			{
			case 61:
				// A 0 from rtdata means the data was not accepted, so the request is sent again
				// and the layout is left as it is.
				if(slr_chart.rtdata(data) == 0) {
					upsthr.request(61, "{ups_command:RTD;}");
					return;
				}
				func = slr_chart.RateFunc;
				showLayout(1);
				break;
			case 70:
				slr_chart.qadata(data);
				// When the chart reports that it is not ready or that rs232 is invalid, the menu
				// is hidden and the stored statuses stay as they were.
				if((slr_chart.ready == 0) || (slr_chart.rs232_valid == 0)) {
					showMenu(0);
					return;
				}
				showMenu(1);
				// Bit 7 of status, e.g. status 0x85 (133): 133 >> 7 = 1, and 1 & 1 = 1.
				line_fail = (slr_chart.status >> 7) & 0x01;
				bstatus = String.format("%s", slr_chart.BatteryStatus);
				pv_status = slr_chart.PvStatus;
				// A changed status means the device acted on the command, so the switch is enabled
				// again before its 6000 ms task runs.
				if(pv_old_status != pv_status)
					pvPressed = 0;
				pv_old_status = pv_status;
				dc_status = slr_chart.OutputDCEnable;
				if(dc_old_status != dc_status)
					dcPressed = 0;
				dc_old_status = dc_status;
				// The digit character at index 2 is turned into a number, e.g. BatteryStatus
				// "00110" gives ac 1 and, from index 3, invt 1. A string shorter than four
				// characters throws StringIndexOutOfBoundsException.
				ac_status = bstatus.charAt(2) -'0';
				if(ac_old_status != ac_status)
					acPressed = 0;
				ac_old_status = ac_status;
				invt_status = bstatus.charAt(3) -'0';
				if(invt_old_status != invt_status)
					invtPressed = 0;
				invt_old_status = invt_status;
				// Redraws all four switches from the statuses and flags that were just updated.
				checkStatus();
				break;
			default:
				break;
			}
		}
	}
	private void checkStatus()
	{
		showMenuStatus();
	}
}
