/*
 * Renders a device's measurement display into a fixed 1080x1450 offscreen bitmap, drawn rotated a
 * quarter turn, and then scales that bitmap onto the view with its aspect ratio kept. rtdata must
 * succeed first: it sets rt_enable, the layout mode io and the input and output counts, and until
 * then each frame is cleared and left empty. qadata replaces 32 measurement strings and two switch
 * bitmasks, and show_data_rate flips between the measurement page and the switch-state page. A
 * background thread asks for a redraw every sleep_time milliseconds. onDraw calls draw_all, which
 * rebuilds the whole frame from the fields each time, and the thread is interrupted when the view
 * is detached.
 */
package com.drarovio.device.cab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

/**
 * @brief  参数显示控件
 */
public class Cab2 extends View {
    /**
     * Offscreen 1080x1450 frame that every draw call renders into; onDraw then scales it onto the
     * view. The other constructors chain to the three-argument one, which creates it and cxt.
     */
    private Bitmap mBitmap = null;
    /**
     * Canvas bound to mBitmap. draw_all rotates it and passes it to every draw helper, so their
     * coordinates are in the rotated, landscape frame.
     */
    private Canvas cxt ;

    /**
     * Measurement values keep the raw text from qadata and are drawn as they are, so no number
     * formatting or unit conversion happens here. Each starts as "0".
     */
    private String  PFa;              //功率因数
    private String  PFb;
    private String  PFc;
    private String  Ia;               //电流
    private String  Ib;
    private String  Ic;
    private String  Ua;               //电压
    private String  Ub;
    private String  Uc;
    private String  Pa;               //有功功率
    private String  Pb;
    private String  Pc;
    private String  Qa;               //无功功率
    private String  Qb;
    private String  Qc;
    private String  Sa;               //视在功率
    private String  Sb;
    private String  Sc;
    private String  Hz;               //频率
    private String  Uab;              //线电压
    private String  Ubc;
    private String  Uca;
    private String  PFav;             //平均功率因素

    private String  Psum;
    private String  Qsum;
    private String  Ssum;

    private String  ZeroA;            //零序电流
    private String  ZeroV;            //零序电压
    private String  NoA;              //不平衡电流
    private String  NoV;              //不平衡电压

    private String KWh;               //有功电量
    private String KVARh;             //无功电量

    /**
     * Number of input rows draw_rate draws, taken from rtdata's third field.
     */
    private int vector_num;           //输入
    /**
     * Bitmask from qadata: when bit i is set, input i+1 is drawn as on.
     */
    private int vectors;
    /**
     * Number of output rows, taken from rtdata's fourth field.
     */
    private int reply_num;           //输出
    /**
     * Bitmask from qadata, read the same way: bit i belongs to output i+1.
     */
    private int replys;
    /**
     * 0 selects the single-panel layout and 1 the three-column layout. rtdata only ever sets it to
     * 1, and nothing in this class sets it back to 0.
     */
    private int io;                  //单入,三入


    /**
     * Page index that show_data_rate cycles between 0 (measurements) and 1 (switch states).
     */
    private int show_data_while;      //显示页面切换

    /**
     * Stays 0 until rtdata parses a message. While it is 0, draw_all clears the frame and draws
     * nothing else.
     */
    private int rt_enable;            //是否已经活动



    /**
     * Delay in milliseconds between redraw requests from the refresh thread.
     */
    private int sleep_time;           //刷屏的时间

    /**
     * Refresh thread, started in the constructor and interrupted in onDetachedFromWindow.
     */
    private Thread thread;

    public Cab2(Context context) {
        this(context, null);
    }

    public Cab2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The constructor the others chain to; it allocates the frame and starts the refresh thread.
     */
    public Cab2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The frame size is fixed and not taken from the view. Every hard-coded coordinate in the
        // draw helpers assumes this size, and onDraw fits it to the view by scaling.
        mBitmap = Bitmap.createBitmap(1080,1450, Bitmap.Config.ARGB_8888);

        cxt = new Canvas(mBitmap) ;

        //初始化变量
        PFa="0";
        PFb="0";
        PFc="0";

        Ia="0";
        Ib="0";
        Ic="0";

        Ua="0";
        Ub="0";
        Uc="0";

        Pa="0";
        Pb="0";
        Pc="0";

        Qa="0";
        Qb="0";
        Qc="0";

        Sa="0";
        Sb="0";
        Sc="0";

        Hz="0";

        Uab="0";
        Ubc="0";
        Uca="0";
        PFav="0";

        Psum="0";
        Qsum="0";
        Ssum="0";

