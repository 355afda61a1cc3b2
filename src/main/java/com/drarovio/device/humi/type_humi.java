package com.drarovio.device.humi;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.drarovio.gdf;
import com.drarovio.ups.R;
import com.drarovio.ups.device_type;
import com.drarovio.ups.ups_thread;
import com.drarovio.ups.ups_view;

public class type_humi extends device_type {

	private Humi 		humi;
	private Context 	context;
	private ups_view 	ups_view;
	private ups_thread 		upsthr;
	
	@Override
	public void init_view(ups_view ups) {
		this.ups_view = ups;
	}

	public type_humi() {
		type = "HUM";
		this.proto = null;
	}

	@Override
	public void create(Context mContext, View view, ups_thread thr) {
		context = mContext;
		upsthr = thr;
		// add title bar element
		View return_view = ups_view.findViewById(R.id.air_return);
		return_view.setVisibility(View.VISIBLE);
		return_view.setOnClickListener(onClickListener);
		
		view.setVisibility(View.GONE); // hide menu
		ups_view.findViewById(R.id.view_top).setBackgroundColor(0xff006e9f); // title bar background
		
		// title bar caption
		TextView caption = ups_view.findViewById(R.id.caption);
		caption.setTextColor(0xffffffff);
		caption.setTextSize(20);

		initLayout();
	}

	private void initLayout() 
	{
		humi = ups_view.findViewById(R.id.humiview);
		showLayout(0);	
	}

	
	@Override
	public void showLayout(int flag) {
		if (flag == 1)
			humi.setVisibility(View.VISIBLE);
		else
			humi.setVisibility(View.GONE);
	}
	@Override
	public void initDataLayout(String upsname, String proto, int flag) {
		// Only the first real-time request is sent here; datashow sends it again while answers are
		// missing or rejected.
		upsthr.request(61, "{ups_command:RTD;}");
		showLayout(1);
	}

	@Override
	public void datashow(int CMD, String data)
	{
		String answer = gdf.get_field(data, "ups_answer");
		switch (CMD)
		{
		case 61: // real-time data
			if (answer == null) {
				upsthr.request(61, "{ups_command:RTD;}");
				
				return;
			}
			// A result of 0 from rtdata counts as a rejected answer. It is re-requested at once,
			// with no retry limit; the view, shown since initDataLayout, reads "reading data" until
			// both answers are accepted.
			if (humi.rtdata(answer) == 0) {
				upsthr.request(61, "{ups_command:RTD;}");
				
				return;
			}
			showLayout(1);
			break;
		case 70: // short data
			// A missing short-data answer is not requested again.
			if (answer == null)
				return;
			humi.qadata(answer);
			break;
		}
	}

	@Override
	public void timer_stop() {
		
	}

	View.OnClickListener onClickListener = new View.OnClickListener() // menu events
	{
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.air_return:
				ups_view.back_exit();
				break;
			}
		}
	};

}
