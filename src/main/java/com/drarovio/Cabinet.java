/*
 * Draws a monitoring screen for up to three input and three output power systems, holding every
 * reading as a display string. rtdata must run first: it decodes which systems exist and how they
 * are wired, and until it does draw_all leaves the buffer blank. qadata fills one system's input
 * readings and opdata one system's per-loop current and load. show_input, show_output and
 * show_data choose the page that draw_all renders into a fixed 1080×1450 off-screen bitmap, which
 * onDraw scales onto the view. A background thread requests a redraw every sleep_time milliseconds
 * until the view is detached.
 */
package com.drarovio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

@SuppressLint("DefaultLocale")
public class Cabinet extends View {
    private int step = 5;

    //绘图缓冲区
    private Bitmap mBitmap = null;
    /**
     * Canvas over mBitmap that every draw_ helper paints through; inside draw_all it is rotated,
     * so its height (1450) acts as the horizontal extent of the layout.
     */
    private Canvas cxt;
    private Context context;

    /**
     * Each of these arrays holds three strings, one per system index 0..2, written by qadata at
     * its k and read at ipcurrent by the input pages; values are drawn exactly as received and
     * never parsed.
     */
    private String[] PFa, PFb, PFc;             //功率因数   三相四线一路一路
    private String[] Ia, Ib, Ic;                //电流          三相导线
    private String[] Ua, Ub, Uc;                //相电压        三相四线
    private String[] Pa, Pb, Pc;                //有功功率      三相四线一路一路
    private String[] Qa, Qb, Qc;                //无功功率      三相四线一路一路
    private String[] Sa, Sb, Sc;                //表观功率      三相四线一路一路
    private String[] Hz;                        //频率
    private String[] Uab, Ubc, Uca;             //线电压        三相导线
    private String[] PFav, Psum, Qsum, Ssum;    //三相PF，P，Q，S, 三三导线;
    private String[] ZeroA, ZeroV;              //零电流，零电压
    private String[] NoA, NoV;                  //不平衡度
    private String[] KWh,KVARh;                 //有功，无功电能，三相导线

    /**
     * Indexed [system][slot] with 72 slots; three-phase loop n uses slots 3n..3n+2 (one per
     * phase), and single-phase loops follow after output3[system]*3 slots, matching how the output
     * units read them.
     */
    private String[][] opCurrent;        //各回路电流
    private String[][] opLoad;        //各回路负载功率

    private int showIP;                //1-显示输入 0-显示输出
    private int rate_data_enable;      //额定信息收到
    private int[] input;               //input[3] 三路，是否有该输入
    private int[] inputio;             //0-三相四线 1-三相导线 input[3] 三路
    private int[] output;              //output[3] 三路，是否有该输出
    private int[] output1;             //output1[3] 三路，每路单相回路数
    private int[] output3;             //output3[3] 三路，每路三相回路数
    private int ipcurrent;             //输入当前显示第几路
    /**
     * Encodes both system and page: opcurrent/2 is the system index 0..2, an even value shows its
     * three-phase loops and an odd value its single-phase loops, so the range is 0..5.
     */
    private int opcurrent;             //输出当前显示第几路
    /**
     * Set by rtdata; when it equals 0x4500 the output boxes label their second value row as power
     * in KW, otherwise as load in percent.
     */
    private int func;
    private int show_alert;
    /**
     * Ticker sleep period in milliseconds; 300 gives roughly three redraw requests per second.
     */
    private int sleep_time;
    private Thread ticker;

