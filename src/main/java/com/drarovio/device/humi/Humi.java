/*
 * Shows temperature and humidity for up to four sensors as cards on an offscreen 1080x1626 bitmap,
 * which is scaled into the view with its aspect ratio kept. rtdata stores the sensor count, alarm
 * thresholds and names, and qadata stores the readings, which it parses from a JSON array with
 * org.json; each clamps the count to four. Each onDraw calls draw_all, which wipes the bitmap and
 * shows a reading message until both parsers have succeeded and the count is positive, then draws
 * four card slots through draw_info and draw_temper_sigle.
 */
package com.drarovio.device.humi;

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
import android.graphics.drawable.BitmapDrawable;
import android.icu.math.BigDecimal;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.drarovio.json;
import com.drarovio.ups.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Humi extends View{
    private Context context;
    private Canvas cxt;
    private float density;
    private int rs232Error;
    private int humiNum;
    /**
     * Whole-number temperature limits from rtdata; a reading above humiHigh or below humiLow gets
     * a red warning.
     */
    private int humiLow, humiHigh;
    private String[] humiName = new String[4];
    /**
     * temper and shidu hold each sensor's readings as text formatted to one decimal place, "0"
     * until qadata fills them; a humidity of 0 is drawn as a lost sensor.
     */
    private String[] temper = new String[4];
    private String[] shidu = new String[4];
    private int step = 5;
    private Bitmap mBitmap = null;
    private int titleColor,valueColor;
    private int rat_readed, qad_readed;
    private int show_alert;
    private int sleep_time;
    private String teststr;

    public Humi(Context ctx){
        this(ctx, null);
    }
    public Humi(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, 0);
    }

    /**
     * The other two constructors chain to this one, which creates the bitmap, the canvas and the
     * context reference.
     */
    public Humi(Context ctx, AttributeSet attrs, int defStyleAttr) {
        super(ctx, attrs, defStyleAttr);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        density = dm.density;
        mBitmap = Bitmap.createBitmap(1080, 1626, Bitmap.Config.ARGB_8888);
        cxt = new Canvas(mBitmap);
        context = ctx;
        teststr = "";
        rs232Error = 0;
        humiNum = 0;
        humiHigh = 0;
        humiLow = 0;
        int i;
        for (i = 0; i < 4; i++) {
            humiName[i] = "";
            temper[i] = "0";
            shidu[i] = "0";
        }
        titleColor = 0xff666666;
        valueColor = 0xffffffff;
        rat_readed = 0;
        qad_readed = 0;
        show_alert = 0;
        sleep_time = 300;
    }
    /**
     * Parses the configuration answer and returns 1; it returns 0 without setting rat_readed for
     * "noReady" or a count of zero, so the caller can ask again. Empty names fall back to the
     * humi_t_name resource entry at the same index.
     */
    public int rtdata(String qa){
        String str;
        if(("noReady").equals(qa)) return 0;
        str = json.get_field(qa, "num");
        String high = json.get_field(qa, "high");
        String low = json.get_field(qa, "low");
        String names = json.get_field(qa, "name");
        humiNum = Math.min(Integer.parseInt(str), humiName.length);
        if (humiNum == 0) return 0;
        humiHigh = Integer.parseInt(high);
        humiLow = Integer.parseInt(low);
        Resources humiresource = getResources();
        String[] humiarray = humiresource.getStringArray(R.array.humi_t_name);

        int i;
        for (i = 0; i < humiNum; i++) {
            humiName[i] = json.get_sequence(names, i);
            if(humiName[i] == null || humiName[i].length() < 1)
                humiName[i] = humiarray[i];
        }
        rat_readed = 1;
        return 1;
    }
    //温湿度实时数 data
    public void qadata(String qa)
    {
        // The raw answer is kept in teststr; "noReady" returns with every other field untouched,
        // and "rs232Error" sets rs232Error and returns, so the previous readings stay in place.
        teststr = qa;
        if(("noReady").equals(qa)) return ;
        if(("rs232Error").equals(qa))
        {
            rs232Error = 1;
            return ;
        }
        else rs232Error = 0;
        String num;
        num = json.get_field(qa, "num");
        humiNum = Math.min(Integer.parseInt(num), humiName.length);
        if (humiNum == 0) return;
        try {
            JSONObject jsonobj = new JSONObject(qa);
            JSONArray array = jsonobj.getJSONArray("data");
            int i;
            // The data array alternates temperature and humidity per sensor, so sensor i reads
            // indexes 2i and 2i+1; for example, [23.46, 55, 24.0, 60.2] gives temper[1] "24.0" and
            // shidu[1] "60.2".
            for(i = 0; i < humiNum; i++){
                temper[i] = String.format("%.1f", array.getDouble(i*2));
                shidu[i] = String.format("%.1f", array.getDouble(i*2+1));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        qad_readed = 1;
        invalidate();
    }

    /**
     * Draws card n into a band of height h at y: a white rounded rectangle, then, for an existing
     * sensor, its name, a temperature block on the left and a humidity block starting at centerx +
     * 50.
     */
    private void draw_temper_sigle(Canvas ctx, int x, int y, int w, int h, int n)
    {
        TextPaint p;
        p = new TextPaint();
        p.setColor(0xffffffff);
        p.setShadowLayer(10, 3, 3, 0xff888888);
        ctx.drawRoundRect(x + 20, y + 10, x + w - 20, y + h - 10, 10, 10, p);
        p.setShadowLayer(0, 0, 0, 0xff888888);

        int centerx = w/2;
        // Slots beyond the sensor count keep just the empty card.
        if (n >= humiNum)
            return;
        Bitmap bm;
        String msg;

        int bm_x, bm_y, bm_left, bm_top, bm_right, bm_down;
        String str_num;
        float shidu_value;
        // A humidity of exactly 0 is taken as a lost sensor: both value texts are skipped and the
        // loss text is shown in red under the temperature block.
        shidu_value = Float.parseFloat(shidu[n]);

        p.setTypeface(Typeface.create("Times New Roman", Typeface.BOLD));
        p.setStrokeWidth(2);
        p.setTextSize(64);
        p.setColor(titleColor);
        msg = humiName[n];
        Rect r1 = new Rect();
        p.getTextBounds(msg, 0, msg.length(), r1);
        int wid = r1.width();
        int hi = r1.height();
        ctx.drawText(msg, x + (w - wid) / 2, y + hi + 15, p);

        bm = ((BitmapDrawable) context.getDrawable(R.drawable.temper)).getBitmap();
        // Icons are scaled by 3 / density, so a 60 px bitmap becomes 90 px on a density 2.0 screen
        // and stays 60 px on density 3.0.
        bm_x = (int)(bm.getWidth() * 3/density);
        bm_y = (int)(bm.getHeight() * 3/density);
        bm_left = x + 50;
        bm_top = y + 120;
        bm_right = bm_left + bm_x;
        bm_down = bm_top + bm_y;
        Rect rect = new Rect(bm_left, bm_top, bm_right, bm_down);//原图
        ctx.drawBitmap(bm, null, rect, new Paint());//绘制原图

        msg = context.getString(R.string.temp_unit);
        str_num = String.format("%s%s", temper[n], msg);
        p.setTextSize(36);
        p.setColor(titleColor);
        msg = context.getString(R.string.humi_t_temper) + ":";
        // Captions sit a third of the way down the icon, values two thirds down, and warnings on
        // the icon's bottom edge.
        ctx.drawText(msg, bm_right + 10, bm_top + bm_y/3, p);

        p.setTextSize(48);
        p.setColor(0xff008080);
        if (shidu_value != 0) {
            ctx.drawText(str_num, bm_right + 50, bm_top + bm_y * 2 / 3, p);
        }
        String high_text = context.getString(R.string.humi_t_high);
        String low_text = context.getString(R.string.humi_t_low);
        String loss_text = context.getString(R.string.humi_t_loss);
        p.setTextSize(36);
        p.setColor(0xffFF0000);
        if (shidu_value == 0) {
            ctx.drawText(loss_text, bm_right + 10, bm_down, p);
        } else {
            float temper_value = Float.parseFloat(temper[n]);
            // Scaling both sides by 10 keeps the comparison equal to temperature against
            // threshold; with humiHigh 30, a reading of 31.2 gives 312 > 300 and shows the high
            // text.
            if (temper_value * 10 > humiHigh * 10) {
                ctx.drawText(high_text, bm_right + 10, bm_down, p);
            } else if (temper_value * 10 < humiLow * 10) {
                ctx.drawText(low_text, bm_right + 10, bm_down, p);
            }
        }

        bm = ((BitmapDrawable) context.getDrawable(R.drawable.humi)).getBitmap();
        bm_x = (int)(bm.getWidth() * 3/density);
        bm_y = (int)(bm.getHeight() * 3/density);
        bm_left = centerx + 50;
        bm_top = y + 120;
        bm_right = bm_left + bm_x;
        bm_down = bm_top + bm_y;
        rect = new Rect(bm_left, bm_top, bm_right, bm_down);//原图
        ctx.drawBitmap(bm, null, rect, new Paint());//绘制原图

        str_num = String.format("%s%%RH", shidu[n]);
        p.setTextSize(36);
        p.setColor(titleColor);
        msg = context.getString(R.string.humi_t_humi) + ":";
        ctx.drawText(msg, bm_right + 10, bm_top + bm_y / 3, p);

        p.setTextSize(48);
        p.setColor(0xff008080);
        if (shidu_value != 0) {
            ctx.drawText(str_num, bm_right + 50, bm_top + bm_y * 2 / 3, p);
        }
    }

    /**
     * Always draws four card slots 360 px tall at y 93, 453, 813 and 1173, so unused slots show
     * empty cards; the last slot ends at 1533, inside the 1626 px bitmap.
     */
    private void draw_info()
    {
        int y, w, h;

        w = cxt.getWidth();
        h = cxt.getHeight();
        int i;
        int sh = 360;
        int tp = 360;
        y = 93;
        for (i = 0; i < 4; i++)
        {
            draw_temper_sigle(cxt, 0, y, w, sh, i);
            y += tp;
        }
    }

    private void draw_all()
    {
        if (cxt != null) {
            Paint paint = new Paint();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            cxt.drawPaint(paint);
        }
        cxt.save();
        int w, h;
        // w and h are half the bitmap size, so the reading message is centred horizontally on x
        // 540 with its baseline hi/2 below y 813.
        w = cxt.getWidth() / 2;
        h = cxt.getHeight() / 2;
        if (rat_readed != 1 || qad_readed != 1 || humiNum <= 0){
            TextPaint p = new TextPaint();
            p.setTypeface(Typeface.create("Times New Roman", Typeface.BOLD));
            p.setStyle(Paint.Style.FILL);
            p.setTextSize(64);
            String msg = context.getString(R.string.readdata);
            Rect r1 = new Rect();
            p.getTextBounds(msg, 0, msg.length(), r1);
            int wid = r1.width();
            int hi = r1.height();
            p.setColor(0xff008080);
            p.setStrokeWidth(2);
            cxt.drawText(msg, w - wid/2, h+hi/2, p);
        }
        else draw_info();
        cxt.restore();
    }
    /**
     * Fits the bitmap into the view: both scale ratios are rounded half up to two decimals and the
     * smaller one is used for both axes. Example: a 1080x1200 view gives pw 1.00 and ph 0.74, so
     * the bitmap is drawn about 799 px wide at x 140.4.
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
