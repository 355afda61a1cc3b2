/*
 * Connects the regulator view to the device-type framework. init_view must run first, because
 * initLayout looks up its views in the stored host view. create then finds the Regulated view and
 * hides it, and initDataLayout sends the first rate request and shows it. datashow routes each
 * answer by message code: rate answers go to rtdata and measurement answers to qadata.
 */
package com.drarovio.device.regulated;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.drarovio.gdf;
import com.drarovio.ups.R;
import com.drarovio.ups.device_type;
import com.drarovio.ups.ups_thread;
import com.drarovio.ups.ups_view;

public class type_regulated extends device_type {
	
	private Regulated regulated;
	private ups_view ups_view;
	private ups_thread upsthr;

	public type_regulated() {
		type = "REG";
		proto = null;
	}
	
	@Override
	public void init_view(ups_view view) { ups_view = view; }
	
	@Override
	public void create(Context context, View view, ups_thread thr) {
		upsthr = thr;
		
		initLayout();
	}
	
	private void initLayout() {
		View top_layout = ups_view.findViewById(R.id.view_top);
		top_layout.setBackgroundColor(0xFF006E9F);
		
		TextView title = (TextView)ups_view.findViewById(R.id.caption);
		title.setTextColor(0xFFFFFFFF);
		title.setTextSize(20);
		
		regulated = (Regulated) ups_view.findViewById(R.id.regulatedview);
		regulated.setOnClickListener(onClickListener);
		
		showLayout(0);
	}
	
	@Override
	public void showLayout(int show) {
		if(show == 1)
			regulated.setVisibility(View.VISIBLE);
		else
			regulated.setVisibility(View.GONE);
		showMenu(show);
	}

	@Override
	public void timer_stop() {
	}	

	@Override
	public void initDataLayout(String comp, String tel, int gs) {
		// Code 0x3d asks for rate data; its reply arrives in datashow.
		upsthr.request(0x3d, "{ups_command:RTD;}");
		
		showLayout(1);
	}	

	/**
	 * Only messages carrying an ups_answer field are handled; a rate request without one is asked
	 * again. 0x3d holds rate data and 0x46 holds measurements; other codes are ignored.
	 */
	@Override
	public void datashow(int what, String message) {
		String answer = gdf.get_field(message, "ups_answer");
		if(answer == null && what != 0x3d)
			return;
		
		switch(what) {
		case 0x3d: // rate data
			{
				// A rate reply without an answer triggers another request, so requests repeat
				// until one carries an answer.
				if(answer == null) {
					upsthr.request(0x3d, "{ups_command:RTD;}");
					return;
				}
				regulated.rtdata(answer);
				showLayout(1);
			}
			break;
		case 0x46: // graphical
			{
				if(answer == null)
					return;
				
				// The layout is left as it is here; qadata invalidates the view itself.
				regulated.qadata(answer);
			}
			break;
			
		default:
			break;
		}
	}

	public void setmenu(int type) {
	}	

	// menu
	public void showMenu(int is_show) {
	}
	
	// Listener
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) { 
			int view_id = v.getId();
			
			switch (view_id) {
				default:
					break;
			}
		}
	};
}
