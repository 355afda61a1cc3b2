/*
 * Shows data for a device of type "CAB" in one of two views, Cabinet or Cab2, chosen by the
 * function code in func, and handles the device answers routed to datashow by command code.
 * init_view must run before create, because initLayout looks its views up in ups_view.
 * initDataLayout then sets func and sends RTD (61). Each RTD answer goes to one view by its second
 * character. For func 0x2500 or 0x4500, an answer to 70 starts a chain of requests 71 to 75 that
 * feeds the Cabinet view.
 */
package com.drarovio.device.cab;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarovio.gdf;
import com.drarovio.ups.R;
import com.drarovio.ups.device_type;
import com.drarovio.ups.ups_thread;
import com.drarovio.ups.ups_view;

public class type_cab extends device_type {
	private Cabinet cabinet;
	private Cab2 cab2;
	private View beepLayout;
	private ImageView beepImage;
	private TextView beepText;
	private View testLayout;
	private ImageView testImage;
	private TextView testText;
	private ups_view ups_view;
	/**
	 * Function code: 0x2500 and 0x4500 select the Cabinet view and the input/output menu, and
	 * every other value selects Cab2.
	 */
	private int func;
	private View menuLayout;
	private ups_thread upsthr;
	public type_cab()
	{
		type="CAB";
		proto=null;
	}
	@Override
	public void init_view(ups_view v) 
	{
		ups_view=v;
		// 0x500 is neither 0x2500 nor 0x4500, so until initDataLayout sets func, showLayout(1)
		// picks Cab2.
		func=0x500;
	}
	@Override
	public void create(Context context,View menulayout,ups_thread upsthr)
	{
		menuLayout=menulayout;
		this.upsthr=upsthr;
		initLayout();	
	}
	@Override
	public void showLayout(int i) {
		// 1 shows one view and any other value hides both views and the menu. The Cab2 branch
		// leaves the menu as it is, so the menu only becomes visible in the Cabinet case.
		if (i==1)
		{
			if (func==0x2500||func==0x4500)
			{
				cabinet.setVisibility(View.VISIBLE);
				showMenu(1);
			}
			else
			{
				cab2.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			cab2.setVisibility(View.GONE);
			cabinet.setVisibility(View.GONE);
			showMenu(0);
		}	
	}
	private void initLayout()
	{
		cabinet=(Cabinet) ups_view.findViewById(R.id.cabinetview);
		cabinet.setOnClickListener(onClickListener);
		cab2=(Cab2) ups_view.findViewById(R.id.cab2view);
		cab2.setOnClickListener(onClickListener);	
		beepLayout=menuLayout.findViewById(R.id.beep_layout);
		beepImage=(ImageView) menuLayout.findViewById(R.id.beep_image);
		beepText =(TextView)menuLayout.findViewById(R.id.beep_text);
		beepImage.setImageResource(R.drawable.beep_gray);
		beepText.setText(R.string.menu_beep_off);
		beepText.setTextColor(Color.GRAY);
		beepLayout.setOnClickListener(onClickListener);
		testLayout=menuLayout.findViewById(R.id.test_layout);
		testImage=(ImageView)menuLayout.findViewById(R.id.test_image);
		testText =(TextView)menuLayout.findViewById(R.id.test_text);	
		testImage.setImageResource(R.drawable.test_gray);
		testText.setText(R.string.menu_test);
		testText.setTextColor(Color.GRAY);
		testLayout.setOnClickListener(onClickListener);
		// Both views and the menu entries stay hidden until initDataLayout or an RTD answer calls
		// showLayout(1).
		showLayout(0);
	}
	@Override
	public void initDataLayout(String func,String proto,int intfunc)
	{
		this.func=intfunc;
		// The RTD answer comes back through datashow with command 61.
		upsthr.request(61, "{ups_command:RTD;}");
		showLayout(1);
		// Only these two codes relabel the beep and test entries as input and output, whose clicks
		// call cabinet.show_input and show_output.
		if (intfunc==0x2500||intfunc==0x4500)
		{		
			beepImage.setImageResource(R.drawable.input);
			beepText.setText(R.string.input);
			beepText.setTextColor(Color.BLACK);
			beepLayout.setOnClickListener(onClickListener);		
			testImage.setImageResource(R.drawable.output);
			testText.setText(R.string.output);
			testText.setTextColor(Color.BLACK);
			testLayout.setOnClickListener(onClickListener);
		}
	}
	public void setmenu(int i)
	{
		
	}
	public void showMenu(int i)
	{
		if (i==1)
		{
			beepLayout.setVisibility(View.VISIBLE);
			testLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			beepLayout.setVisibility(View.GONE);
			testLayout.setVisibility(View.GONE);
		}
	}
	View.OnClickListener onClickListener=new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.cabinetview:
					cabinet.show_data();
					break;
				case R.id.cab2view:
					cab2.show_data_rate();
					break;
				case R.id.beep_layout:
					cabinet.show_input();
					break;
				case R.id.test_layout:
					cabinet.show_output();
					break;
				default:
					break;
			}
		}
	};
	@Override
	public void datashow(int command,String datastring)
	{
		String ups_answer=null;
		ups_answer = gdf.get_field(datastring, "ups_answer");
		// An answer without the ups_answer field is ignored; only RTD (61) is asked again.
		if (ups_answer==null&&command!=61)   
	    {
			return ;
	    }
		switch (command)
		{
			case 61:
				// Any RTD answer shorter than two characters or not starting with '(' re-sends RTD at
				// once, each time it fails.
				if (ups_answer==null||ups_answer.length()<2||ups_answer.charAt(0)!='(') {
					upsthr.request(61, "{ups_command:RTD;}");
					return;
				}
				// A second character '0', as in "(0...", sends the answer to cab2, and any other
				// character sends it to cabinet together with func.
				if (ups_answer.charAt(1)=='0')
				{
				cab2.rtdata(ups_answer);
				}
				else
				{
				cabinet.rtdata(ups_answer,func);	
				}
				// The view shown is chosen by func, not by which view just received the data.
				showLayout(1);
				break;
			case 70:
				if (ups_answer==null||ups_answer.isEmpty()||ups_answer.charAt(0)!='(') 
				{
					return;
				}
				// For 0x2500 or 0x4500 the answers fill cabinet in order: 70 to 72 call qadata
				// with index 0 to 2, then 73 to 75 call opdata with index 0 to 2.
				if (func==0x2500||func==0x4500)
				{
				cabinet.qadata(ups_answer, 0);
				upsthr.request(71, "{ups_command:QAD2;}");
				}
				else
				{
				cab2.qadata(ups_answer);
				}
				break;
			// Cases 71 to 74 each handle their answer and request the next one
			case 71:
				// No '(' check is made here, but ups_answer is never null at this point, because
				// the early return covers a missing field for every command except 61.
				cabinet.qadata(ups_answer, 1);
				upsthr.request(72, "{ups_command:QAD3;}");
				break;
			case 72:
				cabinet.qadata(ups_answer, 2);
				upsthr.request(73, "{ups_command:OP1;}");
				break;
			case 73:
				cabinet.opdata(ups_answer, 0);
				upsthr.request(74, "{ups_command:OP2;}");
				break;
			case 74:
				cabinet.opdata(ups_answer, 1);
				upsthr.request(75, "{ups_command:OP3;}");
				break;
			case 75:
				// 75 ends the chain without a further request.
				cabinet.opdata(ups_answer, 2);
				break;
			default:
				break;		
		}
	}
	@Override
	public void timer_stop() {
		
	}
}
