/*
 * Renders up to two input channels as cards on an offscreen 1080x1626 bitmap and scales that
 * bitmap into the view with its aspect ratio kept. rtdata stores the channel configuration and
 * qadata stores the status values, and each clamps the channel count to two. Each onDraw calls
 * draw_all, which wipes the bitmap and draws either a centred message or one card per channel
 * through draw_dio_sigle. Cards appear only after both parsers have succeeded, as tracked by
 * config_readed and qad_readed.
 */
package com.drarovio.device.dio;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.icu.math.BigDecimal;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.drarovio.json;
import com.drarovio.ups.R;

public class Dio extends View{
    private Context context;
    private Canvas cxt;
    private float density;
    /**
     * Set to 1 by any rtdata or qadata call that carries data, and reset to 0 only by a "noReady"
     * qadata; while it is 0, draw_all shows the reading message instead of cards.
     */
    private int ready;
    /**
     * Channel count from the last rtdata or qadata, clamped to at most 2; a zero or negative count
     * leaves every loop over channels empty.
     */
    private int dioNum;
    /**
     * Per-channel type: 0 means no device, 1 selects the open/close wording and other positive
     * values select the normal/alarm wording; the type minus one indexes dio_t_name.
     */
    private int[] dioType = new int[2];
    private String[] dioName = new String[2];
    private int[] dioStatus = new int[2];
    private int step = 5;
    private Bitmap mBitmap = null;
    private int titleColor,valueColor;
    /**
     * draw_all draws cards only while both flags are 1; rtdata and qadata each set theirs after a
     * full parse.
     */
    private int config_readed, qad_readed;
    private int show_alert;
    private int sleep_time;
    private String teststr;

