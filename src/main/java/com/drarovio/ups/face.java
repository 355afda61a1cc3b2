/*
 * Splash screen that opens the device list: after setup it waits for a touch release or a timer
 * tick, then starts ups_list with a slide transition and finishes itself. The TimerTask runs on a
 * background thread and only posts a message to the Handler built in onCreate, so the switch to
 * ups_list happens on the main thread. onResume starts the timer and onPause cancels it, so it
 * ticks only while the screen is showing. A static helper also opens ups_list with one alert
 * packed into a newline-joined string.
 */
package com.drarovio.ups;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarovio.message.openpush.openpush_register;

import java.util.Timer;
import java.util.TimerTask;

public class face extends Activity implements View.OnTouchListener
{
    /**
     * Only the web link view reacts; it opens the URL from the weburl string resource in whatever
     * app handles ACTION_VIEW.
     */
    View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v.getId() == R.id.inputweb)
            {
                Uri uri = Uri.parse(getString(R.string.weburl));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                startActivity(intent);
            }
        }
    };
    private TextView inputweb;
    private Timer java_timer;
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // remove title bar
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, so this step must stay ahead
        // of the layout call.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // set fullscreen
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.face);

        setup_openpush();

        inputweb = (TextView)findViewById(R.id.inputweb);
        inputweb.setOnClickListener(onClickListener);

        View v;

        v = findViewById(R.id.face);
        v.setOnTouchListener(this);

        ImageView iv = (ImageView)v.findViewById(R.id.logo);
        Resources res = getResources();
        // The logo drawable is looked up by the name stored in the face_logo string resource, not
        // by a fixed R.drawable id.
        int id = res.getIdentifier(getString(R.string.face_logo), "drawable", "com.drarovio.ups");

        iv.setImageResource(id);

        findViewById(R.id.logo).setAlpha(1);

        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                TickerTimer();
                super.handleMessage(msg);
            }
        };
    }

    private void setup_openpush()
    {
        // If push registration reports failure, the splash closes at once and ups_list is not
        // opened from here.
        if (!openpush_register.register(this))
            finish();
    }

    private void create_TickerTimer()
    {
        TimerTask Timer_Task = new TimerTask()
        {
            @Override
            public void run()
            {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };

        java_timer = new Timer();
        // The first tick comes after 10 s and then one every second; later ticks that arrive
        // before onPause cancels the timer are turned away by the isFinishing check.
        java_timer.schedule(Timer_Task, 10 * 1000, 1000);
    }

    private void TickerTimer()
    {
        // A second tap or tick before the splash is gone starts nothing more.
        if (isFinishing())
            return;
        Intent intent = new Intent(this, ups_list.class);
        startActivity(intent);

        overridePendingTransition(R.anim.in_right, R.anim.out_left);
        finish();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The timer is built here, after onCreate has set handler, and a new one is made on every
        // resume, so the 10 s wait starts again when the user returns to this screen.
        create_TickerTimer();
    }

    @Override
    public void onPause()
    {
        java_timer.cancel();
        java_timer = null;

        super.onPause();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motion)
    {
        // Any finger release or cancelled gesture on the face view skips the wait; returning true
        // consumes the whole gesture.
        if (motion.getAction() == MotionEvent.ACTION_UP || motion.getAction() == MotionEvent.ACTION_CANCEL)
            TickerTimer();

        return true;
    }

    public static void make_notification(Context context, String duid, String text, String times, String text_zh, String text_en)
    {
        Intent intent = new Intent(context, ups_list.class);
        // The fields go in a fixed order, duid, text, times, text_zh, text_en, one per line, and
        // whatever reads alert_event must split on newlines in that order, so a newline inside a
        // field shifts every field after it.
        String notify = duid + "\n" + text + "\n" + times + "\n" + text_zh + "\n" + text_en;

        intent.putExtra("alert_event", notify);
        // Starting an activity from a context that is not an Activity needs NEW_TASK, and this
        // method accepts any Context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
