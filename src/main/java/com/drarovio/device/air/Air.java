/*
 * Renders an air-conditioner panel (temperature, humidity, setpoints, buttons, power switch and
 * fault or link-loss markers) onto a fixed 1080x1626 off-screen bitmap, then scales that bitmap
 * into the view. Callers push state through qadata (comma-separated readings), rtdata (function
 * bit mask) and the swenable/adjust* setters; most of these call invalidate(), which leads to
 * onDraw. onDraw rebuilds the whole bitmap via draw_all, which draws the background and values,
 * then draw_menu and draw_status, before the bitmap is letterboxed into the view. The scale factor
 * and offsets used for that fit are kept in public fields.
 */
package com.drarovio.device.air;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.icu.math.BigDecimal;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.drarovio.ups.R;

public class Air extends View {
    /* values shown while adjusting */
    private String air_adjust_tmp;
    private String air_adjust_humi;

    /* private data */
    private String wendu;
    private String wendu_config;
    private String shidu;
    private String shidu_config;
    /**
     * Three characters, each '0' or '1': index 0 running or off, index 1 fault, index 2 link lost;
     * draw_status and draw_menu read all three, so it must stay at least three long.
     */
    private String status;
    /**
     * Fault number from field 6 of qadata; -1 means no fault to show.
     */
    private int fault_sn;

    /**
     * The pressed flags hold 0 or 1; a value of 1 forces the matching plus and minus buttons to be
     * drawn whatever the func bits say.
     */
    private int tmppressed;
    private int humipressed;
    private int powerpressed;
    /**
     * While 1 and a formatted value exists, the setpoint slot shows the value being adjusted in
     * blue instead of the configured one.
     */
    private int tmpAdjusting;
    private int humiAdjusting;
    /**
     * Flips between 0 and 1 on each draw_fault call.
     */
    private int error;
    /**
     * Bit mask from rtdata: 0x4 temperature buttons, 0x2 humidity buttons, 0x1 power switch; a set
     * bit hides those buttons or makes the switch usable.
     */
    private int func;

    /**
     * Fit factor and top-left offset last used by onDraw to place the bitmap in the view, updated
     * on each draw.
     */
    public float scale;
    public float scale_startx;
    public float scale_starty;

    private Context context;
    private float density;
    /**
     * Canvas over mBitmap; every draw_* method paints here, not on the view's canvas.
     */
    private Canvas cxt;
    private Bitmap mBitmap = null;


    public Air(Context context) {
        this(context, null);
    }

