/*
 * Shows either a Cabinet or a Cab2 view and wires two menu entries that open the Cabinet's input
 * and output details. Data comes through a request chain on upsthr: initDataLayout sends RTD
 * (0x3D), and its reply picks the view. For func 0x2500 or 0x4500, each 0x46 reply starts QAD2,
 * QAD3, OP1, OP2 and OP3, each answer passed to cabinet with index 0 to 2. create must run before
 * initDataLayout, since it sets menuLayout, upsthr and both views.
 */
package com.drarovio.ups;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarovio.device.cab.Cab2;
import com.drarovio.Cabinet;

public class Show_cab {
	private ups_view ups_view;
	private ups_thread upsthr;
	
	private View menuLayout;
	private ImageView beepImage;
	private TextView beepText;
	private View beepLayout;
	private ImageView testImage;
	private TextView testText;
	private View testLayout;
	//UI控件定义
	private Cabinet cabinet;
	private Cab2 cab2;
	
	/**
	 * 0x2500 and 0x4500 choose Cabinet with the menu shown; any other value, including the default
	 * 0x0500, shows Cab2.
	 */
	private int func;
	
	/**
	 * Taps on either view show its details; the two menu entries open the Cabinet's input and
	 * output lists.
	 */
	View.OnClickListener onClickListener=new View.OnClickListener(){
		public void onClick(View v) {
			switch(v.getId()){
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
			}
		}
	};
	
	public void timer_stop() {
		
	}
	
	public Show_cab(ups_view ups_view){
		this.ups_view=ups_view;
		func=0x0500;
	}
	
	public void create(Context context,View menuLayout,ups_thread upsthr) {
		this.menuLayout=menuLayout;
		this.upsthr=upsthr;
		initLayout();
	}
	
	private void initLayout() {
		cabinet = (Cabinet) ups_view.findViewById(R.id.cabinetview);
		cabinet.setOnClickListener(onClickListener);
		cab2 = (Cab2) ups_view.findViewById(R.id.cab2view);
		cab2.setOnClickListener(onClickListener);
		beepLayout=menuLayout.findViewById(R.id.beep_layout);
		beepImage=(ImageView)menuLayout.findViewById(R.id.beep_image);
		beepText=(TextView)menuLayout.findViewById(R.id.beep_text);
		// Both entries start gray with the beep and test labels until initDataLayout relabels them
		// for the Cabinet values.
		beepImage.setImageResource(R.drawable.beep_gray);
		beepText.setText(R.string.menu_beep_off);
		beepText.setTextColor(Color.GRAY);
		beepLayout.setOnClickListener(onClickListener);
		testLayout=menuLayout.findViewById(R.id.test_layout);
		testImage=(ImageView)menuLayout.findViewById(R.id.test_image);
		testText=(TextView)menuLayout.findViewById(R.id.test_text);
		testImage.setImageResource(R.drawable.test_gray);
		testText.setText(R.string.menu_test);
		testText.setTextColor(Color.GRAY);
		testLayout.setOnClickListener(onClickListener);
		
		showLayout(0);
	}
	
	public void showLayout(int flag){
		if(flag==1){
			// Only one view is shown; the Cab2 branch leaves the menu as it was.
			if ((func == 0x2500) || (func == 0x4500)){
				cabinet.setVisibility(View.VISIBLE);
				showMenu(1);
			}else{
				cab2.setVisibility(View.VISIBLE);
			}
		}else{
			cab2.setVisibility(View.GONE);
			cabinet.setVisibility(View.GONE);
			showMenu(0);
		}
	}
	
	public void initDataLayout(String protocol, String upsID, int func){
		this.func=func;
		// RTD is requested before showing, and its reply arrives in datashow under tag 0x3D.
		upsthr.request(0x3D,"{ups_command:RTD;}");
		showLayout(1);
		if ((func == 0x2500) || (func == 0x4500)){
			beepImage.setImageResource(R.drawable.input);
			beepText.setText("输入");
			beepText.setTextColor(Color.BLACK);
			beepLayout.setOnClickListener(onClickListener);
			testImage.setImageResource(R.drawable.output);
			testText.setText("输出");
			testText.setTextColor(Color.BLACK);
			testLayout.setOnClickListener(onClickListener);
		}
	}
	
	public void setmenu(int flag){
		
	}
	
	public void showMenu(int flag){
		if(flag==1){
			beepLayout.setVisibility(View.VISIBLE);
			testLayout.setVisibility(View.VISIBLE);
		}else{
			beepLayout.setVisibility(View.GONE);
			testLayout.setVisibility(View.GONE);
		}
	}
	
	public void datashow(int tag,String answer){
		switch(tag){
		case 0x3D:{
			// Character 1 of the reply chooses the view: '0' goes to Cab2, anything else to
			// Cabinet. A null reply, one shorter than two characters, or one not starting with '(',
			// repeats the RTD request with no limit.
			if (answer!=null && answer.length()>1 && answer.charAt(0)=='('){
				if (answer.charAt(1) == '0') {
					cab2.rtdata(answer);
				}else{
					cabinet.rtdata(answer, func);
				}
				showLayout(1);
			}else{
				upsthr.request(0x3D,"{ups_command:RTD;}");
			}
		}
			break;
		case 0x46:{
			if (answer!=null && answer.startsWith("(")) {
				// For Cabinet values this reply is block 0 and starts the QAD2 request; Cab2 takes
				// the reply whole.
				if ((func == 0x2500) || (func == 0x4500)) {
					cabinet.qadata(answer,0);
					upsthr.request(0x47,"{ups_command:QAD2;}");
				} else {
					cab2.qadata(answer);
				}
			}
		}
			break;
		case 0x47:{
			// Each stage stores its block and requests the next, so one 0x46 reply leads to five
			// more requests in fixed order.
			cabinet.qadata(answer,1);
			upsthr.request(0x48,"{ups_command:QAD3;}");
		}
			break;
		case 0x48:{
			cabinet.qadata(answer,2);
			upsthr.request(0x49,"{ups_command:OP1;}");
		}
			break;
		case 0x49:{
			// Output replies go through opdata with indexes 0 to 2.
			cabinet.opdata(answer,0);
			upsthr.request(0x4A,"{ups_command:OP2;}");
		}
			break;
		case 0x4A:{
			cabinet.opdata(answer,1);
			upsthr.request(0x4B,"{ups_command:OP3;}");
		}
			break;
		case 0x4B:{
			// The chain ends here; the next 0x46 reply starts it again.
			cabinet.opdata(answer,2);
		}
			break;
		}
	}
}
