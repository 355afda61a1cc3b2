/*
 * Shows the alert history of one UPS picked by the "ups_n" intent extra. Alerts saved earlier on
 * external storage are listed first. The activity then connects through ups_thread, pages in newer
 * alerts and appends each one to the same file. A 40 ms timer posts to a weakly held handler, so
 * TickerTimer runs on the UI thread and starts a connection whenever linked reaches 1.
 * get_ups_message reacts to connect, disconnect and reply notices: a connect asks for the version,
 * whose reply leads on to the pass class, a clock set and the config, while alert pages are pulled
 * until a reply reports no rest.
 */
package com.drarovio.ups;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.format.DateFormat;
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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.drarovio.gdf;
import com.drarovio.linker;
import com.drarovio.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ups_alert extends Activity implements
        View.OnClickListener, ups_thread.ups_owner {

    /**
     * Runs TickerTimer on the UI thread for each what=1 message posted by the timer task.
     */
    private MyHandler handler;

    private View top, alertLayout, menuLayout;

    private ups ups;
    private ups_thread upsthr;
    /**
     * Index of the stored UPS entry; it is used both to load it in onCreate and to save it back in
     * onPause.
     */
    private int ups_n;

    /**
     * Access class from the get_passclass reply; it chooses the background colour in changeColor.
     */
    private int passClass;

    private ImageView connecting;
    /**
     * Background colour last picked by changeColor; it stays 0 until a pass class of 1, 2, 3 or 6
     * arrives.
     */
    private int mycolor;
    private TextView caption;
    /**
     * Status line for errors and notices. display_alert also checks whether it is hidden before
     * showing the "no notice" text.
     */
    static TextView message;

    /**
     * Set to 1 by back_exit, so the next disconnect notice finishes the activity instead of
     * showing an error.
     */
    private int quit;
    /**
     * Connection state: 0 waits for linked_0_timeout, 1 asks TickerTimer to connect, 2 is
     * connecting, 3 and 4 are connected, and 9 means disconnected without a retry.
     */
    private int linked;
    /**
     * Set to 1 once a config reply is handled; until then each connect asks for the version again.
     */
    private int config_readed;

    private RotateAnimation animation;

    /**
     * Non-null once the ticker has started, which keeps onWindowFocusChanged from starting a
     * second one.
     */
    private Timer java_timer;
    private int password_windows_flag = 0;

    static long message_time;

    ListView alertListView;
    ArrayList<Map<String, Object>> alertListItem;
    SimpleAdapter alertAdapter;
    /**
     * Count of listed alerts and the number shown as SN on the newest row; 0 means the list is
     * still empty.
     */
    private int alertLastSn;
    /**
     * Time of the newest alert in seconds as decimal text, or null before any is known; get_alert
     * sends it as the starting point.
     */
    private String alertLastDate;
    /**
     * 1 while the device may hold more alert pages; a reply with no alert or no rest field sets it
     * to 0.
     */
    private int alertRest;
    /**
     * 1 when the external "alert" folder exists or was just created; only then are alerts read
     * from or written to disk.
     */
    private int fileok;

    private View returnLayout;

    private TextView returnText;

    /**
     * Wall-clock time in ms after which TickerTimer turns linked from 0 back to 1 for a retry.
     */
    private long linked_0_timeout;

    /**
     * Holds the activity only weakly, so queued messages do not keep a closed activity alive; once
     * it has been collected, messages are dropped.
     */
    static class MyHandler extends Handler {
        // 定义实例为弱引用
        WeakReference<ups_alert> mActivity;

        MyHandler(ups_alert activity) {
            mActivity = new WeakReference<ups_alert>(activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature( Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.ups_alert);

        this.ups = new ups();
        String ups_n0 = getIntent().getStringExtra("ups_n");
        // The extra must be decimal text; a missing or non-numeric value makes parseInt throw and
        // onCreate fails.
        ups_n = Integer.parseInt(ups_n0);
        this.ups.load(this, ups_n);

        this.handler = new MyHandler(this) {
            @Override
            public void handleMessage(Message msg) {
                ups_alert activity = mActivity.get();
                if (activity == null) {
                    // Activity已经回收，无需再处理UI了
                    return;
                }
                // 需要刷新下界面
                if (msg.what == 1) {
                    activity.TickerTimer();
                }
                super.handleMessage(msg);
            }
        };

        // The list and adapter must exist before the saved alerts are read into them.
        initLayout();

        this.alertLastDate = null;
        this.alertLastSn = 0;
        // Start with alertRest at 1 so the first connect asks for at least one alert page.
        this.alertRest = 1;
        this.fileok = alert_check_file();
        if (this.fileok == 1) {
            alert_read_from_file();
        }
        java_timer = null;

        password_windows_flag = 0;
        quit = 0;
        // linked starts at 1, so the first timer tick after focus starts the connection.
        linked = 1;
        this.linked_0_timeout = 0;
        message_time = 0;
        config_readed = 0;
        // The worker is created last because its callbacks read the state set above.
        this.upsthr = new ups_thread();
        this.upsthr.create(this, this);
    }

    // 颜色形态改变
    private void changeColor(int passClass) {
        // Classes 1 and 6 take the user colour and 2 and 3 the trade colour; any other class keeps
        // the previous colour.
        if ((passClass == 1) || (passClass == 6)) {
            this.mycolor = this.getColor(R.color.userBackcolor);
        }
        if ((passClass == 2) || (passClass == 3)) {
            this.mycolor = this.getColor(R.color.tradeBackcolor);
        }
        this.top.setBackgroundColor(this.mycolor);
        this.menuLayout.setBackgroundColor(this.mycolor);
    }

    // 初始化布局
    private void initLayout() {
        this.top = findViewById(R.id.top);
        this.caption = (TextView) this.top.findViewById(R.id.caption);
        this.caption.setText(this.ups.caption());

        this.alertLayout = findViewById(R.id.alert_layout);

        this.connecting = (ImageView) this.alertLayout.findViewById(R.id.connecting);
        this.message = (TextView) this.alertLayout.findViewById(R.id.message);
        this.message.setTextColor(Color.RED);

        // 准备好动画
        this.animation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // 设置插值器
        this.animation.setInterpolator(new LinearInterpolator());
        // 设置反复次数
        this.animation.setRepeatCount(Animation.INFINITE);
        // 设置持续时间
        this.animation.setDuration(2000);

        alertListView = (ListView) this.alertLayout.findViewById(R.id.alert_item_listview);
        alertListView.setOnTouchListener(null);
        alertListView.setOnItemClickListener(null);

        alertListItem = new ArrayList<Map<String, Object>>();
        alertAdapter = new SimpleAdapter(this, this.alertListItem,
                R.layout.ups_alert_item,
                new String[]{"DATE", "NEW", "SN", "MSGS"},
                new int[]{R.id.ups_list_alert_item_date, R.id.ups_list_alert_item_new, R.id.ups_list_alert_item_sn, R.id.ups_list_alert_item_message});

        alertListView.setAdapter(alertAdapter);

        this.menuLayout = findViewById(R.id.menu_layout);
        // 显示返回控件
        this.returnLayout = this.menuLayout.findViewById(R.id.return_layout);
        this.returnLayout.setVisibility(View.VISIBLE);

        this.returnText = (TextView) findViewById(R.id.return_text);
        this.returnText.setTextColor(Color.BLACK);
        this.returnLayout.setOnClickListener(this);
    }

    /**
     * Returns 1 if external storage is mounted and the app's "alert" folder already exists or
     * mkdir creates it, otherwise 0.
     */
    private int alert_check_file() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File file = new File(getExternalFilesDir(""), "/alert");
            if (!file.exists()) {
                if (file.mkdir()) {
                    return 1;
                }
                return 0;
            }
            return 1;
        }
        return 0;
    }

    private void alert_read_from_file() {
        if (this.fileok == 0) {
            return;
        }
        // There is one history file per device, keyed by simple_id.
        File file = new File(getExternalFilesDir("") + "/alert/alert_" + "ayi9" + "_" + this.ups.simple_id() + ".txt");
        try {
            final InputStream stream = new FileInputStream(file);
            //以行为单位读取文件，常用于读面向行的格式化文件
            final InputStreamReader isr = new InputStreamReader(stream, "UTF-8");
            final BufferedReader br = new BufferedReader(isr);
            String line = null;
            // Each line holds date, message and a third field. Lines that do not split into
            // exactly three comma fields are skipped, and rows are inserted at the front so the
            // newest line is on top.
            while ((line = br.readLine()) != null) {
                String[] recs = line.split(",");
                if (recs.length == 3) {
                    String date = recs[0];
                    String message = recs[1];
                    Map<String, Object> map;
                    alertLastSn += 1;
                    map = new HashMap<String, Object>();
                    map.put("DATE", date);
                    // Rows loaded from disk get no "new" mark; only alerts received in this
                    // session get one.
                    map.put("NEW", null);
                    map.put("SN", String.format("%d", alertLastSn));
                    map.put("MSGS", message);
                    alertListItem.add(0, map);

                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd kk:mm:ss", Locale.getDefault());
                    String date_s = null;
                    try {
                        java.util.Date date1 = formatter.parse(date);
                        // The date is turned back into seconds by taking the first ten digits of
                        // the ms value, e.g. 1700000000123 becomes "1700000000". If parsing fails,
                        // date_s stays null and alertLastDate becomes null.
                        date_s = String.valueOf(date1.getTime()).substring(0, 10);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // After the loop, alertLastDate holds the time of the last line in the file,
                    // so the first get_alert continues from there.
                    alertLastDate = date_s;
                }
            }
            stream.close();
            if (this.alertLastSn != 0) {
                alertListView.setVisibility(View.VISIBLE);
            }
            alertAdapter.notifyDataSetChanged();
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses one alert reply, adds the entries to the list and file, then either asks for the next
     * page or shows the "no notice" text. A null msgs skips straight to that last step.
     */
    private void display_alert(String msgs) {
        if (msgs != null) {
            File file = null;
            if (this.fileok == 1) {
                file = new File(getExternalFilesDir(""), "/alert/alert_" + "ayi9" + "_" + this.ups.simple_id() + ".txt");
            }
            FileOutputStream out = null;
            String message, pays;
            String[] tmp, recs;
            // Records are separated by "#", and each record is "seconds,message,pays".
            recs = msgs.split("#");
            try {

                if (file != null) {
                    // Opened in append mode, so earlier history in the file is kept.
                    out = new FileOutputStream(file, true);
                }
                for (String rec : recs) {
                    tmp = rec.split(",");
                    // A record needs three fields and a time of up to ten digits; others are skipped.
                    if ((tmp.length != 3) || !tmp[0].matches("[0-9]{1,10}")) {
                        continue;
                    }
                    // alertLastDate holds seconds as text and is sent back as the starting point
                    // of the next get_alert, so the next page starts after every record read here.
                    alertLastDate = tmp[0];
                    pays = tmp[2];
                    String[] msg = tmp[1].split(";");
                    // A field with at least three ";"-separated parts carries one text per
                    // language, chosen by get_language()+1. Otherwise the field is a numeric code
                    // looked up locally, and a code that is not a number resolves to "AYI9".
                    if (msg.length >= 3) {
                        message = msg[tools.get_language(this) + 1];
                    } else {
                        message = tmp[1].matches("[0-9]{1,9}")
                                ? tools.get_alert_msg(this, Integer.parseInt(tmp[1])) : "AYI9";
                    }
                    if ("AYI9".equals(message)) {
                        continue;
                    }
                    {
                        Map<String, Object> map;
                        alertLastSn += 1;
                        map = new HashMap<String, Object>();
                        // Three zeros turn the seconds into ms, e.g. "1700000000" gives
                        // 1700000000000.
                        CharSequence date1 = DateFormat.format("yyyy/MM/dd kk:mm:ss", Long.parseLong(tmp[0] + "000"));
                        map.put("DATE", date1);
                        map.put("NEW", this.getString(R.string.alert_new));
                        map.put("SN", String.format("%d", this.alertLastSn));
                        map.put("MSGS", message);
                        alertListItem.add(0, map);
                        // Written with the same comma layout and date format that
                        // alert_read_from_file expects.
                        String line = String.format("%s,%s,%s\r\n", date1, message, pays);
                        if (out != null) {
                            out.write(line.getBytes("UTF-8"));
                        }
                    }
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (this.alertLastSn != 0) {
                alertListView.setVisibility(View.VISIBLE);
            }
            alertAdapter.notifyDataSetChanged();
        }
        // While more pages remain, the next request starts from the newest time just read. The
        // notice only appears when the last page is empty, nothing is listed and the status line
        // is hidden.
        if (this.alertRest == 1) {
            String cmd = null;
            if (this.alertLastDate == null) {
                cmd = "{get_alert;}";
            } else {
                cmd = String.format("{get_alert:%s;}", alertLastDate);
            }
            this.upsthr.request(23, cmd);
        } else if ((this.alertLastSn == 0) && (message.getVisibility() == View.GONE)) {
            message.setTextColor(Color.BLUE);
            message.setText(this.getString(R.string.alert_no_notice));
            message.setVisibility(View.VISIBLE);
        }
    }

    private PopupWindow password_window;
    private EditText password_password;
    private Button password_ok;
    private Button password_cancel;

    /**
     * Opens the password popup over the alert view. Flag 0 asks for a password with an empty
     * field; flag 1 reports a wrong password and prefills the stored one. The OK and Cancel
     * buttons are handled in onClick.
     */
    private void create_password_view(int flag) {
        LayoutInflater inflater = LayoutInflater.from(this.getApplicationContext());
        View v_password = inflater.inflate(R.layout.edit, null);
        password_window = new PopupWindow(v_password, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        password_window.setFocusable(true);
        password_window.showAtLocation(alertLayout, Gravity.CENTER, 0, 0);

        password_ok = (Button) v_password.findViewById(R.id.ok);
        password_ok.setText(R.string.ok);
        password_cancel = (Button) v_password.findViewById(R.id.cancel);
        password_cancel.setText(R.string.cancel);

        password_ok.setOnClickListener(this);
        password_cancel.setOnClickListener(this);
        TextView title = (TextView) v_password.findViewById(R.id.new_id_title);
        password_password = (EditText) v_password.findViewById(R.id.new_id);
        password_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        if (flag == 0) {
            title.setText(this.getString(R.string.error_pass_request));
            title.setTextColor(0xC0000000);
            password_password.setText(null);
            password_windows_flag = 0;
        } else if (flag == 1) {
            title.setText(this.getString(R.string.error_pass));
            title.setTextColor(Color.RED);
            password_password.setText(this.ups.pass);
            password_windows_flag = 0;
        }
        Editable et = password_password.getText();
        // Puts the cursor after any prefilled text.
        Selection.setSelection(et, et.length());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus can come and go many times; the timer and the lookup request are started only on
        // the first gain.
        if (hasFocus && java_timer == null) {  // 窗口获得焦点 并且首次进入
            create_TickerTimer();
            this.upsthr.request(16, "{lookup:UPS;}");	/* Lookup UPS */
        }
    }

    private void create_TickerTimer() {
        TimerTask timertask = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
                // 不能在这里直接更新UI
            }
        };
        java_timer = new Timer();
        // The first tick comes after 1 s, then one every 40 ms, each forwarded to the handler.
        java_timer.schedule(timertask, 1000, 40);
    }

    private void TickerTimer() {
        long time = System.currentTimeMillis();
        // After an offline, busy, lost or bye disconnect, a retry is allowed once the 18 s wait in
        // linked_0_timeout has passed.
        if ((linked == 0) && ((time - this.linked_0_timeout) > 0)) {
            linked = 1;
        }
        if (linked == 1) {
            // linked moves to 2 at once, so later ticks do not connect again while this attempt
            // runs.
            linked = 2;
            /* Connect to UPS */
            String user_id = this.ups.id;
            String pass = this.ups.pass;
            // With no stored password an empty code is sent; otherwise the SHA hex of the password
            // is sent.
            String pass_code = "";
            if (pass != null) {
                pass_code = gdf.sha_hex(pass);
            }
            this.upsthr.connect(user_id, pass_code);
            // The spinner is shown only while the list is empty, so stored alerts stay readable
            // during a reconnect.
            if (alertLastSn == 0) {
                this.connecting.setVisibility(View.VISIBLE);
                this.connecting.setAnimation(this.animation);
            }
            this.message.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stops the spinner, ends the session through back_exit and saves the
        // UPS entry.
        connecting.setAnimation(null);
        back_exit();
        this.ups.save(this, ups_n);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The worker is stopped before the timer, and both before the superclass call.
        this.upsthr.destroy();
        if (java_timer != null) {
            java_timer.cancel();
            java_timer = null;
        }
        super.onDestroy();
    }

    @Override
    public void get_ups_message(ups_thread.ups_message msg) {
        int tag;
        String data;

        switch (msg.message_id) {
            case linker.notify_connect: /* Connected */
                this.message.setVisibility(View.GONE);
                this.linked = 3;
                this.linked = 4;
                this.returnLayout.setVisibility(View.VISIBLE);
                connecting.setVisibility(View.GONE);
                connecting.setAnimation(null);
                if (this.config_readed == 0) {
                    this.upsthr.request(20, "{get_version;}");
                }
                // The same paging request as in display_alert, resumed from alertLastDate after
                // each reconnect.
                if (this.alertRest == 1) {
                    String cmd = null;
                    if (this.alertLastDate == null) {
                        cmd = "{get_alert;}";
                    } else {
                        cmd = String.format("{get_alert:%s;}", alertLastDate);
                    }
                    this.upsthr.request(23, cmd);
                }
                break;
            case linker.notify_disconn: /* Disconnected */
                // A disconnect asked for by back_exit only closes the activity.
                if (this.quit == 1) {
                    finish();
                    overridePendingTransition(R.anim.in_left, R.anim.out_right);
                    return;
                }
                this.linked = 9;
                long time = System.currentTimeMillis();
                String message_str = null;
                int stop_reason = msg.stop_reason;
                switch (stop_reason) {
                    case linker.disconn_reason_hangup:
                        break;
                    case linker.disconn_reason_number:
                        message_str = getString(R.string.error_number);
                        break;
                    case linker.disconn_reason_offline:
                        message_str = getString(R.string.error_offline);
                        // These reasons set linked to 0 with an 18 s wait, so TickerTimer
                        // reconnects; other reasons leave linked at 9.
                        this.linked_0_timeout = time + 18000;
                        this.linked = 0;
                        break;
                    case linker.disconn_reason_busy:
                        message_str = getString(R.string.error_busy);
                        this.linked_0_timeout = time + 18000;
                        this.linked = 0;
                        break;
                    case linker.disconn_reason_auth:
                        // Auth and pass failures show no text and instead ask the user for a
                        // password.
                        create_password_view(0);
                        break;
                    case linker.disconn_reason_pass:
                        create_password_view(1);
                        break;
                    case linker.disconn_reason_lost:
                        message_str = getString(R.string.error_lost);
                        this.linked_0_timeout = time + 18000;
                        this.linked = 0;
                        break;
                    case linker.disconn_reason_bye:
                        message_str = getString(R.string.error_bye);
                        this.linked_0_timeout = time + 18000;
                        this.linked = 0;
                        break;
                    default:
                        break;
                }
                this.connecting.setVisibility(View.GONE);
                this.connecting.setAnimation(null);
                // Error text is shown only while nothing useful is on screen: no config read and
                // no alerts listed.
                if ((this.config_readed == 0) && (this.alertLastSn == 0)) {
                    this.message.setText(message_str);
                    this.message.setVisibility(View.VISIBLE);
                }
                break;
            case linker.notify_data: /* Message */
                tag = msg.tag;
                data = msg.data;
                if (data == null) {
                    break;
                }
                switch (tag) {
                    case 20: /* get_version */
                        String version = gdf.get_field(data, "version");
                        if (version == null) {
                            break;
                        }
                        String release = gdf.get_field(version, "release");
                        String protocol = gdf.get_field(version, "protocol");
                        if (protocol == null) {
                            break;
                        }
                        // release is compared as a string, so it must use the same yyyyMMdd form
                        // as "20160125" for the order to hold. Without a release no notice is shown.
                        if ((release != null) && (release.compareTo("20160125") < 0)) {
                            this.message.setTextColor(Color.BLUE);
                            this.message.setText(R.string.alert_no_fun);
                            this.message.setVisibility(View.VISIBLE);
                        }
                        // The version reply starts the rest of the setup: pass class, clock set
                        // and then config.
                        this.upsthr.request(27, "{get_passclass;}");
                        this.ups.trademark = gdf.get_field(data, "trademark");
                        // A missing trademark or one shorter than four characters and a missing
                        // type fall back to fixed defaults.
                        if ((this.ups.trademark == null) || (this.ups.trademark.length() < 4)) {
                            this.ups.trademark = "0001H600";
                        }
                        this.ups.type = gdf.get_field(data, "type");
                        if (this.ups.type == null) {
                            this.ups.type = "UPS";
                        }
                        set_date();
                        this.upsthr.request(22, "{get_config;}");
                        break;
                    case 22: /* get_config */
                        String config = gdf.get_field(data, "config");
                        if (config == null) {
                            // A reply without a config field is asked for again right away.
                            this.upsthr.request(22, "{get_config;}");
                            break;
                        }
                        String name = gdf.get_field(config, "name");
                        if (name != null) {
                            this.ups.name = name;
                            // A name equal to the device type is dropped, so caption() gets no
                            // duplicate.
                            if (this.ups.type.equals(this.ups.name)) {
                                this.ups.name = null;
                            }
                        } else {
                            this.ups.name = null;
                        }
                        caption.setText(this.ups.caption());
                        this.config_readed = 1;
                        break;
                    case 23: /* get_alert */
                        String alert = gdf.get_field(data, "alert");
                        if (alert == null) {
                            this.alertRest = 0;
                        } else {
                            // A reply without a rest field counts as the last page.
                            String rest = gdf.get_field(data, "rest");
                            // rest is parsed as an integer; only the value 1 keeps display_alert
                            // asking for more pages.
                            this.alertRest = (rest == null) ? 0 : Integer.parseInt(rest);
                        }
                        display_alert(alert);
                        break;
                    case 27: /* GET PASS CLASS */
                        String passClass_s = gdf.get_field(data, "get_passclass");
                        if (passClass_s == null) {
                            // A missing class is treated as 1, and class 8 is also mapped to 1, so
                            // both get the user colour.
                            this.passClass = 1;
                        } else {
                            this.passClass = Integer.parseInt(passClass_s);
                        }
                        if (this.passClass == 8) {
                            this.passClass = 1;
                        }
                        changeColor(this.passClass);
                        break;
                }
                break;
        }
    }

    /**
     * When connected (3 or 4), it asks for a disconnect and finishes once the disconnect notice
     * arrives; otherwise it finishes at once, using the slide-out animation in both cases.
     */
    private void back_exit() {
        this.quit = 1;
        if ((this.linked == 3) || (this.linked == 4)) {
            this.upsthr.disconn();
        } else {
            finish();
            overridePendingTransition(R.anim.in_left, R.anim.out_right);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.ok:
                this.ups.pass = password_password.getText().toString();
                password_window.dismiss();
                password_window = null;
                // Setting linked to 1 makes the next tick reconnect with the password just typed.
                if (password_windows_flag == 0) {
                    this.linked = 1;
                }
                break;
            case R.id.cancel:
                password_window.dismiss();
                password_window = null;
                // Cancelling with nothing listed leaves the screen, since there is nothing to show
                // without a login.
                if ((password_windows_flag == 0) && (this.alertLastSn == 0)) {
                    back_exit();
                }
                break;
            case R.id.return_layout:
                back_exit();
                break;
        }
    }

    private void set_date() {
        long time = System.currentTimeMillis();
        // Sends the phone's time in whole seconds, e.g. 1700000000123 ms gives
        // set_time:1700000000.
        this.upsthr.request(29, String.format("{set_time:%d;}", time / 1000));
    }
}
