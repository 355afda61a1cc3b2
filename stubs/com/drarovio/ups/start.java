// The start: the host's part that a phone plays for this app, and no more. It starts the
// stand-in devices' lookup responder, builds the splash (face) with Robolectric, touches it so
// that it hands on to the device list, prints the texts on screen and saves a screenshot of the
// list to target/start.png. Run: mvn -q test -Dtest=start -Dsurefire.failIfNoSpecifiedTests=false
package com.drarovio.ups;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarovio.lookup_responder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class start {

    @Test
    public void run() throws Exception {
        lookup_responder.start();
        face splash = Robolectric.buildActivity(face.class).setup().get();
        print(splash);
        splash.findViewById(R.id.face).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Intent next = shadowOf(splash).getNextStartedActivity();
        ups_list list = Robolectric.buildActivity(ups_list.class, next).setup().windowFocusChanged(true).get();
        // the lookup's answers arrive on the main looper
        ViewGroup rows = list.findViewById(R.id.ups_list_layout);
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && rows.getChildCount() == 0; ) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        print(list);
        View root = list.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
