/*
 * Runs a configuration screen for one saved UPS entry, chosen by the "ups_n" intent extra, talking
 * to the device through a ups_thread link. A 40 ms timer posts to a main-thread handler that
 * drives the connection state in linked, and connection and data events come back through
 * get_ups_message. After connecting, the replies chain: the version reply (tag 20) asks for the
 * pass class (27), the config (22) and sets the device clock (29), and the config reply fills the
 * form. The pass class picks the colours, which fields can be edited and whether saving sends
 * set_config (23) or set_trade (28). Leaving always goes through back_exit, which disconnects
 * first when linked.
 */
package com.drarovio.ups;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import com.drarovio.gdf;
import com.drarovio.linker;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;


/**
 * Acts as the ups_thread owner, so upsthr reports link events and reply data to get_ups_message,
 * and as the click listener for the menu and password popup buttons.
 */
public class ups_config extends Activity implements View.OnClickListener,ups_thread.ups_owner{
    static class MyHandler extends Handler {
      /**
       * Weak reference, so messages still queued from the timer do not keep a finished activity
       * reachable.
       */
      WeakReference<ups_config> mActivity;
      MyHandler(ups_config activity) {
         mActivity = new WeakReference<ups_config>(activity);
      }
    }
    private MyHandler handler;
    private int mycolor;

    private ImageView connecting;
    private RotateAnimation animation;
    /**
     * Red status line under the spinner, shown only while no config has been read yet.
     */
    static TextView message;
    /**
     * Time in milliseconds of the last disconnect notice.
     */
    static long message_time;

    private View configLayout;
    private View menuLayout;
    private View top;

    private ImageView cancelImage;
    private TextView cancelText;
    private View cancelLayout;

    private View saveLayout;

    private ups ups;
    private int ups_n;

    private View config_data_view;
    private TextView configRelease;
    private TextView configMac;
    private TextView configPno;
    private EditText configName;
    private EditText configPass;
    private Switch configDhcpSwitch;
    private TextView configDhcpScript;
    private EditText configIp;
    private EditText configMask;
    private EditText configGateway;
    private EditText configDns1;
    private EditText configDns2;
    private TextView configPassNotice;
    private View configPassLayout;
    private View configDns2Title;
    private View configNetwork;

    /**
     * Raw "config" field of the get_config reply; get_config_data parses the fields out of it.
     */
    private String config;
    private String release,mac,ip,mask,gateway,dns1,dns2;
    /**
     * True unless the device reported a fixed ip; config_check and config_save compare the switch
     * against it to detect a DHCP/fixed change.
     */
    private Boolean dhcpFlag;
    /**
     * Stays 0 until a config reply arrives; while 0 the spinner runs, disconnect errors are shown
     * and a new connection requests the version again.
     */
    private int config_readed;
    /**
     * Defaults to "3" and loses one leading zero, so a reported "05" becomes "5".
     */
    private String shutdown;

    private ups_thread upsthr;

    private Timer java_timer;

    /**
     * Link state: 0 waits for linked_0_timeout, 1 connects on the next tick, 2 is connecting, 3
     * and 4 are connected (the only states in which requests are sent), 9 is dropped with no
     * retry.
     */
    private int linked;
    private long linked_0_timeout;

    private PopupWindow password_window;
    private Button password_ok,password_cancel;
    private EditText password_password;
    /**
     * Read by the OK and cancel handlers of the password popup; every path shown sets it to 0.
     */
    private int password_windows_flag;
    /**
     * Set to 1 once leaving has begun, so the disconnect notice that follows finishes the activity
     * instead of showing an error.
     */
    private int quit;

