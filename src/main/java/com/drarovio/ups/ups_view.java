/*
 * Activity that shows one saved UPS, loaded by index from the "ups_n" intent extra, and drives its
 * connection through a ups_thread. The linked field acts as a state machine: 1 makes the next tick
 * connect, 2 means connecting, 4 means real time, 9 means stopped, and 0 means waiting for a timed
 * retry; back_exit also treats 3 as connected. A 40 ms ticker on the main thread runs this state
 * machine and, once config has been read, polls the device for data. Notifications from the thread
 * drive the rest: after connecting it requests the version, then the config and clock setting, and
 * passes data replies to the device_type chosen from the reported type.
 */
package com.drarovio.ups;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.drarovio.gdf;
import com.drarovio.linker;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class ups_view extends Activity implements View.OnClickListener, ups_thread.ups_owner {
   public TextView caption;
   private TextView message;
   private ImageView connecting;
   private RotateAnimation animation;
   /**
    * Set to 1 by back_exit; a later disconnect notification then finishes the activity instead of
    * showing an error.
    */
   private int quit;
   private int linked;
   /**
    * Absolute time in ms after which state 0 returns to 1 and the ticker reconnects.
    */
   private long linked_0_timeout;
   private ups ups;
   private int ups_n;
   private ups_thread upsthr;
   private device_type device;
   /**
    * 1 once the config reply has been handled; it gates QAD polling and is reset on disconnect, so
    * the next connect asks for the version again.
    */
   private int config_readed;
   private Timer java_timer;
   /**
    * Time of the last QAD poll, used to space the polls at least 3 s apart.
    */
   private long qs_time;

   /**
    * 0 when the popup asks for the connection password (OK reconnects, Cancel leaves), 1 when it
    * offers to set a device password.
    */
   private int password_windows_flag;
   /**
    * 1 until the set-password popup has been offered once.
    */
   private int password_need_set;
   private View menuLayout;
   private View view_top;
   private View upsView;
   private View returnLayout;
   private PopupWindow password_window;
   private Button password_ok;
   private Button password_cancel;
   private EditText password_password;
   /**
    * Function bits from the version reply: 0x07 when absent, forced to 3 for trademark prefix
    * "8855", and passed to initDataLayout.
    */
   private int func;
   private int app;

   private MyHandler handler;
   
   

   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      setContentView(R.layout.ups_view);
      this.ups = new ups();
      // Integer.parseInt throws if the extra is missing or not numeric.
      this.ups_n = Integer.parseInt(this.getIntent().getStringExtra("ups_n"));
      this.ups.load(this, ups_n);

      // Holds the activity weakly and runs on the main thread: what 1 runs the ticker, and 10 and
      // 11 come from show_power_dialog(0) and (1).
      handler = new MyHandler(this) {
         public void handleMessage(android.os.Message msg) {
            ups_view activity = this.mActivity.get();
            if (activity == null) {
               return;
            }
            if (msg.what == 1) {
               activity.TickerTimer();
            }
            if (msg.what == 10+1) {
               activity.showPowerMessage(11);
            }
            if (msg.what == 10+0) {
               activity.showPowerMessage(10);
            }

            super.handleMessage(msg);
         }
      };

      this.java_timer = null;
      this.config_readed = 0;
      this.password_need_set = 1;
      this.password_windows_flag = 0;
      this.quit = 0;
      // Starting in state 1 makes the first tick begin a connection.
      this.linked = 1;
      this.app = 0;
      this.create_layout();
      this.upsthr = new ups_thread();
      // create blocks until the worker's linker exists, so upsthr accepts commands right after
      // this.
      this.upsthr.create(this, this);
      device_type.init();
   }

   public void create_layout() {
      this.view_top = this.findViewById(R.id.view_top);
      this.caption = (TextView) this.view_top.findViewById(R.id.caption);
      this.caption.setText(this.ups.caption());
      this.upsView = this.findViewById(R.id.ups_view);
      this.connecting = (ImageView) this.findViewById(R.id.connecting);
      this.message = (TextView) this.findViewById(R.id.message);
      this.message.setTextColor(Color.RED);
      // Spins about its own centre, endlessly, taking 2 s per turn.
      this.animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
      this.animation.setInterpolator(new LinearInterpolator());
      this.animation.setRepeatCount(Animation.INFINITE);
      this.animation.setDuration(2000);
      this.menuLayout = this.findViewById(R.id.menu_layout);
      this.menuLayout.setVisibility(View.VISIBLE);
      this.returnLayout = this.findViewById(R.id.return_layout);
      this.returnLayout.setVisibility(View.VISIBLE);
      this.returnLayout.setOnClickListener(this);
   }

   private void create_password_view(int pass) {
      View layout = LayoutInflater.from(this.getApplicationContext()).inflate(R.layout.edit, null);

      this.password_window = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      this.password_window.setFocusable(true);
      this.password_window.showAtLocation(this.upsView, Gravity.CENTER, 0, 0);

      this.password_ok = (Button)layout.findViewById(R.id.ok);
      this.password_ok.setText(R.string.ok);
      this.password_cancel = (Button)layout.findViewById(R.id.cancel);
      this.password_cancel.setText(R.string.cancel);
      this.password_ok.setOnClickListener(this);
      this.password_cancel.setOnClickListener(this);
      TextView password_title = (TextView)layout.findViewById(R.id.new_id_title);
      this.password_password = (EditText)layout.findViewById(R.id.new_id);
      this.password_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      // Mode 0 means the server asked for a password, so the field is empty. Mode 1 means the
      // password was rejected, so the stored one is prefilled. Mode 9 offers to set a device
      // password and clears password_need_set so it is offered once.
      if (pass == 0) {
         password_title.setText(this.getString(R.string.error_pass_request));
         password_title.setTextColor(0xC0000000);
         this.password_password.setText(null);
         this.password_windows_flag = 0;
      } else if (pass == 1) {
         password_title.setText(this.getString(R.string.error_pass));
         password_title.setTextColor(Color.RED);
         this.password_password.setText(this.ups.pass);
         this.password_windows_flag = 0;
      } else if (pass == 9) {
         password_title.setText(this.getString(R.string.config_pass_notice));
         password_title.setTextColor(Color.RED);
         this.password_password.setText(null);
         this.password_cancel.setText(R.string.cancel_after);
         this.password_windows_flag = 1;
         this.password_need_set = 0; //not_first
      }
      //change cursor position
      Editable text = this.password_password.getText();
      // Places the cursor after any prefilled text.
      Selection.setSelection(text, text.length());
   }

   static class MyHandler extends Handler {
      WeakReference<ups_view> mActivity;

      MyHandler(ups_view activity) {
         mActivity = new WeakReference<ups_view>(activity);
      }
   }

   public void show_power_dialog(int on_off) {
      Message msg = new Message();
      // on_off 1 becomes what 11 and 0 becomes 10, matching the handler's checks.
      msg.what = 10+on_off;
      handler.sendMessage(msg);
   }

   private void showPowerMessage(int tf) {
      View toastRoot = LayoutInflater.from(this.getApplicationContext()).inflate(R.layout.toast_alert, null);
      TextView message = (TextView) toastRoot.findViewById(R.id.toast_title);
      message.setText(R.string.ups_button_power_on);
      Toast toast = new Toast(this);
      toast.setDuration(Toast.LENGTH_LONG);
      toast.setView(toastRoot);
      toast.setGravity(Gravity.CENTER, 0, 100);
      toast.show();
   }
   
   public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      // The ticker is built, and the lookup request is sent, only while java_timer is null, so
      // later focus gains do nothing.
      if (hasFocus && java_timer == null) {
         create_TickerTimer();
         this.upsthr.request(16, "{lookup:UPS;}");
      }
   }

   private void create_TickerTimer() {
      TimerTask task = new TimerTask() {
         public void run() {
            Message msg = new Message();
            msg.what = 1;
            ups_view.this.handler.sendMessage(msg);
         }
      };
      this.java_timer = new Timer();
      // Ticks every 40 ms after a 1 s delay; the task runs on the Timer thread, so it posts what 1
      // to the main thread instead of touching views.
      this.java_timer.schedule(task, 1000, 40);
   }

   private void TickerTimer() {
      long now_time = System.currentTimeMillis();
      // State 0 follows an offline, busy, lost or bye disconnect; once the deadline passes it
      // returns to 1 and the code below reconnects.
      if (this.linked == 0 && (now_time - this.linked_0_timeout) > 0) {
         this.linked = 1;
      }
      if (this.linked == 1) {   //to lookup
         // Moving to 2 at once keeps later ticks from calling connect again while the attempt is
         // pending.
         this.linked = 2;
         String pass = null;
         // A missing password is sent as an empty string, otherwise as gdf.sha_hex of it.
         if (this.ups.pass == null) {
            pass = "";
         } else {
            pass = gdf.sha_hex(this.ups.pass);
         }
         this.upsthr.connect(this.ups.id, pass);
         this.connecting.setVisibility(View.VISIBLE);
         this.connecting.setAnimation(this.animation);
         this.message.setVisibility(View.GONE);

      }
      if (this.linked == 4) { //real_time
         now_time = System.currentTimeMillis();
         // With qs_time 10000, a tick at 13001 sends QAD and sets qs_time to 13001, so ticks up to
         // 16001 send nothing; qs_time starts at 0, so the first real-time tick polls at once.
         if ((now_time - this.qs_time) > 3000 && this.config_readed == 1){
            this.qs_time = now_time;
            this.upsthr.request(70, "{ups_command:QAD;}");
         }
      }
   }

   public void onResume() {
      super.onResume();
   }

   public void onPause() {
      super.onPause();
      this.connecting.setAnimation(null);
      // Leaving the screen calls back_exit, which disconnects when connected or finishes at once,
      // and the unit record is saved.
      this.back_exit();
      this.ups.save(this, this.ups_n);
   }

   public void onStop() {
      super.onStop();
   }

   public void onDestroy() {
      super.onDestroy();
      // destroy joins the worker thread, so this returns only after the linker has stopped.
      this.upsthr.destroy();
      if (this.java_timer != null) {
         this.java_timer.cancel();
         this.java_timer = null;
      }
   }

   public void back_exit() {
      this.quit = 1;
      this.connecting.setAnimation(null);
      if (this.device != null) {
         this.device.timer_stop();
      }
      // While connected, finishing waits for the disconnect notification, which checks quit and
      // finishes then.
      if (this.linked == 3 || this.linked == 4) {  //lookup or real_time
         this.upsthr.disconn();
      } else {
         this.finish();
         this.overridePendingTransition(R.anim.in_left, R.anim.out_right);
      }
   }

   public void onClick(View view) {
      switch(view.getId()) {
      // Flag 0 stores the password and sets state 1, so the ticker reconnects with its hash. Flag
      // 1 while connected sends the hashed password in a set_config request with tag 30, or clears
      // an empty entry to null.
      case R.id.ok:
         this.ups.pass = this.password_password.getText().toString();
         this.password_window.dismiss();
         this.password_window = null;
         if (this.password_windows_flag == 0){
            this.linked = 1;
         } else {
            if (this.linked == 3 || this.linked == 4) { //lookup or real_time
               if (this.ups.pass != null && this.ups.pass.length() > 0) {
                  String hash = gdf.sha_hex(this.ups.pass);
                  this.upsthr.request(30, String.format("{set_config:{pass:%s;};}", hash));
               } else {
                  this.ups.pass = null;
               }
            }
         }
         break;
      case R.id.cancel:
         this.password_window.dismiss();
         this.password_window = null;
         // Cancelling the connection-password popup leaves the screen; cancelling the set-password
         // popup only closes it.
         if (this.password_windows_flag == 0) {
            this.back_exit();
         }
         break;
      case R.id.return_layout:
         this.back_exit();
         break;
      }
   }

   private void show_err_message(String err) {
      this.connecting.setVisibility(View.GONE);
      this.connecting.setAnimation(null);
      this.message.setText(err);
      this.message.setVisibility(View.VISIBLE);
   }

   /**
    * Called on the main thread through ups_thread's MessageHandler, so it can update views
    * directly.
    */
   public void get_ups_message(ups_thread.ups_message msg) {
      switch (msg.message_id) {
      case linker.notify_connect: // connection started
         this.message.setVisibility(View.GONE);
         this.linked = 4; //real_time
         this.returnLayout.setVisibility(View.VISIBLE);
         this.connecting.setVisibility(View.GONE);
         this.connecting.setAnimation(null);
         // The version is asked for only while config is unread, that is on the first connect or
         // after a disconnect.
         if (this.config_readed == 0) {
            this.upsthr.request(20, "{get_version;}");
         }
         return;
      case linker.notify_disconn: // connection stopped
         if (this.quit == 1) {
            this.finish();
            this.overridePendingTransition(R.anim.in_left, R.anim.out_right);
            return;
         }
         String err = null;
         this.linked = 9; //stop
         if (this.device != null) {
            this.device.showLayout(0);
         }
         this.config_readed = 0;
         int reason = msg.stop_reason;
         long now_time = System.currentTimeMillis();
         // Auth and pass reasons open the password popup and leave err null, so the message shows
         // no text. Offline, busy, lost and bye set state 0 with a retry 12000 ms later, while
         // other reasons leave state 9 with no retry.
         if (reason == linker.disconn_reason_number) {
            err = this.getString(R.string.error_number);
         } else if (reason == linker.disconn_reason_auth) {
            this.create_password_view(0);
         } else if (reason == linker.disconn_reason_pass) {
            this.create_password_view(1);
         } else if (reason == linker.disconn_reason_offline) {
            err = this.getString(R.string.error_offline);
            this.linked_0_timeout = now_time + 3*4000;
            this.linked = 0; //stop
         } else if (reason == linker.disconn_reason_busy) {
            err = this.getString(R.string.error_busy);
            this.linked_0_timeout = now_time + 3*4000;
            this.linked = 0; //stop
         } else if (reason == linker.disconn_reason_lost) {
            err = this.getString(R.string.error_lost);
            this.linked_0_timeout = now_time + 3*4000;
            this.linked = 0; //stop
         } else if (reason == linker.disconn_reason_bye) {
            err = this.getString(R.string.error_bye);
            this.linked_0_timeout = now_time + 3*4000;
            this.linked = 0; //stop
         }
         this.show_err_message(err);
         return;
      case linker.notify_data: // data received
         int id = msg.tag;
         String str = msg.data;

         // Replies are matched by request tag: 20 version, 22 config, 51 to 90 device data, above
         // 90 caption text.
         if (str == null){
            break;
         }
         if (id == 20) {
            //get_version ;
            String version = gdf.get_field(str, "version");
            if (version == null) {
               break;
            }
            String protocol = gdf.get_field(version, "protocol");
            if (protocol == null) {
               break;
            }
            if (! protocol.equals(this.ups.protocol)) {
               this.ups.protocol = protocol;
            }
            String app = gdf.get_field(version, "app");
            if (app == null) {
               this.app = 0;
            } else {
               this.app = 1;
            }
            String function = gdf.get_field(version, "function");
            if (function == null) {
               // Integer.parseInt throws if the function field is not numeric.
               this.func = 0x07;
            } else {
               this.func = Integer.parseInt(function);
            }
            this.ups.trademark = gdf.get_field(str, "trademark");
            // A missing or short trademark is replaced with "9999---", so substring(0, 4) below
            // cannot throw.
            if (this.ups.trademark == null || this.ups.trademark.length() < 4) {
               this.ups.trademark = "9999---";
            }
            String tm = this.ups.trademark.substring(0, 4);
            if ("8855".equals(tm)) {
               this.func = 3;
            }
            this.ups.type = gdf.get_field(str, "type");
            if (this.ups.type == null) {
               this.ups.type = "UPS";
            }
            // The device may be null, which the later uses check.
            this.device = device_type.get_type_from_type(this.ups.type);

            //to read UPS config
            this.upsthr.request(22, "{get_config;}");
            
            this.upsthr.request(29, String.format("{set_time:%d;}", System.currentTimeMillis()/1000));
            
            // Push registration is sent with tag 21 only when the device_token preferences hold a
            // device and token, the device is "android_openpush" and a server is stored.
            SharedPreferences pref = this.getSharedPreferences("device_token", MODE_PRIVATE);
            String device = pref.getString("device", null);
            String token = pref.getString("token", null);
            if (device == null || token == null) {
               break;
            }
            if (device.equals("android_openpush")) {
               String server = pref.getString("server", null);
               if (server != null) {
                  String server_mess = "msg.push-service.example";
                  String pass = "YOUR_MSG_SERVER_PASSWORD";
                  String orca_url = "http://push.push-service.example/cmsg/";
                  String original_url = String.format("ups|android|opp|%s|%s|%s", token, server, getPackageName());
                  String set_msgs = String.format("{set_msgs:{server:%s;pass:%s;title:cmsg_ups_opp_%s;device:%s;token:%s;mserver:%s;};}",
                        server_mess, pass, gdf.encode_xx(server), token,
                        gdf.encode(original_url), gdf.encode(orca_url));
                  this.upsthr.request(21, set_msgs);
               }
            }
         }
         if (id == 22) {
            //get_config ;
            String config = gdf.get_field(str, "config");
            if (config == null) {
               // A reply with no config field repeats the request.
               this.upsthr.request(22, "{get_config;}");   //again
               break;
               }
            String name = gdf.get_field(config, "name");
            if (name != null) {
               this.ups.name = name;
               // A name equal to the type is stored as null.
               if (this.ups.type.equals(this.ups.name)) {
                  this.ups.name = null;
                  }
            } else {
               this.ups.name = null;
               }
            this.caption.setText(this.ups.caption());
            String shutdown = gdf.get_field(config, "shutdown");
            //just do nothing
            if (this.password_need_set == 1) { //not_first
               if (this.ups.pass == null) {
                  this.create_password_view(9);
                  }
               }
            // The device view is built only after the config has been read, with the protocol and
            // func taken from the version reply.
            if (this.device != null) {
               this.device.init_view(this);
               this.device.create(this, this.menuLayout, this.upsthr);
               this.device.initDataLayout(this.ups.protocol, this.ups.simple_id(), this.func);
               }
            this.config_readed = 1;
            }
         // Tags 51 to 90 also confirm real-time state: if linked is below 4, it moves to 4 and the
         // spinner hides before the data reaches datashow.
         if (id > 50) {
            if (id > 90) {
               this.caption.setText(str);
               break;
               }
            if (this.linked < 4) { //real_time
               this.linked = 4;
               this.connecting.setVisibility(View.GONE);
               this.connecting.setAnimation(null);
               }
            if (this.device != null) {
               this.device.datashow(id, str);
               }
            }
      }
   }
}