        ZeroA = "0";
        ZeroV = "0";
        NoA = "0";
        NoV = "0";

        KWh="0";
        KVARh="0";

        vector_num=0;
        vectors=0;

        reply_num=0;
        replys=0;

        io=0;

        show_data_while = 0;
        // 300 ms gives about three redraws per second.
        sleep_time = 300;

        //启动一个线程刷新控件
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Loops until onDetachedFromWindow interrupts it. postInvalidate is used because
                // this runs off the UI thread.
                while(!Thread.currentThread().isInterrupted()){
                    try {
                        // Thread.sleep clears the interrupt flag when it throws. So when the
                        // interrupt arrives during the sleep, the break here ends the loop, not
                        // the while condition.
                        Thread.sleep(sleep_time);
                    } catch (InterruptedException e) {
                        break;
                    }
                    postInvalidate();
                }
            }
        });
        thread.start();

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Without this the thread keeps posting redraws for a view that is no longer shown.
        thread.interrupt();
    }

    /**
     * Parses a comma-separated status message. Field 0 is not read, field 1 picks the layout, and
     * fields 2 and 3 give the input and output counts. For example, "X,1,4,2" sets io to 1,
     * vector_num to 4 and reply_num to 2, and enables drawing. Integer.parseInt throws
     * NumberFormatException on a non-numeric count, by which time io may already have changed.
     * charAt(0) throws on an empty field 1.
     */
    public void rtdata(String data){

        String[] words = data.split(",");
        // A message with fewer than four fields changes nothing, including rt_enable.
        if(words.length<4){
            return;
        }

        //判断是单路输入还是三路输入
        if(words[1].charAt(0) == '1'){
            io = 1;
        }

        vector_num = Integer.parseInt(words[2]);
        reply_num = Integer.parseInt(words[3]);

        // Set only after both counts parse, so a first message that throws leaves the display
        // blank.
        rt_enable = 1;

    }

    /**
     * Field positions are fixed. After the first character is dropped, fields 0 to 31 are copied
     * as text into the display strings in the order assigned below, and fields 32 and 33 are the
     * input and output bitmasks. Fields past 33 are ignored. substring(1) throws on an empty
     * string.
     */
    public  void qadata(String data)
    {
        //去掉首字符后按逗号拆分面板数据
        String [] dat =  data.substring(1).split(",");

        // The caller passes only answers that start with '('. Fewer than 34 fields, such as
        // "(NAK", are ignored and keep the old values. split drops trailing empty strings, so
        // empty trailing values count as missing.
        if (dat.length < 34) return;
        Ia = dat[0];
        Ib = dat[1];
        Ic = dat[2];
        NoA = dat[3];

        Ua = dat[4];
        Ub = dat[5];
        Uc = dat[6];
        NoV = dat[7];

        Uab = dat[8];
        Ubc = dat[9];
        Uca = dat[10];

        Pa = dat[11];
        Pb = dat[12];
        Pc = dat[13];
        Psum = dat[14];

        Qa = dat[15];
        Qb = dat[16];
        Qc = dat[17];
        Qsum = dat[18];

        Sa = dat[19];
        Sb = dat[20];
        Sc = dat[21];
        Ssum = dat[22];

        PFa = dat[23];
        PFb = dat[24];
        PFc = dat[25];
        PFav = dat[26];


        KWh = dat[27];
        KVARh = dat[28];

        Hz = dat[29];

        ZeroV = dat[30];
        ZeroA = dat[31];

        // The strings above are already replaced by the time these parse. A non-numeric bitmask
        // therefore makes parseInt throw NumberFormatException after a partial update, and the old
        // bitmasks are kept.
        vectors = Integer.parseInt(dat[32]);
        replys  = Integer.parseInt(dat[33]);

        // invalidate, unlike the postInvalidate used by the refresh thread, is meant to be called
        // on the UI thread.
        invalidate();

    }





    /**
     * Draws the single-panel grid and its labels: five rows, each 150 high, between y 250 and
     * 1000, split into two columns at mid_line. getHeight returns the bitmap height 1450 whatever
     * the rotation, so right is 1445 and mid_line is 722, which spans the long side of the rotated
     * page. Each label's baseline sits 100 below the top line of its row.
     */
    private void draw_input_io_public(Canvas cxt){
        //矩形框
        //---------------------------------------------------------------------------
        Typeface typeface = Typeface.create("Times New Roman", Typeface.BOLD);// 字体样式
        TextPaint textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL);// 填充样式
        textPaint.setTypeface(typeface);// 字体样式
        textPaint.setStrokeWidth(2);//线宽
        //--------------------画框-----------------------------------
        textPaint.setColor(Color.YELLOW);
        int right = cxt.getHeight()- 5;
        float mid_line=(int)(right/2);

        cxt.drawLine(5,250,right,250,textPaint);              //最上面横线
        cxt.drawLine(5,250,5,1000,textPaint);                //左面的竖线
        cxt.drawLine(right,250,right,1000,textPaint);          //右面的竖线
        cxt.drawLine(5,1000,right,1000,textPaint);            //底部横线

        cxt.drawLine(5,400,right,400,textPaint);              //横线
        cxt.drawLine(5,550,right,550,textPaint);              //横线
        cxt.drawLine(5,700,right,700,textPaint);              //横线
        cxt.drawLine(5,850,right,850,textPaint);              //横线
        cxt.drawLine(5,1000,right,1000,textPaint);           //横线

        cxt.drawLine(mid_line,250,mid_line,1000,textPaint);  //中间竖线

        //--------------------------------------------------------------
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(48);
        cxt.drawText("\u95bb\u254b\u62f7 \u95bb\ue76e\u62f7 \u6fde\u8fbe\u62f7  [A]: ",50,350,textPaint);                  //左边字符
        cxt.drawText("\u95ba\u581d\ue62f\u6fee\u6da2\u5d1d\u9414\u54c4\u82b3 [KW]: ",50,500,textPaint);
        cxt.drawText("\u941f\u6b0f\u68d7\u5a40\ue048\u5d1d\u9414\u54c4\u82b3 [KVA]: ",50,650,textPaint);
        cxt.drawText("\u95ba\u581d\ue62f\u6fee\u6da2\u60bd\u6d63\u51a8\u53b4 [KWh]: ",50,800,textPaint);
        cxt.drawText("\u95ba\u51aa\u59f4\u6fee\u6da2\u60bd\u6d63\u51a8\u53b4 [KVARh]:",50,950,textPaint);


        cxt.drawText("\u95bb\u254b\u62f7 \u95bb\ue76e\u62f7 \u95b8\u6a48\u62f7 [V]:",(int)(mid_line+50),350,textPaint);        //右边字符
        cxt.drawText("\u95ba\u51aa\u59f4\u6fee\u6da2\u5d1d\u9414\u54c4\u82b3[KVAR]:",(int)(mid_line+50),500,textPaint);
        cxt.drawText("\u95b8\u65c2\u5593\u5bb8\u5978\u5d36\u9418\u7535\ue631  : ",(int)(mid_line+50),650,textPaint);
        cxt.drawText("\u59ab\u7248\u57b9\u5bb8\u7ce9Hz]:  ",(int)(mid_line+50),800,textPaint);
        cxt.drawText("\u95c2\u55da\u6cdb\u5a40\u64ae\u60bd\u95c8\u6d98\u7afe [V]:",(int)(mid_line+50),950,textPaint);

        // The symbols sit at 400 and at mid_line+400. draw_input_answer1 writes the values at 500
        // and at 500+mid_line on the same baselines.
        cxt.drawText("I =",400,350,textPaint);                       //左边符号
        cxt.drawText("P =",400,500,textPaint);
        cxt.drawText("S =",400,650,textPaint);

        cxt.drawText(" U =",(int)(mid_line+400),350,textPaint);       //右边符号
        cxt.drawText(" Q =",(int)(mid_line+400),500,textPaint);

        cxt.drawText("PF =",(int)(mid_line+380),650,textPaint);


    }

    /**
     * Writes the single-panel values on the baselines that draw_input_io_public uses. Only the
     * a-phase fields (Ia, Ua, Pa, Qa, Sa, PFa) appear in this layout, together with KWh, KVARh, Hz
     * and ZeroV.
     */
    private  void draw_input_answer1(Canvas cxt){
        //数据
        //---------------------------------------------------------------------------
        Typeface typeface = Typeface.create("Times New Roman", Typeface.BOLD);// 字体样式
        TextPaint textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL);// 填充样式
        textPaint.setTypeface(typeface);// 字体样式
        textPaint.setTextSize(48);
        textPaint.setStrokeWidth(2);//线宽
        textPaint.setColor(Color.WHITE);


        int x=500;
        cxt.drawText(Ia,x,350,textPaint);
        cxt.drawText(Pa,x,500,textPaint);
        cxt.drawText(Sa,x,650,textPaint);
        // The two energy rows start at 450, 50 further left than the rows above.
        x=450;
        cxt.drawText(KWh,x,800,textPaint);
        cxt.drawText(KVARh,x,950,textPaint);

        // Gives the same 722 as mid_line in draw_input_io_public, so the right column starts at
        // 1222. Both methods must change together if the grid moves.
        int  mid_line=(cxt.getHeight() - 5)/2;
        x=500+mid_line;

        cxt.drawText(Ua,x,350,textPaint);
        cxt.drawText(Qa,x,500,textPaint);
        cxt.drawText(PFa,x,650,textPaint);
        cxt.drawText(Hz,x,800,textPaint);
        cxt.drawText(ZeroV,x,950,textPaint);

        //---------------------------------------------------------------------------
    }

    /**
     * Draws the three-column grid. Filled bands at x 300-550, 550-800 and 800-1050 hold the a, b
     * and c fields. Horizontal rules run every 100 from 280 to 980 inside a box from 200 to 1060,
     * and the area past 1050 holds the totals, unbalance and zero-sequence labels. Text baselines
     * are at 250, 350 and so on up to 1050, one per row.
     */
    private void draw_input_io3_public(Canvas cxt){
        //矩形框

        //---------------------------------------------------------------------------

        Typeface typeface = Typeface.create("Times New Roman", Typeface.BOLD);// 字体样式
        TextPaint textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL);// 填充样式
        textPaint.setTypeface(typeface);// 字体样式
        textPaint.setStrokeWidth(2);//线宽


          //画三个面板
        textPaint.setColor(0xff008080);
        // The bands are filled before the lines and text are drawn, so those paint on top of them.
        cxt.drawRect(300,200,550,880,textPaint);

        textPaint.setColor(0xff008800);
        cxt.drawRect(550,200,800,880,textPaint);

        textPaint.setColor(0xff880088);
        cxt.drawRect(800,200,1050,880,textPaint);

        //--------------------画框-----------------------------------
        textPaint.setColor(Color.YELLOW);
        int right = cxt.getHeight()- 5;

        cxt.drawLine(5,200,right,200,textPaint);              //最上面横线
        cxt.drawLine(5,200,5,1060,textPaint);                //左面的竖线
        cxt.drawLine(right,200,right,1060,textPaint);          //右面的竖线
        cxt.drawLine(5,1060,right,1060,textPaint);            //底部横线

        cxt.drawLine(5,280,right,280,textPaint);              //横线
        cxt.drawLine(5,380,right,380,textPaint);              //横线
        cxt.drawLine(5,480,right,480,textPaint);              //横线
        cxt.drawLine(5,580,right,580,textPaint);              //横线
        cxt.drawLine(5,680,right,680,textPaint);           //横线
        cxt.drawLine(5,780,right,780,textPaint);           //横线
        cxt.drawLine(5,880,right,880,textPaint);           //横线
        cxt.drawLine(5,980,right,980,textPaint);           //横线


        // Below 880 the grid has two cells, split at x 650: the energy labels go on the left and
        // the frequency label on the right.
        cxt.drawLine(650,880,650,1060,textPaint);           //底部
        cxt.drawLine(1050,200,1050,1060,textPaint);         //右面


        //--------------------------------------------------------------
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(36);
        cxt.drawText(" \u95bb\u2541\u645c\u93c1\u7a3f\u00f9\u951f\ufffd     [A]:",10,250,textPaint);                  //左边字符
        cxt.drawText(" \u95bb\u2541\u645c\u93c1\u6401\u5d22\u951f\ufffd     [V]:",10,350,textPaint);
        cxt.drawText(" \u7f01\u6350\u6cd5\u93c1\u6401\u5d22\u951f\ufffd     [V]:",10,450,textPaint);
        cxt.drawText(" \u95ba\u581d\ue62f\u6fee\u6da2\u5d1d\u9414\u54c4\u82b3 [KW]:",10,550,textPaint);
        cxt.drawText(" \u95ba\u51aa\u59f4\u6fee\u6da2\u5d1d\u9414\u54c4\u82b3 [KVAR]:",10,650,textPaint);
        cxt.drawText(" \u941f\u6b0f\u68d7\u5a40\ue048\u5d1d\u9414\u54c4\u82b3 [KVA]:",10,750,textPaint);
        cxt.drawText(" \u95b8\u65c2\u5593\u5bb8\u5978\u5d36\u9418\u7535\ue631  :",10,850,textPaint);
        cxt.drawText(" \u95ba\u581d\ue62f\u6fee\u6da2\u60bd\u6d63\u51a8\u53b4 [KWh]:",10,950,textPaint);
        cxt.drawText(" \u95ba\u51aa\u59f4\u6fee\u6da2\u60bd\u6d63\u51a8\u53b4 [KVARh]:",10,1050,textPaint);


        // Each symbol at 320, 570 or 820 is followed by "=" 80 to its right. draw_input_answer3
        // writes the values 40 beyond that "=", at 440, 690 and 940.
        cxt.drawText(" Ia",320,250,textPaint);        //右边字符
        cxt.drawText(" =",400,250,textPaint);
        cxt.drawText(" Ua",320,350,textPaint);        //右边字符
        cxt.drawText(" =",400,350,textPaint);
        cxt.drawText(" Uab",320,450,textPaint);        //右边字符
        cxt.drawText(" =",400,450,textPaint);
        cxt.drawText(" Pa",320,550,textPaint);        //右边字符
        cxt.drawText(" =",400,550,textPaint);
        cxt.drawText(" Qa",320,650,textPaint);        //右边字符
        cxt.drawText(" =",400,650,textPaint);
        cxt.drawText(" Sa",320,750,textPaint);        //右边字符
        cxt.drawText(" =",400,750,textPaint);
        cxt.drawText(" PFa",320,850,textPaint);        //右边字符
        cxt.drawText(" =",400,850,textPaint);


        cxt.drawText(" Ib",570,250,textPaint);        //右边字符
        cxt.drawText(" =",650,250,textPaint);
        cxt.drawText(" Ub",570,350,textPaint);        //右边字符
        cxt.drawText(" =",650,350,textPaint);
        cxt.drawText(" Ubc",570,450,textPaint);        //右边字符
        cxt.drawText(" =",650,450,textPaint);
        cxt.drawText(" Pb",570,550,textPaint);        //右边字符
        cxt.drawText(" =",650,550,textPaint);
        cxt.drawText(" Qb",570,650,textPaint);        //右边字符
        cxt.drawText(" =",650,650,textPaint);
        cxt.drawText(" Sb",570,750,textPaint);        //右边字符
        cxt.drawText(" =",650,750,textPaint);
        cxt.drawText(" PFb",570,850,textPaint);        //右边字符
        cxt.drawText(" =",650,850,textPaint);


        cxt.drawText(" Ic",820,250,textPaint);        //右边字符
        cxt.drawText(" =",900,250,textPaint);
        cxt.drawText(" Uc",820,350,textPaint);        //右边字符
        cxt.drawText(" =",900,350,textPaint);
        cxt.drawText(" Uca",820,450,textPaint);        //右边字符
        cxt.drawText(" =",900,450,textPaint);
        cxt.drawText(" Pc",820,550,textPaint);        //右边字符
        cxt.drawText(" =",900,550,textPaint);
        cxt.drawText(" Qc",820,650,textPaint);        //右边字符
        cxt.drawText(" =",900,650,textPaint);
        cxt.drawText(" Sc",820,750,textPaint);        //右边字符
        cxt.drawText(" =",900,750,textPaint);
        cxt.drawText(" PFc",820,850,textPaint);        //右边字符
        cxt.drawText(" =",900,850,textPaint);
        cxt.drawText(" \u59ab\u7248\u57b9\u5bb8\u7ce9Hz]:",680,1050,textPaint);        //右边字符

        cxt.drawText(" \u5a11\u64b3\u79f4\u95bd\u2543\u60b0\u9225\u51b2\ue18a[%]:",1060,250,textPaint);
        cxt.drawText(" \u5a11\u64b3\u79f4\u95bd\u2543\u60b0\u9225\u51b2\ue18a[%]:",1060,350,textPaint);

        // The sum labels start at 1100, and draw_input_answer3 writes their values at 1250.
        cxt.drawText(" Psum = ",1100,550,textPaint);
        cxt.drawText(" Qsum = ",1100,650,textPaint);
        cxt.drawText(" Ssum = ",1100,750,textPaint);
        cxt.drawText(" PFav = ",1100,850,textPaint);

        cxt.drawText(" \u95c2\u55da\u6cdb\u5a40\u64ae\u60bd\u95c8\u6d98\u7afe [V]:",1060,950,textPaint);
        cxt.drawText(" \u95c2\u55da\u6cdb\u5a40\u64ae\u60bd\u9368\ue0a4\u30a6 [A]:",1060,1050,textPaint);
    }

    /**
     * Writes the three-column values row by row, matching draw_input_io3_public's labels. The
     * first column holds Ia, Ua, Uab, Pa, Qa, Sa and PFa, and the b and c fields follow at x 690
     * and 940. The 250 step equals the band width.
     */
    private  void draw_input_answer3(Canvas cxt){
        //数据
        //---------------------------------------------------------------------------
        Typeface typeface = Typeface.create("Times New Roman", Typeface.BOLD);// 字体样式
        TextPaint textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL);// 填充样式
        textPaint.setTypeface(typeface);// 字体样式
        textPaint.setTextSize(36);
        textPaint.setStrokeWidth(2);//线宽
        textPaint.setColor(Color.WHITE);


        int  x=440;
        cxt.drawText(Ia,x,250,textPaint);                  //左边字符
        cxt.drawText(Ua,x,350,textPaint);
        cxt.drawText(Uab,x,450,textPaint);
        cxt.drawText(Pa,x,550,textPaint);
        cxt.drawText(Qa,x,650,textPaint);
        cxt.drawText(Sa,x,750,textPaint);
        cxt.drawText(PFa,x,850,textPaint);


        x=690;
        cxt.drawText(Ib,x,250,textPaint);                  //左边字符
        cxt.drawText(Ub,x,350,textPaint);
        cxt.drawText(Ubc,x,450,textPaint);
        cxt.drawText(Pb,x,550,textPaint);
        cxt.drawText(Qb,x,650,textPaint);
        cxt.drawText(Sb,x,750,textPaint);
        cxt.drawText(PFb,x,850,textPaint);

        x=940;
        cxt.drawText(Ic,x,250,textPaint);                  //左边字符
        cxt.drawText(Uc,x,350,textPaint);
        cxt.drawText(Uca,x,450,textPaint);
        cxt.drawText(Pc,x,550,textPaint);
        cxt.drawText(Qc,x,650,textPaint);
        cxt.drawText(Sc,x,750,textPaint);
        cxt.drawText(PFc,x,850,textPaint);

        // Energy and frequency go in the two cells below the bands, on baselines 950 and 1050.
        cxt.drawText(KWh,350,950,textPaint);                  //底部电量
        cxt.drawText(KVARh,350,1050,textPaint);

        cxt.drawText(Hz,850,1050,textPaint);                  //频率

        //不平衡率
        cxt.drawText(NoA,1300,250,textPaint);
        cxt.drawText(NoV,1300,350,textPaint);

        // The totals start at 1250, while the unbalance and zero-sequence values start at 1300,
        // matching where their labels end.
        cxt.drawText(Psum,1250,550,textPaint);
        cxt.drawText(Qsum,1250,650,textPaint);
        cxt.drawText(Ssum,1250,750,textPaint);
        cxt.drawText(PFav,1250,850,textPaint);

        cxt.drawText(ZeroV,1300,950,textPaint);
        cxt.drawText(ZeroA,1300,1050,textPaint);

        //---------------------------------------------------------------------------
    }

    /**
     * Draws the header that draw_rate also draws, then the grid for the given mode: 0 gives the
     * single-panel grid and any other value the three-column grid. The io parameter shadows the
     * field, so draw_all picks the layout by the value it passes.
     */
    private void draw_input_public(Canvas cxt,int io){
        //---------------------------------------------------------------------------
        Typeface typeface = Typeface.create("Times New Roman", Typeface.BOLD);// 字体样式
        TextPaint textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL);// 填充样式
        textPaint.setTypeface(typeface);// 字体样式
        textPaint.setTextSize(100);
        textPaint.setStrokeWidth(10);//线宽
        textPaint.setColor(Color.YELLOW);

        cxt.drawText("\u93c9\u581f\u6338\u9359\u55d8\u7a71\u9229\u51a7\u7d16",550,160,textPaint);
        //--------------------------------------------------------------
        textPaint.setTextSize(48);
        textPaint.setColor(Color.WHITE);

        cxt.drawText("\u7f01\ue1bd\u5133\u9426\ufffd",400,110,textPaint);
        cxt.drawText("\u95c1\u677f\u79f6\u93c1\ufffd",400,160,textPaint);

        if(io==0)draw_input_io_public(cxt);
        else draw_input_io3_public(cxt);




    }

    /**
     * Advances the page index and wraps it at 2, so successive calls give 1, 0, 1 and so on.
     * draw_all shows the measurement page for 0 and draw_rate for 1. Because it calls invalidate,
     * it belongs on the UI thread.
     */
    public void show_data_rate(){

        show_data_while++;
        if(show_data_while==2){
            show_data_while = 0;
        }
       invalidate();
    }



    /**
     * Draws one input row on baseline y: an indexed label before x, a gray line from x to x+300,
     * and a filled 50x50 square centered on that line. When sw is 1 the square is green and spans
     * x+200 to x+250; otherwise it keeps the gray color and spans x+50 to x+100. For example, with
     * x 200 and y 330 the on-state square covers 400..450 across and 305..355 down.
     */
    private void draw_vector(Canvas cxt,int x,int y,int index,int sw ){
        Typeface typeface = Typeface.create("Times New Roman", Typeface.BOLD);// 字体样式
        TextPaint textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL);// 填充样式
        textPaint.setTypeface(typeface);// 字体样式
        textPaint.setStrokeWidth(5);//线宽

        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(36);
        // String.format puts the 1-based index that draw_rate passes in front of the label text.
        String str=String.format("%d. \u95ba\u51bf\u62f7",index);

        cxt.drawText(str ,x-100,y,textPaint);
        cxt.drawText("\u95ba\u582c\u62f7",x+320,y,textPaint);
        //矩形

        textPaint.setColor(Color.GRAY);
        cxt.drawLine(x,y,x+300,y,textPaint);

        if(sw==1)
        {
            textPaint.setColor(Color.GREEN);
            cxt.drawRect(x+200,y-25,x+250,y+25,textPaint);
        }
        else {
            cxt.drawRect(x+50,y-25,x+100,y+25,textPaint);

        }

    }

    /**
     * Draws one output row as a switch between two contacts: circles of radius 10 centered at
     * x+150 and x+250 on baseline y, with gray leads from x to x+140 and from x+260 to x+400. When
     * swp is 1, a green line bridges the contacts from x+160 to x+240. Otherwise a gray line rises
     * from x+160 to (x+230, y-50).
     */
    private void draw_reply(Canvas cxt,int x,int y,int index,int swp ){
        Typeface typeface = Typeface.create("Times New Roman", Typeface.BOLD);// 字体样式
        TextPaint textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL);// 填充样式
        textPaint.setTypeface(typeface);// 字体样式
        textPaint.setStrokeWidth(10);//线宽

        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(36);
        String str = String.format("%d. ",index);

        cxt.drawText(str ,x-50,y,textPaint);

        textPaint.setColor(Color.GRAY);

        cxt.drawLine(x,y,x+150-10,y,textPaint);
        cxt.drawLine(x+250+10,y,x+400,y,textPaint);

        if(swp ==1)
        {
            textPaint.setColor(Color.GREEN);
            cxt.drawLine(x+150+10,y,x+250-10,y,textPaint);
        }
        else {
            cxt.drawLine(x+150+10,y,x+230,y-50,textPaint);
        }

        textPaint.setColor(Color.GRAY);
        // Switched to STROKE after the lines are drawn, so the contacts appear as outlines, not
        // filled discs.
        textPaint.setStyle(Paint.Style.STROKE);
        // A sweep from 0 to 360 with useCenter false draws a full circle.
        cxt.drawArc(new RectF(x+150-10,y-10,x+150+10,y+10),0,360,false,textPaint);

        cxt.drawArc(new RectF(x+250-10,y-10,x+250+10,y+10),0,360,false,textPaint);

    }



    /**
     * Draws the switch-state page. It shows the shared header, then two titles, each centered in
     * one half of the 1450-wide page. Below them it draws one row per input on the left and one
     * per output on the right, 80 apart, starting at baseline 330.
     */
    private void draw_rate(Canvas cxt){
        //---------------------------------------------------------------------------
        Typeface typeface = Typeface.create("Times New Roman", Typeface.BOLD);// 字体样式
        TextPaint textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL);// 填充样式
        textPaint.setTypeface(typeface);// 字体样式
        textPaint.setTextSize(100);
        textPaint.setStrokeWidth(10);//线宽
        textPaint.setColor(Color.YELLOW);

        cxt.drawText("\u93c9\u581f\u6338\u9359\u55d8\u7a71\u9229\u51a7\u7d16",550,160,textPaint);
        //--------------------------------------------------------------
        textPaint.setTextSize(48);
        textPaint.setColor(Color.WHITE);

        cxt.drawText("\u7f01\ue1bd\u5133\u9426\ufffd",400,110,textPaint);
        cxt.drawText("\u95c1\u677f\u79f6\u93c1\ufffd",400,160,textPaint);

        // Here right is the full 1450, so h is 725, the boundary between the input half and the
        // output half.
        int right = cxt.getHeight();
        int h = right/2;

        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(36);
        // 取标题宽度以便居中
        Rect bounds = new Rect();
        textPaint.getTextBounds("\u95bb\ue168\u62f7 \u95c1\u8be7\u62f7 \u93c9\u582c\u62f7 \u95b8\u5fe5\u62f7", 0, 15, bounds);
        // For example, a measured width of 300 puts the left title at (725 - 300)/2 = 212. The
        // right title gets the same offset plus h, 937 for that width.
        int w = bounds.width();

        cxt.drawText("\u95bb\ue168\u62f7 \u95c1\u8be7\u62f7 \u93c9\u582c\u62f7 \u95b8\u5fe5\u62f7",(h-w)/2, 250, textPaint);


        textPaint.getTextBounds("\u7f02\u4f48\u546e\u66a9\u95b8\uff43\u528f\u7ef6\ue162\u5d19\u951f\ufffd", 0, 12, bounds);
        w = bounds.width();
        cxt.drawText("\u7f02\u4f48\u546e\u66a9\u95b8\uff43\u528f\u7ef6\ue162\u5d19\u951f\ufffd",(h-w)/2+h, 250, textPaint);

        //分隔线
        textPaint.setColor(Color.YELLOW);
        textPaint.setStrokeWidth(2);
        cxt.drawLine(5 ,200, right-5,200, textPaint);
        cxt.drawLine(h,210,h,1060,textPaint);

        int i,x,y,swp;
        //输入
        y=250;
        x=200;

        // Bit i of vectors gives input i+1's state. For example, vectors 5 (binary 101) with
        // vector_num 3 draws inputs 1 and 3 as on and input 2 as off.
        for(i=0;i<vector_num;i++) {
            y+=80;
            int m=0x00000001<<i;
            m =  vectors&m;
            draw_vector(cxt,x,y,i+1,m!=0?1:0);
        }

        //输出
        x=900;
        y=250;
        for(i=0;i<reply_num;i++) {
            y+=80;

            // Shifting replys right by i and masking with 1 reads the same bit as the input loop's
            // mask, here for output i+1.
            swp = replys>>i;

            draw_reply(cxt,x,y,i+1,swp&1);
        }



    }


    //画界面
    private void draw_all() {

        // The whole frame is rebuilt on each call rather than patched, so any field change shows
        // on the next redraw.
        if (cxt == null) {
            return;
        }

        // 清除画板
        if (cxt != null) {
            Paint paint = new Paint();
            PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
            paint.setXfermode(mode);
            // CLEAR mode sets every pixel to transparent and removes the previous frame. Without
            // it, new text would be drawn over the old values.
            cxt.drawPaint(paint);
        }

        //旋转画板
        cxt.save() ;
        // The translate followed by rotate(90) maps a drawing point (x, y) to bitmap pixel (1080 -
        // y, x). The helpers therefore draw a page 1450 wide and 1080 tall; for example, (5, 250)
        // lands at (830, 5).
        cxt.translate(cxt.getWidth(),0) ;
        cxt.rotate(90) ;
        //判断屏幕是否就绪
        if(rt_enable==1) {
            if(show_data_while==0) {
                if (io == 1) {
                    draw_input_public(cxt,1);
                    draw_input_answer3(cxt);
                }
                else {
                    draw_input_public(cxt,0);
                    draw_input_answer1(cxt);
                }
            }
            else {
                draw_rate(cxt);
            }
        }
        //还原画板
        cxt.restore() ;

    }

    /**
     * Redraws the offscreen frame, then fits it into the view with its aspect ratio kept, centered
     * along the axis that has spare room.
     */
    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);

        draw_all();
        if (mBitmap == null) return;

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);

        int orgWidth=mBitmap.getWidth();
        int orgHeigh=mBitmap.getHeight();
        int resWidth=canvas.getWidth();
        int resHeigh=canvas.getHeight();

        float scale=1.0f;
        float scalex=(float)resWidth/(float)orgWidth;
        float scaley=(float)resHeigh/(float)orgHeigh;
        float mx=0,my=0;
        float sw=resWidth,sh=resHeigh;
        // For a 540x1000 view, scalex is 0.5 and scaley about 0.69, so scale is 0.5, sh is 725 and
        // my is (1000 - 725)/2 = 137.5. This leaves equal bands above and below the frame.
        if(scalex<scaley)
        {
            scale = scalex;
            sh = (float)orgHeigh*scale;
            my=(resHeigh-sh)/2.0f;
        }
        else
        {
            scale = scaley;
            sw = orgWidth*scale;
            mx=(resWidth-sw)/2.0f;
        }
        Matrix m1 = new Matrix();
        m1.postScale(scale,scale);//使用矩阵进行缩放
        Bitmap b=null;
        // createBitmap with the matrix and filter true builds a scaled copy on each frame, about
        // the size of the destination rectangle, so drawBitmap does little further scaling.
        b=Bitmap.createBitmap(mBitmap,0,0,orgWidth,orgHeigh,m1,true);

        // The int casts truncate, so the destination can be up to a pixel smaller than the
        // computed size.
        canvas.drawBitmap(b,new Rect(0,0,b.getWidth(),b.getHeight()),new Rect((int)(mx),(int)(my),
                (int)(sw+mx),(int)(sh+my)), paint);
    }



}