    public Air(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The bitmap, canvas, context and default values are set in this constructor, which the others
     * chain to, and every draw method reads them.
     */
    public Air(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        //屏幕的密度
        density = getResources().getDisplayMetrics().density;
        // The layout coordinates used by all draw methods assume this fixed 1080x1626 surface.
        mBitmap = Bitmap.createBitmap(1080, 1626, Bitmap.Config.ARGB_8888);
        cxt = new Canvas(mBitmap);
        this.context = context;
        wendu = "00.0";
        wendu_config = "00.0";
        shidu = "00.0";
        shidu_config = "00.0";
        status = "000";
        // -1 suppresses the fault marker until qadata supplies a number.
        fault_sn = -1;
        tmppressed = 0;
        humipressed = 0;
        powerpressed = 0;
        error = 0;
        func = 0;
    }

    public void rtdata(int func) {
        this.func = func;
    }

    public void qadata(String data) {
        // Expects at least five fields: temperature setpoint, humidity setpoint, temperature,
        // humidity, status; field 5 is not read and field 6 is the fault number. split drops
        // trailing empty fields, so "a,b,c,d,e,f," yields six entries and leaves fault_sn
        // unchanged.
        String array[] = data.split(",");
        wendu_config = array[0];
        shidu_config = array[1];
        wendu = array[2];
        shidu = array[3];
        // A shorter status keeps the previous one, so the three-character rule holds.
        if (array[4].length()>=3) {
            status = array[4];
        }

        if (array.length >= 7) {
            // Field 6 must be non-empty; a leading '-' clears the fault, otherwise it must parse
            // as an int or parseInt throws.
            if (array[6].charAt(0) == '-') {
                fault_sn = -1;
            } else {
                fault_sn = Integer.parseInt(array[6]);
            }
        }
        invalidate();
    }

    public void swenable(int enable) {
        //1, forbidden switch
        //0, can use wendu+ and wendu- and shidu
        powerpressed = enable;
        tmppressed = enable;
        humipressed = enable;
        invalidate();
    }

    public void adjustTmpEnable(int enable) {
        drawxy(10 + enable, 550);
        // Passing 0 also ends adjusting, so the setpoint slot falls back to wendu_config on the
        // next draw.
        tmppressed = enable;
        tmpAdjusting = enable;
        invalidate();
    }

    public void adjustHumiEnable(int enable) {
        drawxy(10 + enable, 555);
        humipressed = enable;
        humiAdjusting = enable;
        invalidate();
    }

    public void adjustTmp(float value) {
        tmpAdjusting = 1;
        // Rounds to one decimal, e.g. 23.46 becomes "23.5".
        air_adjust_tmp = String.format("%.1f", value);
        invalidate();
    }

    public void adjustHumi(float value) {
        humiAdjusting = 1;
        air_adjust_humi = String.format("%.1f", value);
        invalidate();
    }

    private void draw_value(Canvas canvas, int center_x, int center_y, int textsize, int color, String str) {
        TextPaint textPaint = new TextPaint();
        textPaint.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
        textPaint.setTextSize(textsize);
        textPaint.setAntiAlias(true);//设置抗据齿
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setStrokeWidth(1);
        textPaint.setColor(color);
        int c_width;
        int c_height;
        Rect rect = new Rect();
        textPaint.getTextBounds(str, 0, str.length(), rect);//确定文本宽度
        c_width = rect.width();//文字宽度
        c_height = rect.height();//文字高度
        // Integer halves centre the text on the given point using its measured bounds: a 101-wide,
        // 40-high string at (540, 465) starts at x 490 and baseline 485.
        float startX = center_x - c_width / 2;
        float startY = center_y + c_height / 2;
        canvas.drawText(str, startX, startY, textPaint);
    }

    private void draw_disconnect() {
        int width = cxt.getWidth();
        TextPaint textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL);
        // Oval centred on the right edge at y 720, radius 300; from 90 degrees sweeping 180
        // clockwise traces its left half, the only part inside the bitmap.
        RectF oval = new RectF(width - 300, 420, width + 300, 1020);
        textPaint.setStrokeWidth(6);
        textPaint.setColor(0xffffff00);
        cxt.drawArc(oval, 90, 180, false, textPaint);
        textPaint.setTextSize(48);
        textPaint.setAntiAlias(true);
        String msg = "管理系统与空调通讯故障";
        Rect rect = new Rect();
        // The full message is measured only to get a line height for spacing the three lines
        // stacked around y 720.
        textPaint.getTextBounds(msg, 0, msg.length(), rect);
        int c_height = rect.height();
        textPaint.setColor(0xff008888);
        String str = "管理系统";
        cxt.drawText(str, width - 300 + 20, 720 - c_height / 2 - 10, textPaint);
        str = "与空调";
        cxt.drawText(str, width - 300 + 40, 720 + c_height / 2, textPaint);
        str = "通讯故障";
        cxt.drawText(str, width - 300 + 20, 720 + 3 * c_height / 2 + 10, textPaint);
    }
   private void draw_fault(int err_sn) {
        TextPaint textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL);
        // Oval centred on the left edge at y 720; the negative sweep runs from the bottom through
        // the right side to the top, the half inside the bitmap.
        RectF oval = new RectF(-300, 420, 300, 1020);
        textPaint.setStrokeWidth(6);
        textPaint.setColor(0xffff0000);
        // arc blinks: drawn on every other redraw
        if (error == 1) {
            cxt.drawArc(oval, 90, -180, false, textPaint);
        }
        textPaint.setTextSize(48);
        textPaint.setAntiAlias(true);
        String msg = "空调故障";
        Rect rect = new Rect();
        textPaint.getTextBounds(msg, 0, msg.length(), rect);
        int c_height = rect.height();
        textPaint.setColor(0xffffff00);
        String str = "空调故障";
        cxt.drawText(str, 20, 720 - 5, textPaint);
        // Callers pass the low eight bits of the fault number, so 300 is shown as 44.
        str = String.format("编号:%d", err_sn);
        cxt.drawText(str, 20, 720 + c_height + 5, textPaint);