    /**
     * This constructor allocates the buffer and value arrays and starts the refresh thread; the
     * other two chain to it. Inflation from layout XML uses the two-argument one.
     */
    public Cabinet(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The buffer size is fixed no matter how big the view is; onDraw scales it to fit, so
        // every layout coordinate below is in this 1080×1450 space.
        mBitmap = Bitmap.createBitmap(1080, 1450, Bitmap.Config.ARGB_8888);
// 将该bitmap作为画布
        cxt = new Canvas(mBitmap);

        this.context = context;
        PFa = new String[]{"0.0", "0.0", "0.0"};
        PFb = new String[]{"0.0", "0.0", "0.0"};
        PFc = new String[]{"0.0", "0.0", "0.0"};
        Ia = new String[]{"0.0", "0.0", "0.0"};
        Ib = new String[]{"0.0", "0.0", "0.0"};
        Ic = new String[]{"0.0", "0.0", "0.0"};
        Ua = new String[]{"0.0", "0.0", "0.0"};
        Ub = new String[]{"0.0", "0.0", "0.0"};
        Uc = new String[]{"0.0", "0.0", "0.0"};
        Pa = new String[]{"0.0", "0.0", "0.0"};
        Pb = new String[]{"0.0", "0.0", "0.0"};
        Pc = new String[]{"0.0", "0.0", "0.0"};
        Qa = new String[]{"0.0", "0.0", "0.0"};
        Qb = new String[]{"0.0", "0.0", "0.0"};
        Qc = new String[]{"0.0", "0.0", "0.0"};
        Sa = new String[]{"0.0", "0.0", "0.0"};
        Sb = new String[]{"0.0", "0.0", "0.0"};
        Sc = new String[]{"0.0", "0.0", "0.0"};
        Hz = new String[]{"0.0", "0.0", "0.0"};
        Uab = new String[]{"0.0", "0.0", "0.0"};
        Ubc = new String[]{"0.0", "0.0", "0.0"};
        Uca = new String[]{"0.0", "0.0", "0.0"};
        PFav = new String[]{"0.0", "0.0", "0.0"};
        Psum = new String[]{"0.0", "0.0", "0.0"};
        Qsum = new String[]{"0.0", "0.0", "0.0"};
        Ssum = new String[]{"0.0", "0.0", "0.0"};
        ZeroA = new String[]{"0.0", "0.0", "0.0"};
        ZeroV = new String[]{"0.0", "0.0", "0.0"};
        NoA = new String[]{"0.0", "0.0", "0.0"};
        NoV = new String[]{"0.0", "0.0", "0.0"};
        KWh = new String[]{"0.0", "0.0", "0.0"};
        KVARh = new String[]{"0.0", "0.0", "0.0"};

        // Every slot starts as "0.0" so output boxes show a number before the first opdata reply
        // arrives.
        opCurrent = new String[3][72];
        opLoad = new String[3][72];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 72; j++) {
                opCurrent[i][j] = "0.0";
                opLoad[i][j] = "0.0";
            }
        }

        // Start on the input page; show_output switches to the output page.
        showIP = 1;
        rate_data_enable = 0;
        input = new int[3];
        inputio = new int[3];
        output = new int[3];
        output3 = new int[3];
        output1 = new int[3];
        for (int i = 0; i < 3; i++) {
            input[i] = 0;
            inputio[i] = 0;
            output[i] = 0;
            output3[i] = 0;
            output1[i] = 0;
        }
        ipcurrent = 0;
        opcurrent = 0;
        func = 0;
        show_alert = 0;
        sleep_time = 300;
        //定时刷新界面
        ticker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        // Thread.sleep clears the interrupt flag when it throws, so the break
                        // below is the only way out once interrupt arrives during a sleep.
                        Thread.sleep(sleep_time);
                    } catch (InterruptedException e) {
                        break;
                    }
                    // postInvalidate may be called off the UI thread; it schedules onDraw, which
                    // rebuilds the buffer through draw_all.
                    postInvalidate();
                }
            }
        });
        ticker.start();

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends the refresh loop; the thread is started only in the constructor, so after this
        // redraws come only from the invalidate calls in the public methods.
        ticker.interrupt();
    }


    public Cabinet(Context context) {
        this(context, null);
    }

    public Cabinet(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Decodes the configuration reply: field 0 after the first character is skipped and fields
     * 1..3 are one bit-packed integer per system; func is stored for the output labels.
     */
    public void rtdata(String answer, int func) {
        String[] rt;
        int i;
        int io;
        this.func = func;
        // substring(1) drops the leading character of the reply before splitting on commas.
        rt = answer.substring(1).split(",");
        // Fewer than four fields means a missing system word, so the old configuration stays and
        // drawing stays disabled if this is the first reply.
        if (rt.length < 4) return;
        for (i = 0; i < 3; i++) {
            // Integer.parseInt throws NumberFormatException for a non-numeric field, and nothing
            // here catches it, so fields already decoded for earlier systems keep their new
            // values.
            io = Integer.parseInt(rt[i + 1]);
            // Example: io = 0x70305 sets bits 18, 17 and 16, giving input 1, three-wire wiring and
            // output 1, then (io>>8)&0xFF = 3 three-phase loops and io&0xFF = 5 single-phase
            // loops.
            input[i] = (io >> 18) & 0x1;       //“1”有该输入，“0”空
            inputio[i] = (io >> 17) & 0x1;     //“0”三相四线，“1”三相纯导线
            output[i] = (io >> 16) & 0x1;      //“1”有该输出，“0”空
            output3[i] = (io >> 8) & 0xFF;     //三相回路数
            output1[i] = io & 0xFF;            //单相回路数

        }
        // Shows the first present input; if no system has its input bit set, ipcurrent keeps its
        // previous value.
        for (i = 0; i < 3; i++) {    //输入显示第几个输入系统
            if (input[i] == 1) {
                ipcurrent = i;
                break;
            }
        }
        for (i = 0; i < 3; i++) {    //输出显示第几个输出系统
            if (output[i] == 1) {
                // Doubling picks the three-phase page of the first present output system, even
                // when that system has no three-phase loops.
                opcurrent = i * 2;
                break;
            }
        }

        // From here on draw_all renders pages instead of leaving the buffer cleared.
        rate_data_enable = 1;

    }


    /**
     * Stores one system's 32 input readings at index k, which must be 0..2 to fit the three-entry
     * arrays; invalidate requires the UI thread.
     */
    public void qadata(String answer, int k) {
        if (answer == null || answer.isEmpty()) return;
        String[] qad = answer.substring(1).split(",");
        // A short reply is ignored entirely so no system shows a mix of old and new values; fields
        // past the 32nd are ignored.
        if (qad.length < 32) return;
        Ia[k] = qad[0];
        Ib[k] = qad[1];
        Ic[k] = qad[2];
        NoA[k] = qad[3];
        Ua[k] = qad[4];
        Ub[k] = qad[5];
        Uc[k] = qad[6];
        NoV[k] = qad[7];
        Uab[k] = qad[8];
        Ubc[k] = qad[9];
        Uca[k] = qad[10];
        Pa[k] = qad[11];
        Pb[k] = qad[12];
        Pc[k] = qad[13];
        Psum[k] = qad[14];
        Qa[k] = qad[15];
        Qb[k] = qad[16];
        Qc[k] = qad[17];
        Qsum[k] = qad[18];
        Sa[k] = qad[19];
        Sb[k] = qad[20];
        Sc[k] = qad[21];
        Ssum[k] = qad[22];
        PFa[k] = qad[23];
        PFb[k] = qad[24];
        PFc[k] = qad[25];
        PFav[k] = qad[26];
        KWh[k] = qad[27];
        KVARh[k] = qad[28];
        Hz[k] = qad[29];
        ZeroV[k] = qad[30];
        ZeroA[k] = qad[31];

        invalidate();
    }

    public void opdata(String answer, int k) {
        // A missing, empty or NAK reply leaves the previous values on screen.
        if (answer == null || answer.isEmpty() || answer.equals("(NAK")) return;
        // The leading character is dropped, and len excludes the last field from the pairs.
        String[] qad = answer.substring(1).split(",");
        // Example: "(1.2,30,3.4,50,X" splits into five fields, len is 4 and two current/load pairs
        // are stored; with only four fields len is 3 and just one pair is stored.
        int len = qad.length - 1;
        // Pairs beyond 72 are dropped, so slots past the array end are never written.
        for (int i = 0; i < len / 2 && i < opCurrent[k].length && i < opLoad[k].length; i++) {
            opCurrent[k][i] = qad[i * 2];
            opLoad[k][i] = qad[i * 2 + 1];
        }

        invalidate();
    }

    /**
     * Draws the fixed grid and labels for the four-wire input page: five label rows between y 250
     * and 1000, split into a left and a right half, with values later written by
     * draw_input_answer1.
     */
    private void draw_input_io_public() {
        Typeface font = Typeface.create("Times New Roman", Typeface.BOLD);

        TextPaint pt = new TextPaint();
        pt.setStyle(Paint.Style.FILL);
        pt.setTypeface(font);
        pt.setStrokeWidth(2);
        pt.setColor(Color.YELLOW);
        // The bitmap's height is the horizontal extent here because draw_all rotates the canvas;
        // ww becomes 1445, leaving a 5-pixel margin like the left edge.
        int ww = cxt.getHeight() - 5;
        cxt.drawLine(5, 250, ww, 250, pt);
        cxt.drawLine(5, 250, 5, 1000, pt);
        cxt.drawLine(ww, 250, ww, 1000, pt);
        cxt.drawLine(5, 1000, ww, 1000, pt);

        cxt.drawLine(5, 400, ww, 400, pt);
        cxt.drawLine(5, 550, ww, 550, pt);
        cxt.drawLine(5, 700, ww, 700, pt);
        cxt.drawLine(5, 850, ww, 850, pt);
        cxt.drawLine(5, 1000, ww, 1000, pt);

        // Middle divider at x 722 separates the current/power column from the voltage/frequency
        // column.
        cxt.drawLine(ww / 2, 250, ww / 2, 1000, pt);


        pt.setColor(Color.WHITE);
        pt.setTextSize(48f);
        cxt.drawText("电      流    [A]: ", 50, 350, pt);
        cxt.drawText("有功功率 [KW]: ", 50, 500, pt);
        cxt.drawText("视在功率 [KVA]: ", 50, 650, pt);
        cxt.drawText("有功电能 [KWh]: ", 50, 800, pt);
        cxt.drawText("无功电能 [KVARh]:", 50, 950, pt);

        cxt.drawText("I =", 400, 350, pt);
        cxt.drawText("P =", 400, 500, pt);
        cxt.drawText("S =", 400, 650, pt);

        cxt.drawText("电        压    [V]:", ww / 2 + 50, 350, pt);
        cxt.drawText("无功功率[KVAR]:", ww / 2 + 50, 500, pt);
        cxt.drawText("功率因素  : ", ww / 2 + 50, 650, pt);
        cxt.drawText("频率[Hz]:  ", ww / 2 + 50, 800, pt);
        cxt.drawText("零地电压 [V]:", ww / 2 + 50, 950, pt);

        cxt.drawText(" U =", ww / 2 + 400, 350, pt);
        cxt.drawText(" Q =", ww / 2 + 400, 500, pt);
        cxt.drawText("PF =", ww / 2 + 380, 650, pt);
    }

    /**
     * Draws the three-wire input page: a label column, one coloured column per phase (300–550,
     * 550–800, 800–1050) and a summary column right of x 1050, with rows 100 pixels apart below a
     * header row.
     */
    private void draw_input_io3_public() {
        Typeface font = Typeface.create("Times New Roman", Typeface.BOLD);

        TextPaint pt = new TextPaint();
        pt.setStyle(Paint.Style.FILL);
        pt.setTypeface(font);
        pt.setStrokeWidth(2);
        pt.setColor(0xFF008080);
        cxt.drawRect(300f, 200f, 550f, 880f, pt);
        pt.setColor(0xFF008800);
        cxt.drawRect(550f, 200f, 800f, 880f, pt);
        pt.setColor(0xFF880088);
        cxt.drawRect(800f, 200f, 1050f, 880f, pt);

        pt.setColor(Color.YELLOW);
        int ww = cxt.getHeight() - 5;
        cxt.drawLine(5, 200, ww, 200, pt);
        cxt.drawLine(5, 200, 5, 1060, pt);
        cxt.drawLine(ww, 200, ww, 1060, pt);
        cxt.drawLine(5, 1060, ww, 1060, pt);

        cxt.drawLine(5, 280, ww, 280, pt);
        cxt.drawLine(5, 380, ww, 380, pt);
        cxt.drawLine(5, 480, ww, 480, pt);
        cxt.drawLine(5, 580, ww, 580, pt);
        cxt.drawLine(5, 680, ww, 680, pt);
        cxt.drawLine(5, 780, ww, 780, pt);
        cxt.drawLine(5, 880, ww, 880, pt);
        cxt.drawLine(5, 980, ww, 980, pt);

        // This divider only spans the two bottom energy rows, leaving room for the frequency label
        // at x 680.
        cxt.drawLine(650, 880, 650, 1060, pt);

        // Separates the per-phase table from the summary column holding unbalance, totals,
        // power-factor average and zero-sequence readings.
        cxt.drawLine(1050, 200, 1050, 1060, pt);


        pt.setColor(Color.WHITE);
        pt.setTextSize(36f);
        cxt.drawText(" 相电流     [A]:", 10, 250, pt);
        cxt.drawText(" 相电压     [V]:", 10, 350, pt);
        cxt.drawText(" 线电压     [V]:", 10, 450, pt);
        cxt.drawText(" 有功功率 [KW]:", 10, 550, pt);
        cxt.drawText(" 无功功率 [KVAR]:", 10, 650, pt);
        cxt.drawText(" 视在功率 [KVA]:", 10, 750, pt);
        cxt.drawText(" 功率因素  :", 10, 850, pt);
        cxt.drawText(" 有功电能 [KWh]:", 10, 950, pt);
        cxt.drawText(" 无功电能 [KVARh]:", 10, 1050, pt);

        cxt.drawText(" Ia", 320, 250, pt);
        cxt.drawText(" =", 400, 250, pt);
        cxt.drawText(" Ua", 320, 350, pt);
        cxt.drawText(" =", 400, 350, pt);
        cxt.drawText(" Uab", 320, 450, pt);
        cxt.drawText(" =", 400, 450, pt);
        cxt.drawText(" Pa", 320, 550, pt);
        cxt.drawText(" =", 400, 550, pt);
        cxt.drawText(" Qa", 320, 650, pt);
        cxt.drawText(" =", 400, 650, pt);
        cxt.drawText(" Sa", 320, 750, pt);
        cxt.drawText(" =", 400, 750, pt);
        cxt.drawText(" PFa", 320, 850, pt);
        cxt.drawText(" =", 400, 850, pt);

        cxt.drawText(" Ib", 570, 250, pt);
        cxt.drawText(" =", 650, 250, pt);
        cxt.drawText(" Ub", 570, 350, pt);
        cxt.drawText(" =", 650, 350, pt);
        cxt.drawText(" Ubc", 570, 450, pt);
        cxt.drawText(" =", 650, 450, pt);
        cxt.drawText(" Pb", 570, 550, pt);
        cxt.drawText(" =", 650, 550, pt);
        cxt.drawText(" Qb", 570, 650, pt);
        cxt.drawText(" =", 650, 650, pt);
        cxt.drawText(" Sb", 570, 750, pt);
        cxt.drawText(" =", 650, 750, pt);
        cxt.drawText(" PFb", 570, 850, pt);
        cxt.drawText(" =", 650, 850, pt);

        cxt.drawText(" Ic", 820, 250, pt);
        cxt.drawText(" =", 900, 250, pt);
        cxt.drawText(" Uc", 820, 350, pt);
        cxt.drawText(" =", 900, 350, pt);
        cxt.drawText(" Uca", 820, 450, pt);
        cxt.drawText(" =", 900, 450, pt);
        cxt.drawText(" Pc", 820, 550, pt);
        cxt.drawText(" =", 900, 550, pt);
        cxt.drawText(" Qc", 820, 650, pt);
        cxt.drawText(" =", 900, 650, pt);
        cxt.drawText(" Sc", 820, 750, pt);
        cxt.drawText(" =", 900, 750, pt);
        cxt.drawText(" PFc", 820, 850, pt);
        cxt.drawText(" =", 900, 850, pt);

        cxt.drawText(" 频率[Hz]:", 680, 1050, pt);

        cxt.drawText(" 不平衡度[%]:", 1060, 250, pt);
        cxt.drawText(" 不平衡度[%]:", 1060, 350, pt);

        cxt.drawText(" Psum = ", 1100, 550, pt);
        cxt.drawText(" Qsum = ", 1100, 650, pt);
        cxt.drawText(" Ssum = ", 1100, 750, pt);
        cxt.drawText(" PFav = ", 1100, 850, pt);

        cxt.drawText(" 零地电压 [V]:", 1060, 950, pt);
        cxt.drawText(" 零地电流 [A]:", 1060, 1050, pt);
    }

    /**
     * Draws the shared header of the input page and then the frame that matches the shown system's
     * wiring.
     */
    private void draw_input_public() {
        String familyName = "Times New Roman";
        Typeface font = Typeface.create(familyName, Typeface.BOLD);

        TextPaint pt = new TextPaint();
        pt.setStyle(Paint.Style.FILL);
        pt.setTypeface(font);  // 用来设置字体的

        // 1450, the rotated horizontal extent, used to centre the title.
        int ww = cxt.getHeight();
        pt.setStrokeWidth(10);
        pt.setTextSize(48f);
        pt.setColor(0xFFFFFFFF);
        cxt.drawText("精密", 10, 110, pt);
        cxt.drawText("配电", 10, 160, pt);

        pt.setTextSize(100f);
        pt.setColor(0xFFFFFF00);
        String title;
        //如果有输入2，3中的任一个，则加上第几，否则为空
        if (ipcurrent == 0) {
            if ((input[1]==0) && (input[2]==0))
                 title = "";
            else title = "第一";
            title = title + "市电";
        }
        else if (ipcurrent == 1) {
            title = "第二市电/UPS";
        }
        else{
            title = "第二UPS";
        }
        title = title+"输入信息";

        Rect rect = new Rect();
        // Measures the title at the 100-pixel text size just set, so (ww - w) / 2 centres it; e.g.
        // a 600-pixel title starts at x 425.
        pt.getTextBounds(title, 0, title.length(), rect);
        int w = rect.width();

        cxt.drawText(title, (ww - w) / 2, 160, pt);

        // The frame chosen here must match the value layout draw_all picks with the same test, or
        // values would land outside their cells.
        if (inputio[ipcurrent] == 0) {
            draw_input_io_public();         //三相四线
        } else {
            draw_input_io3_public();      //三相纯导线
        }
    }

    /**
     * Writes the four-wire values of system ipcurrent just right of the "I =", "P =" and similar
     * labels, at positions that match draw_input_io_public's grid.
     */
    private void draw_input_answer1() {

        TextPaint pt= new TextPaint();
        pt.setStyle(Paint.Style.FILL);
        Typeface font = Typeface.create("Times New Roman", Typeface.BOLD);
        pt.setTypeface(font);  // 用来设置字体的
        pt.setStyle(Paint.Style.FILL);
        pt.setTextSize(48f);
        pt.setStrokeWidth(2);
        pt.setColor(Color.WHITE);
        int k = ipcurrent;
        cxt.drawText(Ia[k], 500, 350, pt);
        cxt.drawText(Pa[k], 500, 500, pt);
        cxt.drawText(Sa[k], 500, 650, pt);
        cxt.drawText(KWh[k], 450, 800, pt);
        cxt.drawText(KVARh[k], 450, 950, pt);

        // Same 1445 width as the frame, so ww/2+500 falls just right of the right-half labels at
        // ww/2+400.
        int ww = cxt.getHeight()-5;
        cxt.drawText(Ua[k], ww/2+500, 350, pt);
        cxt.drawText(Qa[k], ww/2+500, 500,pt);
        cxt.drawText(PFa[k], ww/2+500, 650,pt);
        cxt.drawText(Hz[k], ww/2+500, 800,pt);
        cxt.drawText(ZeroV[k], ww/2+500, 950,pt);

    }

    /**
     * Writes the three-wire values into the columns laid out by draw_input_io3_public, each value
     * 40 pixels right of its phase column's "=" sign.
     */
    private void draw_input_answer3() {
        int k = ipcurrent ;

        TextPaint pt= new TextPaint();
        pt.setStyle(Paint.Style.FILL);
        Typeface font = Typeface.create("Times New Roman", Typeface.BOLD);
        pt.setTypeface(font);  // 用来设置字体的
        pt.setTextSize(36f);
        pt.setStrokeWidth(2);
        pt.setColor(Color.WHITE);
        cxt.drawText(Ia[k], 440, 250, pt);
        cxt.drawText(Ua[k], 440, 350, pt);
        cxt.drawText(Uab[k], 440, 450, pt);
        cxt.drawText(Pa[k], 440, 550, pt);
        cxt.drawText(Qa[k], 440,650, pt);
        cxt.drawText(Sa[k], 440, 750, pt);
        cxt.drawText(PFa[k], 440, 850, pt);

        cxt.drawText(Ib[k], 690, 250, pt);
        cxt.drawText(Ub[k], 690, 350, pt);
        cxt.drawText(Ubc[k], 690, 450, pt);
        cxt.drawText(Pb[k], 690, 550, pt);
        cxt.drawText(Qb[k], 690, 650, pt);
        cxt.drawText(Sb[k], 690, 750, pt);
        cxt.drawText(PFb[k], 690, 850, pt);

        cxt.drawText(Ic[k], 940, 250, pt);
        cxt.drawText(Uc[k], 940, 350, pt);
        cxt.drawText(Uca[k], 940, 450, pt);
        cxt.drawText(Pc[k], 940, 550, pt);
        cxt.drawText(Qc[k], 940, 650, pt);
        cxt.drawText(Sc[k], 940,750, pt);
        cxt.drawText(PFc[k], 940, 850, pt);

        cxt.drawText(KWh[k], 350, 950,pt);
        cxt.drawText(KVARh[k], 350, 1050,pt);
        cxt.drawText(Hz[k], 850, 1050,pt);

        cxt.drawText(NoA[k], 1300, 250,pt);
        cxt.drawText(NoV[k], 1300, 350,pt);

        cxt.drawText(Psum[k], 1250, 550, pt);
        cxt.drawText(Qsum[k], 1250, 650,pt);
        cxt.drawText(Ssum[k], 1250, 750,pt);
        cxt.drawText(PFav[k], 1250, 850,pt);

        cxt.drawText(ZeroV[k], 1300, 950,pt);
        cxt.drawText(ZeroA[k], 1300, 1050,pt);
    }

    /**
     * Draws the output page header: a title naming the shown system plus a smaller three-phase or
     * single-phase tag, centred together, and a divider line at y 200.
     */
    private void draw_output_public(){
        Typeface font = Typeface.create("Times New Roman", Typeface.BOLD);

        TextPaint pt = new TextPaint();
        pt.setStyle(Paint.Style.FILL);
        pt.setTypeface(font);
        int ww = cxt.getHeight();
        pt.setStrokeWidth(10);
        pt.setTextSize(48f);
        pt.setColor(Color.YELLOW);
        cxt.drawText("精密", 10, 110, pt);
        cxt.drawText("配电", 10, 160, pt);

        pt.setTextSize(100f);
        pt.setColor(0xFFFFFFFF);
        String title;
        // Maps opcurrent 0..5 to system 0..2; for example opcurrent 3 is system 1, single-phase
        // page.
        int sn = opcurrent / 2;
        if (sn == 0) {
            if ((output[1]==0) && (output[2]==0))
                title = "";
            else title = "第一段";
        }
        else if (sn == 1) {
            title = "第二段/(ups)";
        }
        else{
            title = "第二UPS";
        }
        title = title +"输出信息";

        Rect rect = new Rect();
        pt.getTextBounds(title, 0,title.length(), rect);
        int w1 = rect.width();
        String title31;
        // True only for even opcurrent, which marks the three-phase page.
        if (opcurrent == opcurrent/2*2)
            title31 = "(三相)";
        else
            title31 = "(单相)";

        // The tag is measured at the 48-pixel size it is drawn with, while the title was measured
        // at 100.
        pt.setTextSize(48f);
        Rect rect1 = new Rect();
        pt.getTextBounds(title31,0,title31.length(),rect1);
        int w2 = rect1.width();

        pt.setTextSize(100f);
        // Centres the title and tag as one block: with w1 = 500 and w2 = 150 the title starts at
        // (1450 - 650) / 2 = 400 and the tag at 900.
        cxt.drawText(title, (ww - w1 - w2) / 2, 160, pt);

        pt.setColor(0xFFFFFF00);
        pt.setTextSize(48f);
        cxt.drawText(title31, (ww - w1 - w2) / 2+w1, 160, pt);

        pt.setStrokeWidth(2);
        cxt.drawLine(5, 200, ww, 200, pt);

    }

    /**
     * Draws one three-phase loop box: four columns (label, then phases R, S, T) by three rows
     * (header, current, power or load), taking values for loop `number` from the shown system's
     * slots.
     */
    private void draw_output_answer3_unit(int number,int x,int y,int width,int height,int bkcolor){
        int k = number;
        Typeface font = Typeface.create("Times New Roman", Typeface.BOLD);
        TextPaint pt= new TextPaint();
        pt.setStyle(Paint.Style.FILL);
        pt.setTypeface(font);  // 用来设置字体的
        pt.setColor(bkcolor);
        cxt.drawRect(x,y,x+width,y+height,pt);
        // For the 480×280 box used by draw_output_answer3, xx is 120 and yy about 93.3.
        float xx = width/4.0f;
        float yy = height/3.0f;
        pt.setColor(0xFF008080);
        cxt.drawRect(x+xx,y,x+2.0f*xx,y+height,pt);
        pt.setColor(0xFF008800);
        cxt.drawRect(x+2.0f*xx,y,x+3.0f*xx,y+height,pt);
        pt.setColor(0xFF880088);
        cxt.drawRect(x+3.0f*xx,y,x+width,y+height,pt);

        pt.setColor(Color.YELLOW);
        pt.setStrokeWidth(2);
        cxt.drawLine(x, y, x+width, y, pt);
        cxt.drawLine(x, y, x, y+height, pt);
        cxt.drawLine(x, y+height, x+width, y+height, pt);
        cxt.drawLine(x+width, y, x+width, y+height, pt);

        cxt.drawLine(x, y+yy, x+width, y+yy, pt);
        cxt.drawLine(x, y+2.0f*yy, x+width, y+2.0f*yy, pt);

        pt.setStrokeWidth(1);
        pt.setColor(Color.WHITE);
        pt.setTextSize(36f);

        String title = "R相";
        Rect rect = new Rect();
        pt.getTextBounds(title, 0,title.length(), rect);
        int w2 = rect.width();
        int h2 = rect.height();
        // Baseline that centres text vertically in a row: with yy 93.3 and a 27-pixel glyph box,
        // y2 = 93.3 - 33.2 = 60.1 from the row top.
        float y2 = yy - (yy-h2)/2;
        cxt.drawText("R相", x+xx+(xx-w2)/2.0f,y+y2, pt);
        cxt.drawText("S相", x+2.0f*xx+(xx-w2)/2.0f,y+y2, pt);
        cxt.drawText("T相", x+3.0f*xx+(xx-w2)/2.0f,y+y2, pt);

        cxt.drawText("电流[A]", x+2, y+yy+y2, pt);
        if (func == 0x4500)
            cxt.drawText("功率[KW]", x+2, y+2.0f*yy+y2, pt);
        else
            cxt.drawText("负载[%]", x+2, y+2.0f*yy+y2, pt);

        pt.setColor(Color.BLUE);
        // Loop numbers are shown 1-based with three digits, so number 0 becomes DF001.
        title = String.format("DF%03d", number + 1);
        Rect rect1 = new Rect();
        pt.getTextBounds(title, 0,title.length(), rect1);
        w2 = rect1.width();
        cxt.drawText(title, x+(xx-w2)/2.0f,y+y2, pt);

        pt.setColor(Color.WHITE);

        for(int i=0;i<3;i++){
            // Phase i of loop k lives at slot k*3+i; opCell turns a slot past the end into an
            // empty cell.
            title = opCell(opCurrent[opcurrent/2], k*3+i);
            Rect rect2 = new Rect();
            pt.getTextBounds(title, 0,title.length(), rect2);
            w2 = rect2.width();
            cxt.drawText(title, x+(i+1)*xx+(xx-w2)/2.0f,y+yy+y2, pt);

            title = opCell(opLoad[opcurrent/2], k*3+i);
            Rect rect3 = new Rect();
            pt.getTextBounds(title, 0,title.length(), rect3);
            w2 = rect3.width();
            cxt.drawText(title, x+(i+1)*xx+(xx-w2)/2.0f,y+2.0f*yy+y2, pt);
        }

    }

    /**
     * Lays out one box per three-phase loop of the shown system and stops after output3 boxes.
     */
    private void draw_output_answer3(){
        int num = output3[opcurrent/2];

        int xgap = 3;
        int ygap = 10;
        int xnum, ynum;
        // One, two and four loops get special grids; every other count uses three columns.
        if(num==1){
            xnum = 1; ynum = 1;
        }
        else if(num == 2){
            xnum = 2; ynum = 1;
            xgap = 20;
        }
        else if(num == 4){
            xnum = 2; ynum = 2;
            xgap = 20;
            ygap = 20;
        }
        else{
            // ynum is num/3 rounded up, capped at 3 rows, so at most nine boxes are shown; num 0
            // gives ynum 0 and draws nothing.
            xnum = 3; ynum = (num+2)/3;
            if(ynum>3) ynum = 3;
            if(ynum<3) ygap = 20;
        }
        // Centres the grid in the 1450 width: for five loops, startx = (1450 - (3*480 + 2*3)) / 2
        // = 2, and two rows give starty = (870 - 580) / 2 = 145.
        int startx = (1450 - (xnum*480+(xnum-1)*xgap))/2;
        int starty = (870 - (ynum*280+(ynum-1)*ygap))/2;

        int width = 480; int height = 280;

        // Shifts the grid below the header line at y 200.
        starty += 210;

        int k = 0;
        int k1;

        for(int j=0;j<ynum;j++)
            for(int i=0;i<xnum;i++) {
                k1 = k + 1;
                draw_output_answer3_unit(k, startx + i * (width + xgap), starty + j * (height + ygap), width, height,0xff888888);
                // Returns after drawing the num-th box, so a partly filled last row leaves its
                // remaining cells empty.
                if (k1 >= num) return;
                k = k1;
            }
        return;
    }

    /**
     * Draws one row of `number` single-phase loops after a 150-pixel label column, each loop
     * column xwidth wide, starting at loop offset startk within the system's single-phase loops.
     */
    private void draw_output_answer1_unit(int startk,int number,int x,int y,int xwidth,int height,int bkcolor){
        Typeface font = Typeface.create("Times New Roman", Typeface.BOLD);

        TextPaint pt = new TextPaint();
        pt.setStyle(Paint.Style.FILL);
        pt.setTypeface(font);
        int title_width=150;
        pt.setColor(bkcolor);
        // Background spans the label column plus all loop columns.
        cxt.drawRect(x, y, x + title_width + number*xwidth, y + height, pt);
        float f,yy;
        f = xwidth;
        yy = height/3.0f;

        pt.setStrokeWidth(1);
        pt.setColor(Color.WHITE);
        pt.setTextSize(36f);

        String title = "电流[A]";
        Rect rect = new Rect();
        pt.getTextBounds(title, 0,title.length(), rect);
        int w2 = rect.width();
        int h2 = rect.height();
        float y2 = yy - (yy-h2)/2;

        cxt.drawText("电流[A]", x+2, y+yy+y2, pt);

        if (func == 0x4500)
            cxt.drawText("功率[KW]", x+2, y+2.0f*yy+y2, pt);
        else
            cxt.drawText("负载[%]", x+2, y+2.0f*yy+y2, pt);

        // Single-phase loops follow the three-phase ones, so their numbering and slots are offset
        // by the three-phase loop count.
        int index = output3[opcurrent/2];
        int k = startk;
        int startx=x+title_width;
        for(int i=0;i<number;i++){
            // Even columns get a teal fill with white text and odd columns the row background with
            // black text, so adjacent loops stay distinguishable.
            if(i==i/2*2)
                pt.setColor(0xFF008080);
            else
                pt.setColor(bkcolor);
            cxt.drawRect(startx, y, startx+xwidth, y+height, pt);
            if (i==i/2*2) {
                pt.setColor(Color.WHITE);
            }
            else
                pt.setColor(Color.BLACK);

            // With three three-phase loops, the first single-phase column (k 0, i 0) is labelled
            // DF004.
            title = String.format("DF%03d", index+1+k+i);
            Rect rect1 = new Rect();
            pt.getTextBounds(title, 0,title.length(), rect1);
            int w1 = rect1.width();
            cxt.drawText(title, startx+(xwidth-w1)/2 ,y+y2, pt);

            // Reads after the three-phase triples: with output3 = 3 the first single-phase loop
            // reads slot 9.
            title = opCell(opCurrent[opcurrent/2], index*3+k+i);
            Rect rect2 = new Rect();
            pt.getTextBounds(title, 0,title.length(), rect2);
            w2 = rect2.width();
            cxt.drawText(title, startx+(xwidth-w2)/2 ,y+yy+y2, pt);

            title = opCell(opLoad[opcurrent/2], index*3+k+i);
            Rect rect3 = new Rect();
            pt.getTextBounds(title, 0,title.length(), rect3);
            w2 = rect3.width();
            cxt.drawText(title, startx+(xwidth-w2)/2 ,y+2.0f*yy+y2, pt);
            startx += xwidth;
        }
        pt.setColor(Color.YELLOW);
        pt.setStrokeWidth(2);
        int width = number*xwidth+150;
        cxt.drawLine(x, y, x+width, y, pt);
        cxt.drawLine(x, y, x, y+height, pt);
        cxt.drawLine(x, y+height, x+width, y+height, pt);
        cxt.drawLine(x+width, y, x+width, y+height, pt);

        cxt.drawLine(x, y+yy, x+width, y+yy, pt);
        cxt.drawLine(x, y+2.0f*yy, x+width, y+2.0f*yy, pt);

    }

    /**
     * Returns an empty string for an index outside the array, so loops beyond the 72 stored slots
     * show blank cells instead of throwing.
     */
    private String opCell(String[] values, int i) {
        if (i < 0 || i >= values.length) return "";
        return values[i];
    }

    /**
     * Splits the shown system's single-phase loops into rows of up to ten and draws each row with
     * draw_output_answer1_unit.
     */
    private void draw_output_answer1(){
        int num = output1[opcurrent/2];
        int ygap = 10;
        int ynum;
        // Rows are num/10 rounded up and capped at three, so at most 30 loops are shown; e.g. 23
        // loops give rows of 10, 10 and 3.
        ynum = (num+9)/10;
        if(ynum>3) ynum = 3;
        int startx;
        // A single row is centred, e.g. five loops start at (1454 - (5*130 + 150)) / 2 = 327; full
        // rows are 10*130 + 150 = 1450 wide and start at the edge.
        if(ynum == 1)
            startx = (1454 - (num*130+150))/2;
        else
            startx = 2;

        int height = 280;
        int xwidth = 130;

        // For three rows, (870 - (3*280 + 2*10)) / 2 = 5, so the block starts at y 215 after the
        // header offset.
        int starty = (870 - (ynum*280+(ynum-1)*ygap))/2;
        starty += 210;
        int number;
        for(int j=0;j<ynum;j++){
            // Each row starts ten loops after the previous one and the last row holds the
            // remainder.
            int startk = j*10;
            if((j+1)*10>num)
                number = num - j*10;
            else
                number = 10;

            draw_output_answer1_unit(startk,number,startx,starty+j*(height+ygap),xwidth, height,0xff888888);
        }

        return;
    }

    /**
     * Switches to the input page; stored readings are kept, so the last values show at once.
     */
    public void show_input() {
        showIP = 1;
        invalidate();
    }

    /**
     * Switches to the output page without changing opcurrent.
     */
    public void show_output() {
            showIP = 0;
            invalidate();
    }

    /**
     * Steps to the next page: on the input page to the next system whose input bit is set, on the
     * output page to the next opcurrent whose system exists and whose page has at least one loop.
     */
    public void show_data() {
        if (showIP == 1) {
            ipcurrent++;
            if (ipcurrent == 3) ipcurrent = 0;
            // Advances only past systems without input; it stops at the first index whose input
            // flag is 1, wrapping from 2 to 0.
            while (input[ipcurrent] == 0) {
                ipcurrent++;
                if (ipcurrent == 3) ipcurrent = 0;
            }
        } else {
            opcurrent++;
            if (opcurrent == 6) opcurrent = 0;
            while(true){
                if(output[opcurrent/2] == 0) {
                    opcurrent++;
                    if (opcurrent == 6) opcurrent = 0;
                    continue;
                }
                if(opcurrent==(opcurrent/2)*2) {    //三相
                    // An even opcurrent is at most 4, so its increment reaches at most 5 and needs
                    // no wrap back to 0.
                    if(output3[opcurrent / 2] <= 0) {
                        opcurrent++;
                        continue;
                    }
                }
                else{                               //单相
                    // Example: system 0 has two three-phase and no single-phase loops, system 1 is
                    // absent and system 2 has only single-phase loops; from 0 the search passes 1,
                    // 2, 3 and 4 and stops at 5.
                    if(output1[opcurrent / 2] <= 0) {
                        opcurrent++;
                        if (opcurrent == 6) opcurrent = 0;
                        continue;
                    }
                }

                break;
            }
        }
        invalidate();
    }


    /**
     * Rebuilds the whole buffer for the current page; it is called from onDraw before the buffer
     * is copied to the screen.
     */
    private void draw_all(){
        //清除缓冲区上次所画的图
        if (cxt != null) {
            Paint paint = new Paint();
            // CLEAR mode sets every pixel to transparent, so nothing from the previous page
            // survives.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            cxt.drawPaint(paint);
        }

        // Before the first configuration reply the buffer stays transparent and the view shows
        // nothing.
        if (rate_data_enable == 0)
            return;

        cxt.save();
        // Turns the portrait buffer into a landscape drawing space: a point (x, y) lands at bitmap
        // pixel (1080 - y, x), so layouts use x up to 1450 and y up to 1080.
        cxt.translate(cxt.getWidth(), 0);
        cxt.rotate(90);

        if (showIP==1) {
            draw_input_public();
            // Same wiring test as draw_input_public, keeping values aligned with the frame drawn
            // there.
            if (inputio[ipcurrent] == 0) {
                draw_input_answer1();   //三相四线
            }

            else {
                draw_input_answer3();   //三相纯导线
            }
        }
        else  {

            draw_output_public();
            // Even opcurrent selects the three-phase boxes, odd the single-phase rows.
            if(opcurrent==opcurrent/2*2) {    //三相
                draw_output_answer3();
            }
            else{                               //单相
                draw_output_answer1();
            }

        }
        // Undoes the rotation so the next clear and the next draw_all start from the unrotated
        // canvas.
        cxt.restore();
    }

    /**
     * Draws a yellow band across the bottom of the landscape space with the current input and
     * output selection state and its decoded flags as text.
     */
    private void draw_test(){

        Typeface font = Typeface.create("Times New Roman", Typeface.NORMAL);
        TextPaint pt= new TextPaint();
        pt.setStyle(Paint.Style.FILL);
        pt.setTypeface(font);  // 用来设置字体的
        pt.setStrokeWidth(2);
        String title;

        int ww = cxt.getHeight();
        pt.setColor(Color.YELLOW);
        cxt.drawRect(0,880,ww,1080,pt);
        pt.setColor(Color.BLUE);
        pt.setTextSize(48f);
        title = String.format("ipc = %d,input = %d,io = %d",ipcurrent,input[ipcurrent],inputio[ipcurrent]);
        cxt.drawText("AA##"+title+"##BB", 50, 960, pt);
        // Reads the flags of the system behind opcurrent, matching how the output pages index
        // them.
        int ii= opcurrent/2;
        title = String.format("opc = %d,output = %d,33 = %d, 11= %d",opcurrent,output[ii],output3[ii],output1[ii]);
        cxt.drawText("AA##"+title+"##BB", 50, 1020, pt);
        title = String.format(" showIP = %d", showIP);
        cxt.drawText("AA##"+title+"##BB", 50, 1060, pt);


    }


    /**
     * Redraws the buffer and copies it onto the view with uniform scaling, centred along the axis
     * that has room to spare.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        draw_all();

        if (mBitmap != null) {
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            int width = mBitmap.getWidth();
            int height = mBitmap.getHeight();
            int newWidth = canvas.getWidth();
            int newHeight = canvas.getHeight();

            float scaleWight = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;
            float start_x = 0,xx;
            float start_y = 0, yy;
            // Uses the smaller scale for both axes so the buffer keeps its shape: for a 540×1000
            // view, 0.5 beats 0.69, the image becomes 540×725 and start_y is (1000 - 725) / 2 =
            // 137.5.
            if (scaleWight < scaleHeight) {
                scaleHeight = scaleWight;
                xx = newWidth;
                yy = height *scaleHeight;
                start_y = (newHeight-height * scaleHeight)/2;
            }
            else{
                scaleWight = scaleHeight;
                yy = newHeight;
                xx = width * scaleWight;
                start_x = (newWidth-width * scaleWight)/2;
            }
            // A new scaled bitmap is created from the buffer on every draw and then drawn whole
            // into the destination rectangle.
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWight, scaleHeight);
            // 得到新的图片
            Bitmap res= Bitmap.createBitmap(mBitmap, 0, 0,
                    width, height, matrix, true);
            Rect mSrcRect = new Rect(0, 0, res.getWidth(), res.getHeight());// 图片源
            Rect mDestRect = new Rect((int)start_x, (int)start_y,(int)(start_x+xx), (int)(start_y + yy));// 屏幕坐标
            canvas.drawBitmap(res, mSrcRect, mDestRect, paint);
        }
    }
}
