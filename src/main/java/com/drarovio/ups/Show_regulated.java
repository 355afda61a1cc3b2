/*
 * Shows the Regulated view for a UPS connection and feeds it reply data. create stores the context
 * and request thread, then hides the view. initDataLayout stores func, sends the RTD request (tag
 * 61) and shows the view. datashow passes tag 61 replies to rtdata with func and tag 70 replies to
 * qadata. A click on the view calls show_data_rate. The menu methods and timer_stop are empty.
 */
package com.drarovio.ups;

import android.content.Context;
import android.view.View;

import com.drarovio.Regulated;

public class Show_regulated {
	private Regulated regulated;
	private Context context;
	
	private ups_thread upsthr;
	
	private ups_view ups_view;
	
	private int func;

	/**
	 * Empty because this class creates no timers.
	 */
	public void timer_stop() {
	}

	public Show_regulated(ups_view ups_view) {
		this.ups_view = ups_view;
	}

	public void create(Context context, ups_thread upsthr) {
		this.context = context;
		this.upsthr = upsthr;

		initLayout();
	}

	private void initLayout() {
		regulated = (Regulated) ups_view.findViewById(R.id.regulatedview);
		regulated.setOnClickListener(onClickListener);
		
		showLayout(0);
	}

	public void showLayout(int flag) {
		if (flag == 1)
			regulated.setVisibility(View.VISIBLE);
		else
			regulated.setVisibility(View.GONE);

		showMenu(flag);
	}

	public void setmenu(int flag) {
	}

	public void showMenu(int flag) {
	}

	/**
	 * The view is shown before the first reply arrives.
	 */
	public void initDataLayout(String protocol, String upsID, int func) {
		upsthr.request(61, "{ups_command:RTD;}");
		this.func = func;
		showLayout(1);
	}
	
	public void datashow(int tag, String answer) {
		switch(tag){
		case 61:
			// An empty reply or one not starting with '(' is treated as missing and RTD is
			// requested again; fewer than 8 fields are dropped without a retry.
			if (answer == null || !answer.startsWith("(")) {
				upsthr.request(61, "{ups_command:RTD;}");
				break;
			}
			String[] rt = answer.substring(1).split(",");
			if (rt.length >= 8) {
				regulated.rtdata(answer, func);
				showLayout(1);
			}
			break;
		case 70:
			// Unlike tag 61, a bad tag 70 reply is not requested again, and fewer than 14 fields
			// are dropped.
			if (answer == null || !answer.startsWith("("))
				break;
			String[] qad = answer.substring(1).split(",");
			if (qad.length >= 14) 
				regulated.qadata(answer);
			break;
		default:
			break;
		}
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.regulatedview:
				regulated.show_data_rate();
				break;
			default:
				break;
			}
		}
	};	
}