        error = error ^ 1;
    }

    private void draw_status() {
        String runstatus;

        if (status.charAt(0) == '1') {
            runstatus = "设备正在运行";
        } else {
            runstatus = "设备已关机";
        }
        draw_value(cxt, 540, 1575, 48, 0xff2e2e2e, runstatus);
        if (status.charAt(1) == '1') {
            // A fault flag without a fault number draws nothing.
            if (fault_sn != -1) {
                draw_fault(fault_sn & 0xff);
            }
        }
        if (status.charAt(2) == '1') {
            draw_disconnect();
        }
    }

    private void draw_menu() {
        Drawable bitmapDrawable;
        bitmapDrawable = context.getDrawable(R.drawable.air_del);
        Bitmap del_bitmap = ((BitmapDrawable) bitmapDrawable).getBitmap();
        // Divides out the display density and multiplies by three, so a button keeps the same
        // pixel size on the fixed canvas on any device: 80 px at density 2 becomes 120.
        int button_w = (int) (del_bitmap.getWidth() * 3 / density);
        int button_h = (int) (del_bitmap.getHeight() * 3 / density);//高

        bitmapDrawable = context.getDrawable(R.drawable.air_add);
        Bitmap add_bitmap = ((BitmapDrawable) bitmapDrawable).getBitmap();
        int button_w_small = (int) (add_bitmap.getWidth() * 3 / density);//宽
        int button_h_small = (int) (add_bitmap.getHeight() * 3 / density);//高
        int x;
        int y;
        Rect mDestRect;
        Paint paint;

        int rtfun = func;
        // With the link lost the mask is treated as zero, so all four buttons appear and the power
        // switch is drawn grey.
        if (status.charAt(2) == '1') {
            rtfun = 0;
        }
        //激活温度add,sub
        if (((rtfun & 0x4) == 0) || (tmppressed == 1) || powerpressed == 1) {
            //温度左边按钮
            x = 120 - button_w_small / 2;
            y = 115 - button_h_small / 2;
            mDestRect = new Rect(x, y, x + button_w_small, y + button_h_small);
            paint = new Paint();
            cxt.drawBitmap(add_bitmap, null, mDestRect, paint);
            //温度右边按钮
            x = 600 - button_w / 2;
            y = 115 - button_h / 2;
            mDestRect = new Rect(x, y, x + button_w, y + button_h);
            paint = new Paint();
            cxt.drawBitmap(del_bitmap, null, mDestRect, paint);
        }
        //湿度按钮显示
        if (((rtfun & 0x2) == 0) || (humipressed == 1) || powerpressed == 1) {
            //湿度左边按钮
            x = 480 - button_w / 2;
            y = 1500 - button_h / 2 - 165;
            mDestRect = new Rect(x, y, x + button_w, y + button_h);
            paint = new Paint();
            cxt.drawBitmap(del_bitmap, null, mDestRect, paint);
            //湿度右边按钮
            x = 980 - button_w_small / 2;
            y = 1500 - button_h_small / 2 - 165;
            mDestRect = new Rect(x, y, x + button_w_small, y + button_h_small);
            paint = new Paint();
            cxt.drawBitmap(add_bitmap, null, mDestRect, paint);
        }

        Bitmap tmp_bitmap;

        // The coloured switch is used only when bit 0x1 is set and power is not locked by
        // swenable; otherwise the grey image for the same on or off state is drawn.
        if ((rtfun & 0x1) == 1 && powerpressed == 0) {
            if (status.charAt(0) == '1') {
                bitmapDrawable = context.getDrawable(R.drawable.sw_on);
                tmp_bitmap = ((BitmapDrawable) bitmapDrawable).getBitmap();//初始化要画的bitmap，从图片中
            } else {
                bitmapDrawable = context.getDrawable(R.drawable.sw_off);
                tmp_bitmap = ((BitmapDrawable) bitmapDrawable).getBitmap();//初始化要画的bitmap，从图片中
            }
        } else {
            if (status.charAt(0) == '1') {
                bitmapDrawable = context.getDrawable(R.drawable.sw_on_gray);
                tmp_bitmap = ((BitmapDrawable) bitmapDrawable).getBitmap();//初始化要画的bitmap，从图片中
            } else {
                bitmapDrawable = context.getDrawable(R.drawable.sw_off_gray);
                tmp_bitmap = ((BitmapDrawable) bitmapDrawable).getBitmap();//初始化要画的bitmap，从图片中
            }
        }
        // The switch image sets its own size before being centred at (540, 1500).
        button_w = (int) (tmp_bitmap.getWidth() * 3 / density);
        button_h = (int) (tmp_bitmap.getHeight() * 3 / density);
        //电源 居中
        x = 540 - button_w / 2;
        y = 1500 - button_h / 2;
        mDestRect = new Rect(x, y, x + button_w, y + button_h);
        paint = new Paint();
        cxt.drawBitmap(tmp_bitmap, null, mDestRect, paint);
    }

    private void draw_all(Canvas mcxt) {
        if (cxt != null) {
            Paint p = new Paint();
            // CLEAR wipes the bitmap, so marks from the last frame, such as the blinking fault
            // arc, do not linger.
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            cxt.drawPaint(p);
        }
        cxt.save();
        Bitmap bitmap;
        Drawable bitmapDrawable;
        bitmapDrawable = context.getDrawable(R.drawable.air_bkground);
        bitmap = ((BitmapDrawable) bitmapDrawable).getBitmap();
        int width = (int) (bitmap.getWidth() * 3 / density);
        int height = (int) (bitmap.getHeight() * 3 / density);
        Rect mDestRect = new Rect(0, 0, width, height);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);//消除锯齿
        //draw background
        cxt.drawBitmap(bitmap, null, mDestRect, paint);

        //draw wendu
        if (tmpAdjusting == 1 && air_adjust_tmp != null) {
            draw_value(cxt, 365, 120, 64, 0xff5da8ed, air_adjust_tmp);
        } else {
            draw_value(cxt, 365, 120, 64, 0xfff86b60, wendu_config);
        }
        draw_value(cxt, 540, 465, 208, 0xff5da8ed, wendu);
        //draw shidu
        draw_value(cxt, 540, 980, 208, 0xff5cad5c, shidu);
        //draw shidu set
        if (humiAdjusting == 1 && air_adjust_humi != null) {
            draw_value(cxt, 735, 1320, 64, 0xff5cad5c, air_adjust_humi);
        } else {
            draw_value(cxt, 735, 1320, 64, 0xff555555, shidu_config);
        }


        // Buttons and status marks are drawn after the values, so they sit on top of them.
        draw_menu();
        draw_status();


        cxt.restore();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        draw_all(canvas);

        if (mBitmap != null) {
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);

            int mBitmapW, mBitmapH, mViewW, mViewH;// 画布的宽高
            mBitmapW = mBitmap.getWidth();
            mBitmapH = mBitmap.getHeight();
            //获取画布的宽度
            mViewW = canvas.getWidth();
            //获取画布的高度
            mViewH = canvas.getHeight();

            // Sizes pass through decimal strings so BigDecimal divides them rounded half-up to two
            // places: a 540-wide view over 1080 gives ratex 0.50.
            String mViewW_s = Double.toString(mViewW);
            BigDecimal mViewW_b = new BigDecimal(mViewW_s);
            String mBitmapW_s = Double.toString(mBitmapW);
            BigDecimal mBitmapW_b = new BigDecimal(mBitmapW_s);
            //比例大小
            float ratex = mViewW_b.divide(mBitmapW_b, 2, BigDecimal.ROUND_HALF_UP).floatValue();

            String mViewH_s = Double.toString(mViewH);
            BigDecimal mViewH_b = new BigDecimal(mViewH_s);
            String mBitmapH_s = Double.toString(mBitmapH);
            BigDecimal mBitmapH_b = new BigDecimal(mBitmapH_s);
            float ratey = mViewH_b.divide(mBitmapH_b, 2, BigDecimal.ROUND_HALF_UP).floatValue();

            float startx = 0;
            float starty = 0;
            float w = mViewW;
            float h = mViewH;
            //考虑适配  获取适合屏幕宽高比进行缩小或放大的较小值
            if (ratex < ratey) {
                ratey = ratex;
                h = ratex * mBitmapH;
                String mViewH_ss = Double.toString(mViewH - h);
                mViewH_b = new BigDecimal(mViewH_ss);
                String _s = Double.toString(2);
                BigDecimal _b = new BigDecimal(_s);

                starty = mViewH_b.divide(_b, 2, BigDecimal.ROUND_HALF_UP).floatValue();
            } else {
                // Height-limited case: for a 1080x1080 view, ratey 0.66 gives w = 712.8 and startx
                // 183.6, giving bars at the sides.
                w = ratey * mBitmapW;
                String mViewW_ss = Double.toString(mViewW - w);
                mViewW_b = new BigDecimal(mViewW_ss);
                String _s = Double.toString(2);
                BigDecimal _b = new BigDecimal(_s);
                startx = mViewW_b.divide(_b, 2, BigDecimal.ROUND_HALF_UP).floatValue();
            }

            scale = ratey;
            scale_startx = startx;
            scale_starty = starty;
            // The offsets and sizes are cut to int, so the drawn rectangle can be up to one pixel
            // short of the float values.
            Rect mDestRect = new Rect((int) startx, (int) starty, (int) (startx + w), (int) (starty + h));

            canvas.drawBitmap(mBitmap, null, mDestRect, paint);//将bitmap画

        }

    }

    private void draw_test(int x, int y) {
        String str = String.format("X = %d, y=%d", x, y);
        draw_value(cxt, 250, 700, 48, 0xff0000ff, str);
    }

    public void drawxy(int x, int y) {
    }
}