    /**
     * Pass class from the get_passclass reply: 1 and 6 use the user colour, 2 and 3 the trade
     * colour; 8 is mapped to 1 and a missing field gives 1.
     */
    int passClass;
    @Override
    public  void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉应用的标题栏，必须放到setContentView之前执行
	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);//去掉状态栏,必须放到setContentView之前执行
	setContentView(R.layout.ups_config);

	ups=new ups();
	// The index arrives as a string extra; Integer.parseInt throws if the extra is missing or not
	// a number.
	ups_n = Integer.parseInt(getIntent().getStringExtra("ups_n"));
	ups.load(this,ups_n);

	// Created in onCreate, so it handles messages on the main thread; message 1 comes from the
	// timer task and runs one TickerTimer step there.
	handler=new MyHandler(this) {
		@Override
		public void handleMessage(Message msg) {
		    ups_config activity=mActivity.get();
		    if(activity==null)
			return;

		    if(msg.what==1)
			TickerTimer();

		    super.handleMessage(msg);
		}
    	    };
	java_timer=null;
	// Starting at 1 makes the first timer tick open the connection.
	linked=1;
	linked_0_timeout=0;
	message_time=0;

	initLayout();

	upsthr=new ups_thread();
	// The link is only set up here; connecting waits for the timer started on first window focus.
	upsthr.create(this,this);
	password_windows_flag = 0;
	quit=0;

	config_readed=0;
	config=null;
    }

    /**
     * Classes other than 1, 2, 3 and 6 leave mycolor as it was, which is 0 (fully transparent) if
     * no colour has been chosen yet.
     */
    private void changeColor(int passClass){
	if ((passClass == 1) || (passClass == 6)) {
	    mycolor=getColor(R.color.userBackcolor);
	}
	if((passClass == 2) || (passClass == 3)){
	    mycolor=getColor(R.color.tradeBackcolor);
	}
	top.setBackgroundColor(mycolor);
	menuLayout.setBackgroundColor(mycolor);
    }
    private void initLayout() {
            top = findViewById(R.id.top);
            
	    configLayout=findViewById(R.id.config_Layout);
	    connecting = (ImageView) configLayout.findViewById(R.id.connecting);
	    message = (TextView) configLayout.findViewById(R.id.message);
	    message.setTextColor(0xffff0000);

	    // Spinner turns a full circle about its own centre every 2 seconds at constant speed,
	    // repeating forever.
	    animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	    animation.setInterpolator(new LinearInterpolator());
	    animation.setRepeatCount(Animation.INFINITE);
	    animation.setDuration(2000);

	    config_data_view=configLayout.findViewById(R.id.config_item_view);
	    initConfig();
	    
	    menuLayout=findViewById(R.id.menu_layout);
            cancelLayout = findViewById(R.id.config_menu_cancel);
            cancelLayout.setVisibility(View.VISIBLE);
            cancelImage=(ImageView) findViewById(R.id.config_menu_cancel_image);
            cancelImage.setImageResource(R.drawable.return_32);
            cancelText=(TextView)findViewById(R.id.config_menu_cancel_text);
            cancelText.setText(R.string.menu_return);
            cancelLayout.setOnClickListener(this);
            
            saveLayout = findViewById(R.id.config_menu_save);
            saveLayout.setOnClickListener(this);
    }

    private void initConfig() {
    	configRelease = (TextView)config_data_view.findViewById(R.id.config_release);

    	configMac = (TextView)config_data_view.findViewById(R.id.config_mac);
    	configPno = (TextView)config_data_view.findViewById(R.id.config_pno);
    	configName = (EditText)config_data_view.findViewById(R.id.config_name);
    	configPassLayout = config_data_view.findViewById(R.id.config_pass_layout);
    	configPassLayout.setVisibility(View.VISIBLE);

    	configPass = (EditText)config_data_view.findViewById(R.id.config_pass);
    	configPassNotice = (TextView)config_data_view.findViewById(R.id.conifg_pass_notice);
    	configPassNotice.setVisibility(View.VISIBLE);

    	configDhcpScript = (TextView)config_data_view.findViewById(R.id.config_dhcp_script);
    	configDhcpSwitch = (Switch)config_data_view.findViewById(R.id.config_dhcp_switch);
    	configNetwork = config_data_view.findViewById(R.id.config_network);

    	configIp = (EditText)config_data_view.findViewById(R.id.config_ip);
    	configMask = (EditText)config_data_view.findViewById(R.id.config_mask);
    	configGateway = (EditText)config_data_view.findViewById(R.id.config_gateway);
    	configDns1 = (EditText)config_data_view.findViewById(R.id.config_dns1);
    	configDns2 = (EditText)config_data_view.findViewById(R.id.config_dns2);
    	configDns2Title = config_data_view.findViewById(R.id.config_dns2_title);

    	// Keeps the label and the static-network fields in step when the user flips the switch;
    	// show_config sets the same state directly when loading.
    	configDhcpSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
    		@Override
    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
    			if (isChecked){
    				configDhcpScript.setText(R.string.config_dhcp);
    				configDhcpScript.setTextColor(0xff0000ff);
    				configNetwork.setVisibility(View.GONE);
    			}
    			else {
    				configDhcpScript.setText(R.string.config_fixed);
    				configDhcpScript.setTextColor(0xff000000);
    				configNetwork.setVisibility(View.VISIBLE);
    			}
    		}
    	});
    }

    /**
     * Needs config from the config reply and ups.type from the version reply, which is
     * requested before the config.
     */
    private void get_config_data() {
    	ups.name = gdf.get_field(config,"name");
    	// A name equal to the device type counts as no custom name, so the field shows empty;
    	// config_save sends the type back when the name is cleared.
    	if (ups.type.equals(ups.name)) {
	    ups.name=null;
    	}
	// The monitor value is read into a local that goes out of scope at once.
	if ((passClass == 1) || (passClass == 6)) {
	  String p=gdf.get_field(config,"monitor");
	}
	else {
	  String p=gdf.get_field(config,"trademonitor");
	}
    	shutdown = gdf.get_field(config,"shutdown");
    	if (shutdown==null) shutdown="3";
    	if (shutdown.charAt(0)=='0') {
	    shutdown=shutdown.substring(1);
    	}

    	dhcpFlag = true;
    	String network = gdf.get_field(config,"network");
    	// Without a network block every network field is null, so show_config checks the DHCP
    	// switch and keeps the fixed fields hidden.
    	if (network!=null) {
	    mac = gdf.get_field(network,"mac");
	    ip= gdf.get_field(network,"ip");
	    mask = gdf.get_field(network,"mask");
	    gateway = gdf.get_field(network,"gateway");
	    dns1 = gdf.get_field(network,"dns");
	    dns2 = gdf.get_field(network,"dns2");
	    // The dns2 title is shown only when the device reports a second DNS; only then is dns2
	    // validated and sent.
	    if (dns2!=null) configDns2Title.setVisibility(View.VISIBLE);
	    if (ip!=null) dhcpFlag = false;
    	}
    	else {
	    mac=null;
	    ip=null;
	    mask=null;
	    gateway=null;
	    dns1=null;
	    dns2=null;
    	}
    }

    private void show_config() {
    	// Parsing must come first, since every value shown below is filled by get_config_data.
    	get_config_data();

    	config_data_view.setVisibility(View.VISIBLE);

    	configRelease.setText(release);

    	configMac.setText(mac);
    	configPno.setText(ups.simple_id());
    	configName.setText(ups.name);

    	configPass.setText(ups.pass);
    	if ((passClass == 1) || (passClass == 6)) {
    		configPassNotice.setText(R.string.config_pass_notice);
    	}
    	if ((passClass == 2) || (passClass == 3)) {
    		configPassNotice.setText(R.string.config_passtrade_notice);
    	}

    	// setChecked also fires the switch listener when the state changes, and it applies the
    	// same label and visibility as the lines below.
    	if (ip==null) {
    		configDhcpSwitch.setChecked(true);
    		configDhcpScript.setText(R.string.config_dhcp);
    		configDhcpScript.setTextColor(0xff0000ff);
    		configNetwork.setVisibility(View.GONE);
    	}
    	else {
    		configDhcpSwitch.setChecked(false);
    		configDhcpScript.setText(R.string.config_fixed);
    		configDhcpScript.setTextColor(0xff000000);
    		configNetwork.setVisibility(View.VISIBLE);
    	}

    	configIp.setText(ip);
    	configMask.setText(mask);
    	configGateway.setText(gateway);
    	configDns1.setText(dns1);
    	configDns2.setText(dns2);

    	// Classes 2, 3 and 6 hide the network fields and lock the DHCP switch and name; 3 and 6
    	// also hide the password, so only class 2 can still edit it.
    	if ((passClass == 2) || (passClass == 3) || (passClass == 6)) {
    		configNetwork.setVisibility(View.GONE);
    		configDhcpSwitch.setEnabled(false);
    		configName.setEnabled(false);
    		if (passClass != 2) {
    			configPassLayout.setVisibility(View.GONE);
    			configPassNotice.setVisibility(View.GONE);
        	}
    	}

    	// Once the config is shown, the return button turns into a cancel button.
    	cancelText.setText(R.string.menu_cancel_text);
    	cancelImage=(ImageView) findViewById(R.id.config_menu_cancel_image);
    	cancelImage.setImageResource(R.drawable.cancel);
	  
    	cancelLayout.setVisibility(View.VISIBLE);
    	saveLayout.setVisibility(View.VISIBLE);
    }

    private void create_password_view(int type) {
    	// Type 0 asks for a password with an empty field; type 1 reports a wrong password in red
    	// with the last one filled in. The cursor goes to the end of the text, and OK and cancel
    	// route to onClick by their ids.
    	LayoutInflater inflater = LayoutInflater.from(getApplicationContext()); 
    	View view = inflater.inflate(R.layout.edit,null);

    	password_window = new PopupWindow(view,
	    ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    	password_window.setFocusable(true);
    	password_window.showAtLocation(configLayout,Gravity.CENTER,0,0);

    	password_ok=(Button)view.findViewById(R.id.ok);
    	password_ok.setText(R.string.ok);
    
    	password_cancel=(Button)view.findViewById(R.id.cancel);
    	password_cancel.setText(R.string.cancel);
    
    	password_ok.setOnClickListener(this);
    	password_cancel.setOnClickListener(this);

    	TextView password_title = (TextView) view.findViewById(R.id.new_id_title);

    	password_password = (EditText) view.findViewById(R.id.new_id); 
    	password_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

    	if (type == 0) {
    		password_title.setText(getString(R.string.error_pass_request));
    		password_title.setTextColor(0xc0000000);

    		password_password.setText(null);
    		password_windows_flag = 0;
    	}
    	if(type == 1) {
    		password_title.setText(getString(R.string.error_pass));
    		password_title.setTextColor(0xffff0000);
        	password_password.setText(ups.pass);            
    		password_windows_flag = 0;
    	}
    	Editable etext = password_password.getText();
    	Selection.setSelection(etext, etext.length());
    }

    @Override  
    public void onWindowFocusChanged(boolean hasFocus) {  
	super.onWindowFocusChanged(hasFocus);  
	// Runs only on the first focus gain, since java_timer stays set until onDestroy; it starts the
	// ticker and sends the lookup request with tag 16.
	if(hasFocus&&java_timer==null) {
	    create_TickerTimer();
            upsthr.request(16,"{lookup;}");
	}  
    } 

    private void create_TickerTimer() {
    	// The task runs on the Timer's own thread, so it only posts message 1 and lets the handler
    	// touch the views on the main thread.
    	TimerTask task = new TimerTask() {
		public void run() {
		    Message message = new Message();

		    message.what = 1;
		    handler.sendMessage(message);
		}
    	};
    	java_timer = new Timer();
    	// First tick after 1 second, then one every 40 ms.
    	java_timer.schedule(task,1000,40);
    }

    private void TickerTimer() {
	// A retryable drop sets linked_0_timeout to now+6000; ticks before then do nothing, and the
	// first tick after it moves to state 1.
	if(linked==0) {
	    if((System.currentTimeMillis()-linked_0_timeout)>0)
		linked=1;
	}

	// State 1 moves to 2 before connecting so later ticks don't connect again. The password is
	// sent as its SHA hex, or as an empty string when none is stored.
	if(linked==1) {
	    linked=2;
	    String to_pass=ups.pass==null?"":gdf.sha_hex(ups.pass);
	    upsthr.connect(ups.id,to_pass);
	    if(config_readed==0) {
		connecting.setVisibility(View.VISIBLE);
		connecting.setAnimation(animation);
	    }
	    message.setVisibility(View.GONE);
	}
    } 
    
    @Override  
    public void onResume() {  
	super.onResume();
    }  
    
    @Override  
    public void onPause() {  
	super.onPause();
	
	connecting.setAnimation(null);
	// Any pause starts leaving the screen, and the entry is saved with whatever name and password
	// it now holds.
	back_exit();
	ups.save(this,ups_n);
    }
    
    @Override  
    public void onStop() {  
	super.onStop();
    }
    @Override  
    public void onDestroy() {  
	super.onDestroy();
	
	// Stops the link, then cancels the ticker so no more messages are posted.
	upsthr.destroy();

	if(java_timer!=null) {
	    java_timer.cancel();
	    java_timer = null;
	}
    }
    
    @Override
    public void get_ups_message(ups_thread.ups_message ups_message) {
        int message_id;
        String release;
        String passClass_s;

      message_id=ups_message.message_id;
      switch(message_id) {
      case linker.notify_connect: // connected
          message.setVisibility(View.GONE);
          // linked goes straight on to 4; the version request that starts the reply chain is sent
          // only while no config has been read, so a reconnect after loading does not reload the
          // form.
          linked=3;

          linked=4;	//let do 'get_version;'
          if(config_readed==0) {
              upsthr.request(20,"{get_version;}");
          }
      	  break;
      case linker.notify_disconn: // unconnect
          // When leaving was requested, this disconnect is the one back_exit asked for, so the
          // activity finishes with the slide-out animation.
          if(quit==1) {
	      finish();
	      overridePendingTransition(R.anim.in_left, R.anim.out_right);
	      break;
          }

          linked=9;
          String msg=null;
	  long now=System.currentTimeMillis();
          // Offline, busy, lost and bye retry after 6 seconds through state 0. Number and hangup
          // stay in state 9 with no retry. Auth and pass open the password popup, whose OK sets
          // state 1.
          switch(ups_message.stop_reason) {
          case linker.disconn_reason_number:
	      msg=getString(R.string.error_number);
	      break;
          case linker.disconn_reason_offline:
	      msg=getString(R.string.error_offline);
	      linked_0_timeout=now+6000;
	      linked=0;
	      break;
          case linker.disconn_reason_busy:
	      msg=getString(R.string.error_busy);
	      linked_0_timeout=now+6000;
	      linked=0;
	      break;
          case linker.disconn_reason_auth:
	      create_password_view(0);
	      break;
          case linker.disconn_reason_pass:
              create_password_view(1);
              break;
          case linker.disconn_reason_lost:
	      msg=getString(R.string.error_lost);
	      linked_0_timeout=now+6000;
	      linked=0;
	      break;
          case linker.disconn_reason_bye:
	      msg=getString(R.string.error_bye);
	      linked_0_timeout=now+6000;
	      linked=0;
	      break;
          case linker.disconn_reason_hangup:
              break;
          }

          // msg stays null for auth, pass and hangup, which clears the status text. Errors are
          // shown only before the config is read.
          message_time=now;
          connecting.setVisibility(View.GONE);
          connecting.setAnimation(null);
          if(config_readed==0) {
            message.setText(msg);
            message.setVisibility(View.VISIBLE);
          }
          break;
      case linker.notify_data: // get data
	    	int tag=ups_message.tag;
        	String data=ups_message.data;

	    	// Replies with no data are ignored.
	    	if(data==null) {
	    	    return;
	    	}
        	switch(tag) {
        	case 20:
            	    // A missing version or protocol ends the chain here, so the config is never
            	    // requested and the spinner keeps turning.
            	    String version=gdf.get_field(data,"version");
            	    if(version==null) {
            		return;
            	    }
        	    release=gdf.get_field(version,"release");
        	    String protocol=gdf.get_field(version,"protocol");
        	    if(protocol==null) {
        		return;
        	    }
        	    // Shown as release-protocol, e.g. release "2.1" with protocol "5" gives "2.1-5".
        	    this.release=String.format("%s-%s",release,protocol);

        	    upsthr.request(27,"{get_passclass;}");//get the passclass         

        	    // A trademark shorter than 4 characters is replaced by the default.
        	    ups.trademark = gdf.get_field(data,"trademark"); 
        	    if((ups.trademark==null)||(ups.trademark.length()<4)) {
        		ups.trademark="0001H600";
        	    }
        	    // type is set before the config request goes out, because get_config_data compares
        	    // the name against it.
        	    ups.type = gdf.get_field(data,"type");
    	    	if(ups.type==null) {
    	    		ups.type="UPS";
    	    	}
    	    	upsthr.request(22,"{get_config;}");//get ups config data
    	    	set_date();
        	    break;
        	case 27:
            	    // Integer.parseInt throws on a non-numeric value.
            	    passClass_s=gdf.get_field(data,"get_passclass");
            	    if(passClass_s==null) {
            		passClass=1;
            	    }
            	    else {
            		passClass=Integer.parseInt(passClass_s);
            	    }

            	    if(passClass==8) {
                	passClass=1;
            	    }

            	    changeColor(passClass);
        	   break;
        	case 22:
            	    config = gdf.get_field(data,"config");
            	    if(config==null) {
            		// A reply with no config field asks again straight away.
            		upsthr.request(22,"{get_config;}");
            		return;
            	    }
            	    else {
                	// Marks the config as read before show_config, which stops the spinner and the
                	// error text for good.
                	config_readed=1;
        		connecting.setVisibility(View.GONE);
        		connecting.setAnimation(null);

        		show_config();
            	    }
            	    break;
        	default:
            	    break;
        	}
        	break;
      }
    }
    
    private void back_exit() {
    	// With a live link, the screen waits for the disconnect notice to finish; otherwise it
    	// finishes now. Both paths end with the same slide animation.
    	quit=1;      
    	if((linked==3)||(linked==4)) {
    		upsthr.disconn();
    	}
    	else {
	    finish();
	    overridePendingTransition(R.anim.in_left, R.anim.out_right);
    	}
    }
    
    @Override
    public void onClick(View v) {
    	switch(v.getId()) {	
    		case R.id.ok:
    			// The password is stored as typed; TickerTimer hashes it when it reconnects.
    			ups.pass = password_password.getText().toString();
    			password_window.dismiss();
    			password_window = null;
    			if (password_windows_flag == 0){
    				// Moving to state 1 makes the next tick reconnect with the new password.
    				linked=1;
    			}
    			break;
    		case R.id.cancel:
    			password_window.dismiss();
    			password_window = null;
    			if (password_windows_flag == 0) {
    				// Cancelling the password prompt leaves the screen.
    				back_exit();
    			}
    			break;
    		case R.id.config_menu_cancel:
    			back_exit();
    			break;
    		case R.id.config_menu_save:
    			save_click();
    			break;
    		default:
    			break;
         }
    }
    
    private void save_click() {
    	// Each check returns 0 for no change (leave), 1 for a change (ask to confirm), or 2 for an
    	// invalid field (stay, focus on it). For any class other than 1 or 2, exit stays 0.
    	if((passClass == 3) ||(passClass == 6)) {
    		back_exit();
    	}
    	
    	int exit = 0;
    	if(passClass == 1) {
    		exit = config_check();
    	}
    	
    	if(passClass == 2) {
    		exit = trade_check();
    	}
    	
    	if(exit==0) {
    		back_exit();
	    }
    	else if(exit==1){
    		save_data();
    	}
    }
    
    private void edit_get_focus(EditText v) {
    	// Makes the field focusable and focuses it, so the user lands on the value that failed.
    	v.setFocusable(true);
    	v.setFocusableInTouchMode(true);
    	v.requestFocus();
    	v.findFocus();
    }
    
    private int config_check() {
    	// A null stored name or password compares as empty text. The network fields are compared
    	// only when the DHCP mode is unchanged, since a mode change already counts.
    	int data_change = 0;
    	
    	if(!configName.getText().toString().equals(ups.name==null?"":ups.name)) {
    		data_change = 1;
    	}
    	
         if(!configPass.getText().toString().equals(ups.pass==null?"":ups.pass)) {
        	data_change = 1;
         }
    	if(!(dhcpFlag==configDhcpSwitch.isChecked())) {
    		data_change = 1;
    	}
    	else if(!(dhcpFlag)) {
    		if(!configIp.getText().toString().equals(ip)) {
    			data_change = 1;
    		}
    		if(!configMask.getText().toString().equals(mask)) {
    			data_change = 1;
    		}
    		if(!configGateway.getText().toString().equals(gateway)) {
    			data_change = 1;
    		}
    		if(!configDns1.getText().toString().equals(dns1)) {
    			data_change = 1;
    		}
    		if(dns2!=null&&!configDns2.getText().toString().equals(dns2)) {
    			data_change = 1;
    		}
    	}
    	
    	// Fixed-address fields are checked whether or not they changed, and the first bad one
    	// returns 2.
    	if(!configDhcpSwitch.isChecked()) {
    		String address = configIp.getText().toString();
    		String new_address = address.replace(".", "=");
    		String [] address_split = new_address.split("=");
    		int address_length = address_split.length;
    		if(address_length!=4) {
    			edit_get_focus(configIp);
    			return 2;
    		}
    		else {
    			for (int i=0;i<4;i++){
    				if(!address_split[i].matches("[0-9]{1,3}")||
    			           Integer.parseInt(address_split[i])<0||
    			           Integer.parseInt(address_split[i])>255) {
    					Log.i("mytest","value is big or little");
    					edit_get_focus(configIp);
    					return 2;
    				}
    			}
    		}
    		
    		String mask_s = configMask.getText().toString();
    		String new_mask = mask_s.replace(".", "=");
    		String [] mask_split = new_mask.split("=");
    		int mask_length = mask_split.length;
    		if(mask_length!=4) {
    			edit_get_focus(configMask);
    			return 2;
    		}
    		else {
    			for (int i=0;i<4;i++){
    				if(!mask_split[i].matches("[0-9]{1,3}")||
    			           Integer.parseInt(mask_split[i])<0||
    			           Integer.parseInt(mask_split[i])>255) {
    					Log.i("mytest","value is big or little");
    					edit_get_focus(configMask);
    					return 2;
    				}
    			}
    		}
    		
    		String gateway_s = configGateway.getText().toString();
    		String new_gateway = gateway_s.replace(".", "=");
    		String [] gateway_split = new_gateway.split("=");
    		int gateway_length = gateway_split.length;
    		if(gateway_length!=4) {
    			edit_get_focus(configGateway);
    			return 2;
    		}
    		else {
    			for (int i=0;i<4;i++){
    				if(!gateway_split[i].matches("[0-9]{1,3}")||
    			           Integer.parseInt(gateway_split[i])<0||
    			           Integer.parseInt(gateway_split[i])>255) {
    					Log.i("mytest","value is big or little");
    					edit_get_focus(configGateway);
    					return 2;
    				}
    			}
    		}

    		String dns1_s = configDns1.getText().toString();
    		String new_dns1 = dns1_s.replace(".", "=");
    		String [] dns1_split = new_dns1.split("=");
    		int dns1_length = dns1_split.length;
    		if(dns1_length!=4) {
    			edit_get_focus(configDns1);
    			return 2;
    		}
    		else {
    			for (int i=0;i<4;i++){
    				if(!dns1_split[i].matches("[0-9]{1,3}")||
    			           Integer.parseInt(dns1_split[i])<0||
    			           Integer.parseInt(dns1_split[i])>255) {
    					Log.i("mytest","value is big or little");
    					edit_get_focus(configDns1);
    					return 2;
    				}
    			}
    		}

    		// dns2 is checked only when the device reported one.
    		if(dns2 != null) {//to edit the dns2
    			String dns2_s = configDns2.getText().toString();
    			String new_dns2 = dns2_s.replace(".", "=");
    			String [] dns2_split = new_dns2.split("=");
    			int dns2_length = dns2_split.length;
    			if(dns2_length!=4) {
    				edit_get_focus(configDns2);
    				return 2;
    			}
    			else {
    				for (int i=0;i<4;i++){
    					if(!dns2_split[i].matches("[0-9]{1,3}")||
    			                   Integer.parseInt(dns2_split[i])<0||
    			                   Integer.parseInt(dns2_split[i])>255) {
    						Log.i("mytest","value is big or little");
    						edit_get_focus(configDns2);
    						return 2;
    					}
    				}
    			}
    		}
    	}
    	return data_change;
    }
    private void config_save() {
      // Adds only the parts that changed. For example, changing only the password to p gives
      // "{set_config:{pass:<sha hex of p>;};}".
      String s= "{set_config:{";
      String temp;

      temp=configName.getText().toString();
      if(temp.length()>0) {
          if(!temp.equals(ups.name)) {
              // ups.name and ups.pass are updated here as well, so onPause saves what was sent.
              ups.name=temp;
              s+=String.format("name:%s;",gdf.encode(temp));
          }
      }
      else {
          if(ups.name!=null) {
              ups.name=null;
              // Clearing the name sends the type as the name, which get_config_data later shows as
              // empty.
              s+=String.format("name:%s;",ups.type);
          }
      }
      Log.i("mytest","this is here");
      temp=configPass.getText().toString();
      if(temp.length()>0) {
	  if(!temp.equals(ups.pass)) {
	      ups.pass=temp;
	      s+=String.format("pass:%s;",gdf.sha_hex(temp));
	  }
      }
      else {
          if(ups.pass!=null) {
              ups.pass=null;
              // A cleared password is sent as a bare "pass;".
              s+="pass;";
          }
      }

      if(configDhcpSwitch.isChecked()) {
    	  if(!dhcpFlag) {
	      // "network;" with no value switches a fixed-address device back to DHCP.
	      s+="network;";      //config to dhcp
    	  }
      }
      else {
          String ipString=configIp.getText().toString();
          String maskString=configMask.getText().toString();
          String gatewayString=configGateway.getText().toString();
          String dns1String=configDns1.getText().toString();
          String dns2String=configDns2.getText().toString();
    	  // The whole network block is sent if any shown field differs; dns2 takes part only when
    	  // the device reported it.
    	  if(!ipString.equals(ip)||
	     !maskString.equals(mask)||
	     !gatewayString.equals(gateway)||
	     !dns1String.equals(dns1)||
	     (dns2!=null&&!dns2String.equals(dns2))) {
	      s+="network:{";
	      s+=String.format("ip:%s;",ipString);
	      s+=String.format("mask:%s;",maskString);
	      s+=String.format("gateway:%s;",gatewayString);
	      s+=String.format("dns:%s;",dns1String);
	      if(dns2 != null) {
	    	  s+=String.format("dns2:%s;",dns2String);
	     }
	     s+="};";
    	  }
      }

      s+="};}";

      // Sent only while connected; otherwise the change is dropped.
      if(linked==4||linked==3) {
    	  upsthr.request(23,s);
      }
    }
    
    private int trade_check() {
    	// Trade class can only change the password, and an empty one is invalid.
    	String temp = configPass.getText().toString();
    	if((temp==null)||(temp.length()==0)){
    		edit_get_focus(configPass);
    		return 2;
        }
        else {
    	    if(!temp.equals(ups.pass)) {
    		return 1;//trade change
    	    }
    		else {
    			return 0;//trade is no change 
    		}
    	}
    }
    private void trade_save() {
    	// Only the password is sent, as SHA hex, with tag 28; an empty field sends "pass;".
    	String s="{set_trade:{";
        String temp;   

        temp=configPass.getText().toString();
        if(temp.length()>0) {
            if(!temp.equals(ups.pass)) {
        	ups.pass=temp;
        	s+=String.format("pass:%s;",gdf.sha_hex(ups.pass));
            }
        }
        else {
              s+="pass;";
        }

        s+="};}";

        if(linked==4||linked==3) {
      	  upsthr.request(28,s);
        }
    }
    private void save_data() {
        // Confirms the save. OK sends set_config for class 1 or set_trade for class 2, then
        // leaves. Cancel opens the ups_list screen and leaves without sending. Touching outside
        // does not close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.config_save_title);
        if(passClass == 1) {
        	builder.setMessage(R.string.config_save_message);
        }
        if(passClass == 2) {
        	builder.setMessage(" ");
        }
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
        	@Override
        	    public void onClick(DialogInterface dialog, int which) {
                if(passClass == 1) {
                   config_save();
                }
                if(passClass == 2) {
                   trade_save();
                }   
        	    back_exit();
            }
        });

        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
        	@Override
                    public void onClick(DialogInterface dialog, int which) {
        	        Intent intent=new Intent();
        	        intent.setClass(ups_config.this,ups_list.class);
        	        startActivity(intent);
        	        back_exit();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setGravity(Gravity.CENTER);

	WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes(); 
	lp.alpha = 0.9f;

	alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show(); 
    }
    
    private void set_date() {
	String s;
	// Sends the phone clock in whole seconds, e.g. 5000 ms gives "{set_time:5;}".
	s=String.format("{set_time:%d;}",System.currentTimeMillis()/1000);

	upsthr.request(29,s);
    }
};