    public Dio(Context ctx){
        this(ctx, null);
    }
    public Dio(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, 0);
    }

    /**
     * The other two constructors chain to this one, which creates the bitmap, the canvas and the
     * context reference that draw_all and onDraw use.
     */
    public Dio(Context ctx, AttributeSet attrs, int defStyleAttr) {
        super(ctx, attrs, defStyleAttr);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        density = dm.density;
        mBitmap = Bitmap.createBitmap(1080, 1626, Bitmap.Config.ARGB_8888);
        cxt = new Canvas(mBitmap);
        context = ctx;
        teststr = "";
        dioNum = 0;
        int i;
        for (i = 0; i < 2; i++) {
            dioName[i] = "";
            dioType[i] = 0;
            dioStatus[i] = 0;
        }
        titleColor = 0xff666666;
        valueColor = 0xffffffff;
        config_readed = 0;
        qad_readed = 0;
        show_alert = 0;
        sleep_time = 300;
    }
    /**
     * Parses the configuration answer and returns 1, or returns 0 on "noReady" so the caller can
     * ask again; a missing or non-numeric num or type entry makes Integer.parseInt throw
     * NumberFormatException to the caller.
     */
    public int rtdata(String qa){
        String str;
        if(("noReady").equals(qa)) {
            config_readed = 0;
            return 0;
        }
        ready = 1;
        str = json.get_field(qa, "num");
        // Clamping keeps the later index loops inside the two-slot arrays, so a reported count of
        // 5 becomes 2.
        dioNum = Math.min(Integer.parseInt(str), dioName.length);
        str = json.get_field(qa, "type");
        dioType[0] = Integer.parseInt(json.get_sequence(str, 0));
        dioType[1] = Integer.parseInt(json.get_sequence(str, 1));
        str = json.get_field(qa, "name");
        int i;
        for (i = 0; i < dioNum; i++) {
            dioName[i] = json.get_sequence(str, i);
        }
        config_readed = 1;
        return 1;
    }

    /**
     * Parses a status answer and asks for a redraw; "noReady" clears qad_readed and ready, so a
     * configured view shows the reading message on the next frame.
     */
    public void qadata(String qa)
    {
        if((("noReady").equals(qa))) {
            qad_readed = 0;
            ready = 0;
            invalidate();
            return;
        }
        ready = 1;
        String str = json.get_field(qa, "num");
        dioNum = Math.min(Integer.parseInt(str), dioName.length);
        // With no channels, the status values and qad_readed stay as they were and no redraw is
        // requested.
        if (dioNum == 0) {
            return;
        }
        str = json.get_field(qa, "value");
        dioStatus[0] = Integer.parseInt(json.get_sequence(str, 0));
        dioStatus[1] = Integer.parseInt(json.get_sequence(str, 1));
        qad_readed = 1;
        invalidate();
    }

    /**
     * Draws card n into the band at (x, y) of size w by h: a white rounded rectangle inset 20 px
     * left and right and 10 px top and bottom, then, for a configured channel, its label and
     * status on one centred line.
     */
    private void draw_dio_sigle(int x, int y, int w, int h, int n)
    {
        TextPaint p;
        p = new TextPaint();
        p.setColor(0xffffffff);
        p.setShadowLayer(10, 3, 3, 0xff888888);
        cxt.drawRoundRect(x + 20, y + 10, x + w - 20, y + h - 10, 10, 10, p);
        p.setShadowLayer(0, 0, 0, 0xff888888);

        // Slots beyond the channel count, or with type 0, keep just the empty card.
        if (n >= dioNum) {
            return;
        }
        if (dioType[n] == 0) {
            return;
        }

        String label;
        p.setTypeface(Typeface.create("Times New Roman", Typeface.NORMAL));
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(2);
        Resources res = getResources();
        String[] dio_t_name = res.getStringArray(R.array.dio_t_name);
        String[] dio_t_title = res.getStringArray(R.array.dio_t_title);
        if (dioType[n] < 0 || dioType[n] > dio_t_name.length || n >= dio_t_title.length) {
            return;
        }
        // A named channel shows "name : " as its label plus its type name in smaller grey text at
        // the top right; an unnamed one builds the label from the slot title and the type name
        // instead.
        if (dioName[n] != null && dioName[n].length() >= 1) {
            label = String.format("%s : ", dioName[n]);

            p.setTextSize(48);
            p.setColor(0xffcccccc);
            String type_name = dio_t_name[dioType[n] - 1];
            Rect r = new Rect();
            p.getTextBounds(type_name, 0, type_name.length(), r);
            int wid = r.width();
            int hi = r.height();
            cxt.drawText(type_name, x + w - wid - 40, y + hi + 20, p);
        } else {
            label = String.format("%s%s : ", dio_t_title[n], dio_t_name[dioType[n] - 1]);
        }
        p.setTypeface(Typeface.create("Times New Roman", Typeface.BOLD));
        p.setTextSize(64);
        p.setColor(0xff008080);

        String normal = context.getString(R.string.dio_normal);
        Rect r = new Rect();
        p.getTextBounds(normal, 0, normal.length(), r);
        int wid = r.width();
        int hi = r.height();

        Rect r_l = new Rect();
        p.getTextBounds(label, 0, label.length(), r_l);
        int wid_l = r_l.width();
        int hi_l = r_l.height();
        // Example: with w 1080, a label 300 px wide and a normal-status text 200 px wide, xx =
        // (1080 - 200 - 300) / 2 = 290, so the status starts at 290 + 300 + 10 = 600; the baseline
        // is yy = (400 - hi_l) / 2 + 50.
        int xx = (w - wid - wid_l) / 2;
        int yy = (h - hi_l) / 2 + 50;
        cxt.drawText(label, x + xx, y + yy, p);

        int s;
        int ds;
        int type = dioType[n];
        s = dioStatus[n];
        p.setColor(0xff888888);
        // Status 0 reads close for type 1 and normal for other types, both in grey; a non-zero
        // status reads open in blue for type 1 and alarm in red otherwise.
        if (s == 0) {
            ds = type == 1 ? R.string.dio_close : R.string.dio_normal;
            label = context.getString(ds);
        } else {
            if (type == 1) {
                ds = R.string.dio_open;
                p.setColor(0xff0000ff);
            } else {
                ds = R.string.dio_alarm;
                p.setColor(0xffff0000);
            }
            label = context.getString(ds);
        }

        cxt.drawText(label, x + xx + wid_l + 10, y + yy, p);
    }

    private void draw_all()
    {
        if (cxt != null) {
            Paint paint = new Paint();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            cxt.drawPaint(paint);
        }

        String msg = null;
        cxt.save();
        int w, h, x, y;
        w = cxt.getWidth();
        h = cxt.getHeight();
        int n = 0;
        int i;
        // Counts configured channels; with none, the no-device message takes precedence over the
        // reading message, including before any configuration has arrived.
        for (i = 0; i < dioNum; i++) {
            if (dioType[i] > 0) {
                n++;
            }
        }
        if(n == 0){
            msg = context.getString(R.string.dio_nodevice);
        }
        else if (ready == 0) {
            msg = context.getString(R.string.readdata);
        }
        if (msg != null) {
            TextPaint p = new TextPaint();
            p.setTypeface(Typeface.create("Times New Roman", Typeface.BOLD));
            p.setStyle(Paint.Style.FILL);
            p.setTextSize(64);
            Rect r = new Rect();
            p.getTextBounds(msg, 0, msg.length(), r);
            int wid = r.width();
            int hi = r.height();
            p.setColor(0xff008080);
            p.setStrokeWidth(2);
            cxt.drawText(msg, (w - wid) / 2, h/2+hi/2, p);
        }
        else if(config_readed == 1 && qad_readed == 1 && dioNum > 0) {
            // Cards are 400 px tall, placed at y 275 and 950 (675 px apart), across the full 1080
            // px width.
            x = 0;
            y = 275;
            int sh = 400;
            int tp = 675;
            for (i = 0; i < dioNum; i++) {
                draw_dio_sigle(x, y, w, sh, i);
                y += tp;
            }
        }
        cxt.restore();
    }

    /**
     * Paints a light grey background, rebuilds the bitmap, then fits it into the view: each scale
     * ratio is rounded half up to two decimals, the smaller one is applied to both axes, and the
     * leftover space is split evenly. Example: a 540x1000 view gives pw 0.50 and ph 0.62, so the
     * bitmap is drawn 813 px tall at y 93.5, in the rect (0, 93, 540, 906).
     */
    @Override
    protected void onDraw(Canvas ctx)
    {
        super.onDraw(ctx);
        ctx.drawColor(0xfff7f7f7);
        draw_all();

        if(mBitmap != null) {
            Paint pf = new Paint();
            pf.setColor(Color.WHITE);
            int wid, hi, wi2, hi2;
            wi2 = mBitmap.getWidth();
            hi2 = mBitmap.getHeight();
            wid = ctx.getWidth();
            hi = ctx.getHeight();
            float pw, ph, x, y, rw, rh;
            x = 0;
            y = 0;
            rw = wid;
            rh = hi;
            BigDecimal beish1 = new BigDecimal(Double.toString(wid));
            BigDecimal beish2 = new BigDecimal(Double.toString(wi2));
            pw = beish1.divide(beish2, 2, BigDecimal.ROUND_HALF_UP).floatValue();

            beish1 = new BigDecimal(Double.toString(hi));
            beish2 = new BigDecimal(Double.toString(hi2));
            ph = beish1.divide(beish2, 2, BigDecimal.ROUND_HALF_UP).floatValue();
            //确定图片显示的方向
            if (pw < ph) {
                float tmpf = hi2 * pw;
                beish1 = new BigDecimal(Double.toString(hi - tmpf));
                beish2 = new BigDecimal(Double.toString(2));
                y = beish1.divide(beish2, 2, BigDecimal.ROUND_HALF_UP).floatValue();
                rh = tmpf;
            } else {
                float tmpf = wi2 * ph;
                beish1 = new BigDecimal(Double.toString(wid - tmpf));
                beish2 = new BigDecimal(Double.toString(2));
                x = beish1.divide(beish2, 2, BigDecimal.ROUND_HALF_UP).floatValue();
                rw = tmpf;
            }
            Rect rect = new Rect((int) x, (int) y, (int) (x + rw), (int) (y + rh));//绘制原图
            ctx.drawBitmap(mBitmap, null, rect, pf);
        }
    }


}
