/*
 * Custom view that shows power readings for three sources on a fixed 1080 by 1450 offscreen
 * bitmap, either as an input page or as an output-circuit page. Callers pass in text replies:
 * rtdata decodes status words per source and turns drawing on, qadata stores 32 measured fields
 * for one source, and opdata stores pairs of circuit current and load. show_input, show_output and
 * show_data choose the page and the source, which are held in showIP, ipcurrent and opcurrent. A
 * background thread asks for a redraw every sleep_time ms. Each onDraw then clears the bitmap,
 * draws the chosen page rotated 90 degrees and scales the result to fit the view.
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
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

public class Cabinet extends View {
    /**
     * Canvas over mBitmap; every draw_* method paints through it, and only onDraw touches the
     * view's own canvas.
     */
    private Canvas cxt;
    private Bitmap mBitmap = null;
    /**
     * 1 selects the input page and 0 the output page; draw_all and show_data branch on it.
     */
    private int showIP;

    /**
     * Measured values per source, indexed 0 to 2 and filled by qadata. They are stored as the
     * received text and drawn verbatim, with no parsing.
     */
    private String PFa[];
    private String PFb[];
    private String PFc[];
    private String Ia[];
    private String Ib[];
    private String Ic[];
    private String Ua[];
    private String Ub[];
    private String Uc[];
    private String Pa[];
    private String Pb[];
    private String Pc[];
    private String Qa[];
    private String Qb[];
    private String Qc[];
    private String Sa[];
    private String Sb[];
    private String Sc[];
    private String Hz[];
    private String Uab[];
    private String Ubc[];
    private String Uca[];
    private String PFav[];
    private String Psum[];
    private String Qsum[];
    private String Ssum[];
    private String ZeroA[];
    private String ZeroV[];
    private String NoA[];
    private String NoV[];
    private String KWh[];
    private String KVARh[];
    /**
     * Indexed [source][slot] with 72 slots. Three-phase circuit k uses slots 3k to 3k+2.
     * Single-phase circuits follow from slot 3 × output3[source]; for example, with two
     * three-phase circuits the first single-phase one is in slot 6.
     */
    private String opCurrent[][];
    private String opLoad[][];
    /**
     * Flags and circuit counts per source, decoded by rtdata; show_data and the draw methods read
     * them to skip sources and to pick layouts.
     */
    private int[] input;
    private int[] inputio;
    private int[] output;
    private int[] output3;
    private int[] output1;
    /**
     * Stays 0 until rtdata accepts a reply; while it is 0, draw_all leaves the bitmap cleared.
     */
    private int rate_data_enable;
    /**
     * Source index, 0 to 2, shown on the input page.
     */
    private int ipcurrent;
    /**
     * Output page index, 0 to 5; see rtdata for how it packs source and page.
     */
    private int opcurrent;
    /**
     * Set by rtdata; when it equals 0x4500 the output units show a different label on their second
     * value row.
     */
    private int func;
    private int sleep_time;

    private Thread thread;

    public Cabinet(Context context) {
        this(context, null);
    }

    public Cabinet(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other constructors chain to this one, which allocates the bitmap and arrays and starts
     * the refresh thread.
     */
    public Cabinet(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int i, j;

        // The bitmap size is fixed whatever the view size; after the 90-degree rotation in
        // draw_all, the drawing code treats it as 1450 wide and 1080 tall.
        mBitmap = Bitmap.createBitmap(1080, 1450, Bitmap.Config.ARGB_8888);
        cxt = new Canvas(mBitmap);

        PFa = new String[3];
        PFb = new String[3];
        PFc = new String[3];
        Ia = new String[3];
        Ib = new String[3];
        Ic = new String[3];
        Ua = new String[3];
        Ub = new String[3];
        Uc = new String[3];
        Pa = new String[3];
        Pb = new String[3];
        Pc = new String[3];
        Qa = new String[3];
        Qb = new String[3];
        Qc = new String[3];
        Sa = new String[3];
        Sb = new String[3];
        Sc = new String[3];
        Hz = new String[3];
        Uab = new String[3];
        Ubc = new String[3];
        Uca = new String[3];
        PFav = new String[3];
        Psum = new String[3];
        Qsum = new String[3];
        Ssum = new String[3];
        ZeroA = new String[3];
        ZeroV = new String[3];
        NoA = new String[3];
        NoV = new String[3];
        KWh = new String[3];
        KVARh = new String[3];
        // 72 slots per source cap how many circuit pairs opdata can store.
        opCurrent = new String[3][72];
        opLoad = new String[3][72];

        // Every text starts as "0.0", so the drawing code has a string to draw before any qadata
        // or opdata reply arrives.
        for (i = 0; i < 3; i++)
            PFa[i] = PFb[i] = PFc[i] = Ia[i] = Ib[i] = Ic[i] = Ua[i] = Ub[i] = Uc[i]
                    = Pa[i] = Pb[i] = Pc[i] = Qa[i] = Qb[i] = Qc[i] = Sa[i] = Sb[i] = Sc[i] = Hz[i]
                    = Uab[i] = Ubc[i] = Uca[i] = PFav[i] = Psum[i] = Qsum[i] = Ssum[i]
                    = ZeroA[i] = ZeroV[i] = NoA[i] = NoV[i] = KWh[i] = KVARh[i] = "0.0";
        for (i = 0; i < 3; i++)
            for (j = 0; j < 72; j++)
                opCurrent[i][j] = opLoad[i][j] = "0.0";

        // The input page is shown first.
        showIP = 1;
        rate_data_enable = 0;

        input = new int[3];
        inputio = new int[3];
        output = new int[3];
        output3 = new int[3];
        output1 = new int[3];

        for (i = 0; i < 3; i++)
            input[i] = inputio[i] = output[i] = output3[i] = output1[i] = 0;

        ipcurrent = opcurrent = 0;
        func = 0;

        // Redraw period in milliseconds for the refresh thread.
        sleep_time = 300;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends when onDetachedFromWindow interrupts the thread.
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        Thread.sleep(sleep_time);
                    } catch (InterruptedException e) {
                        // Thread.sleep clears the interrupt flag when it throws, so the while test
                        // would not see the interrupt; this break is what ends the loop.
                        break;
                    }
                    // postInvalidate may be called off the UI thread, so the redraw runs on the UI
                    // thread.
                    postInvalidate();
                }
            }
        });
        // Only the constructor starts this thread, so once interrupted it stays stopped.
        thread.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Interrupting the sleeping thread makes sleep throw, which ends the refresh loop.
        thread.interrupt();
    }

    /**
     * Decodes a status reply. The first character of str is dropped, the rest is split on commas,
     * and fields 1 to 3 must be integers, one per source (field 0 is not read). A non-integer
     * field makes parseInt throw, and str needs at least one character for substring(1).
     */
    public void rtdata(String str, int fun) {
        int i;
        func = fun;
        String buf[] = str.substring(1).split(",");
        // With fewer than four fields, nothing changes, including rate_data_enable.
        if (buf.length < 4) return;

        // 状态字: bit18 输入, bit17 输入类型, bit16 输出, bit8-15 三相回路数, bit0-7 单相回路数
        for (i = 0; i < 3; i++) {
            // Example: bp = 328195 (0x50203) gives input 1, inputio 0, output 1, output3 2 and
            // output1 3.
            int bp = Integer.parseInt(buf[i + 1]);
            input[i] = (bp >> 18) & 1;
            inputio[i] = (bp >> 17) & 1;
            output[i] = (bp >> 16) & 1;
            output3[i] = (bp >> 8) & 0xff;
            output1[i] = bp & 0xff;
        }

        // ipcurrent becomes the first source with its input bit set; if no source has it,
        // ipcurrent keeps its previous value.
        for (i = 0; i < 3; i++)
            if (input[i] == 1) {
                ipcurrent = i;
                break;
            }
        // If no output bit is set, opcurrent keeps its previous value. The chosen single-phase
        // page may hold no circuits; in that case draw_output_answer1 draws no rows until
        // show_data moves on.
        for (i = 0; i < 3; i++)
            if (output[i] == 1) {
                // opcurrent packs the source as opcurrent / 2 and the page as its parity: even is
                // the three-phase page, odd the single-phase page. Here i = 0, 1, 2 gives 1, 3, 5,
                // the single-phase page of source i.
                opcurrent = i * 2 + 1;
                break;
            }

        // From the next frame on, draw_all draws the pages.
        rate_data_enable = 1;
    }

    /**
     * Stores 32 comma-separated fields, after the first character, into source ip, which must be 0
     * to 2. An empty reply or one with fewer than 32 fields keeps the old values. Extra fields are
     * ignored.
     */
    public void qadata(String str, int ip) {
        if (str.isEmpty()) return;
        String buf[] = str.substring(1).split(",");
        if (buf.length < 32) return;

        Ia[ip] = buf[0];
        Ib[ip] = buf[1];
        Ic[ip] = buf[2];
        NoA[ip] = buf[3];
        Ua[ip] = buf[4];
        Ub[ip] = buf[5];
        Uc[ip] = buf[6];
        NoV[ip] = buf[7];
        Uab[ip] = buf[8];
        Ubc[ip] = buf[9];
        Uca[ip] = buf[10];
        Pa[ip] = buf[11];
        Pb[ip] = buf[12];
        Pc[ip] = buf[13];
        Psum[ip] = buf[14];
        Qa[ip] = buf[15];
        Qb[ip] = buf[16];
        Qc[ip] = buf[17];
        Qsum[ip] = buf[18];
        Sa[ip] = buf[19];
        Sb[ip] = buf[20];
        Sc[ip] = buf[21];
        Ssum[ip] = buf[22];
        PFa[ip] = buf[23];
        PFb[ip] = buf[24];
        PFc[ip] = buf[25];
        PFav[ip] = buf[26];
        KWh[ip] = buf[27];
        KVARh[ip] = buf[28];
        Hz[ip] = buf[29];
        ZeroV[ip] = buf[30];
        ZeroA[ip] = buf[31];

        // invalidate, unlike postInvalidate, is meant for the UI thread, so this method and opdata
        // are expected to be called there.
        invalidate();
    }

    /**
     * Stores current and load pairs for source ip. Field 2k goes to opCurrent and field 2k+1 to
     * opLoad in slot k. The last field is left out of the count, and slots beyond the pairs
     * received keep their old text.
     */
    public void opdata(String str, int ip) {
        int i;
        // A "(NAK" or empty reply leaves the previous circuit values untouched.
        if (str.isEmpty() || str.equals("(NAK")) return;
        String buf[] = str.substring(1).split(",");
        int n = buf.length - 1;

        // Example: "(1.2,30,0.8,25,X" splits into 5 fields, so n = 4 and two pairs are stored in
        // slots 0 and 1. With six fields, n = 5 and 5 / 2 = 2, so the sixth field is not used.
        for (i = 0; i < n / 2; i++) {
            opCurrent[ip][i] = buf[i * 2];
            opLoad[ip][i] = buf[i * 2 + 1];
        }
        invalidate();
    }

    /**
     * Draws the frame and labels of the input layout used when inputio is 0. It has five rows of
     * 150 px from y 250 to 1000 in two halves, and draw_input_answer1 fills in the values.
     */
    private void draw_input_io_public() {
        Typeface tf = Typeface.create("Times New Roman", Typeface.BOLD);
        TextPaint mPaint = new TextPaint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTypeface(tf);

        mPaint.setStrokeWidth(2);

        // cxt.getHeight() is 1450, which after the rotation is the horizontal extent, so width is
        // 1445.
        int width = cxt.getHeight() - 5;

        mPaint.setColor(Color.YELLOW);
        cxt.drawLine(5, 250, width, 250, mPaint);
        cxt.drawLine(5, 250, 5, 1000, mPaint);
        cxt.drawLine(width, 250, width, 1000, mPaint);
        cxt.drawLine(5, 1000, width, 1000, mPaint);

        cxt.drawLine(5, 400, width, 400, mPaint);
        cxt.drawLine(5, 550, width, 550, mPaint);
        cxt.drawLine(5, 700, width, 700, mPaint);
        cxt.drawLine(5, 850, width, 850, mPaint);
        cxt.drawLine(5, 1000, width, 1000, mPaint);
        // The centre divider sits at x 722, the same offset that draw_input_answer1 adds for its
        // right column.
        cxt.drawLine(width / 2, 250, width / 2, 1000, mPaint);

        mPaint.setColor(Color.WHITE);

        mPaint.setTextSize(48);
        cxt.drawText("\u95bb\ue76e\u62f7      \u6fde\u8fbe\u62f7    [A]: ", 50, 350, mPaint);
        cxt.drawText("\u95ba\u581d\ue62f\u6fee\u6da2\u5d1d\u9414\u54c4\u82b3 [KW]: ", 50, 500, mPaint);
        cxt.drawText("\u941f\u6b0f\u68d7\u5a40\ue048\u5d1d\u9414\u54c4\u82b3 [KVA]: ", 50, 650, mPaint);
        cxt.drawText("\u95ba\u581d\ue62f\u6fee\u6da2\u60bd\u6d63\u51a8\u53b4 [KWh]: ", 50, 800, mPaint);
        cxt.drawText("\u95ba\u51aa\u59f4\u6fee\u6da2\u60bd\u6d63\u51a8\u53b4 [KVARh]:", 50, 950, mPaint);

        cxt.drawText("I =", 400, 350, mPaint);
        cxt.drawText("P =", 400, 500, mPaint);
        cxt.drawText("S =", 400, 650, mPaint);

        cxt.drawText("\u95bb\ue76e\u62f7        \u95b8\u6a48\u62f7    [V]:", 50 + width / 2, 350, mPaint);
        cxt.drawText("\u95ba\u51aa\u59f4\u6fee\u6da2\u5d1d\u9414\u54c4\u82b3[KVAR]:", 50 + width / 2, 500, mPaint);
        cxt.drawText("\u95b8\u65c2\u5593\u5bb8\u5978\u5d36\u9418\u7535\ue631  : ", 50 + width / 2, 650, mPaint);
        cxt.drawText("\u59ab\u7248\u57b9\u5bb8\u7ce9Hz]:  ", 50 + width / 2, 800, mPaint);
        cxt.drawText("\u95c2\u55da\u6cdb\u5a40\u64ae\u60bd\u95c8\u6d98\u7afe [V]:", 50 + width / 2, 950, mPaint);

        cxt.drawText(" U =", 400 + width / 2, 350, mPaint);
        cxt.drawText(" Q =", 400 + width / 2, 500, mPaint);
        cxt.drawText("PF =", 380 + width / 2, 650, mPaint);
    }

    /**
     * Draws the three-phase input table used when inputio is 1. It has phase columns A, B and C,
     * value rows 100 px apart and a right-hand panel for totals; draw_input_answer3 writes the
     * values at matching positions.
     */
    private void draw_input_io3_public() {
        Typeface tf = Typeface.create("Times New Roman", Typeface.BOLD);
        TextPaint mPaint = new TextPaint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTypeface(tf);

        mPaint.setStrokeWidth(2);

        // The phase bands span x 300 to 550, 550 to 800 and 800 to 1050. Their values are drawn
        // 140 px in from each band's left edge (440, 690, 940).
        mPaint.setColor(0xFF008080);
        cxt.drawRect(300, 200, 550, 880, mPaint);
        mPaint.setColor(0xFF008800);
        cxt.drawRect(550, 200, 800, 880, mPaint);
        mPaint.setColor(0xFF880088);
        cxt.drawRect(800, 200, 1050, 880, mPaint);
        mPaint.setColor(Color.YELLOW);

        int width = cxt.getHeight() - 5;
        cxt.drawLine(5, 200, width, 200, mPaint);
        cxt.drawLine(5, 200, 5, 1060, mPaint);
        cxt.drawLine(width, 200, width, 1060, mPaint);
        cxt.drawLine(5, 1060, width, 1060, mPaint);

        cxt.drawLine(5, 280, width, 280, mPaint);

        cxt.drawLine(5, 380, width, 380, mPaint);
        cxt.drawLine(5, 480, width, 480, mPaint);
        cxt.drawLine(5, 580, width, 580, mPaint);
        cxt.drawLine(5, 680, width, 680, mPaint);
        cxt.drawLine(5, 780, width, 780, mPaint);
        cxt.drawLine(5, 880, width, 880, mPaint);
        cxt.drawLine(5, 980, width, 980, mPaint);
        // The two bottom rows are split at x 650, leaving space on the right for the frequency
        // value at x 850.
        cxt.drawLine(650, 880, 650, 1060, mPaint);

        // Everything right of x 1050 is the totals panel; its values go at x 1250 or 1300.
        cxt.drawLine(1050, 200, 1050, 1060, mPaint);

        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(36);
        cxt.drawText(" \u95bb\u2541\u645c\u93c1\u7a3f\u00f9\u951f\ufffd     [A]:", 10, 250, mPaint);
        cxt.drawText(" \u95bb\u2541\u645c\u93c1\u6401\u5d22\u951f\ufffd     [V]:", 10, 350, mPaint);
        cxt.drawText(" \u7f01\u6350\u6cd5\u93c1\u6401\u5d22\u951f\ufffd     [V]:", 10, 450, mPaint);
        cxt.drawText(" \u95ba\u581d\ue62f\u6fee\u6da2\u5d1d\u9414\u54c4\u82b3 [KW]:", 10, 550, mPaint);
        cxt.drawText(" \u95ba\u51aa\u59f4\u6fee\u6da2\u5d1d\u9414\u54c4\u82b3 [KVAR]:", 10, 650, mPaint);
        cxt.drawText(" \u941f\u6b0f\u68d7\u5a40\ue048\u5d1d\u9414\u54c4\u82b3 [KVA]:", 10, 750, mPaint);
        cxt.drawText(" \u95b8\u65c2\u5593\u5bb8\u5978\u5d36\u9418\u7535\ue631  :", 10, 850, mPaint);
        cxt.drawText(" \u95ba\u581d\ue62f\u6fee\u6da2\u60bd\u6d63\u51a8\u53b4 [KWh]:", 10, 950, mPaint);
        cxt.drawText(" \u95ba\u51aa\u59f4\u6fee\u6da2\u60bd\u6d63\u51a8\u53b4 [KVARh]:", 10, 1050, mPaint);

        cxt.drawText(" Ia", 320, 250, mPaint);
        cxt.drawText(" =", 400, 250, mPaint);
        cxt.drawText(" Ua", 320, 350, mPaint);
        cxt.drawText(" =", 400, 350, mPaint);
        cxt.drawText(" Uab", 320, 450, mPaint);
        cxt.drawText(" =", 400, 450, mPaint);
        cxt.drawText(" Pa", 320, 550, mPaint);
        cxt.drawText(" =", 400, 550, mPaint);
        cxt.drawText(" Qa", 320, 650, mPaint);
        cxt.drawText(" =", 400, 650, mPaint);
        cxt.drawText(" Sa", 320, 750, mPaint);
        cxt.drawText(" =", 400, 750, mPaint);
        cxt.drawText(" PFa", 320, 850, mPaint);
        cxt.drawText(" =", 400, 850, mPaint);

        cxt.drawText(" Ib", 570, 250, mPaint);
        cxt.drawText(" =", 650, 250, mPaint);
        cxt.drawText(" Ub", 570, 350, mPaint);
        cxt.drawText(" =", 650, 350, mPaint);
        cxt.drawText(" Ubc", 570, 450, mPaint);
        cxt.drawText(" =", 650, 450, mPaint);
        cxt.drawText(" Pb", 570, 550, mPaint);
        cxt.drawText(" =", 650, 550, mPaint);
        cxt.drawText(" Qb", 570, 650, mPaint);
        cxt.drawText(" =", 650, 650, mPaint);
        cxt.drawText(" Sb", 570, 750, mPaint);
        cxt.drawText(" =", 650, 750, mPaint);
        cxt.drawText(" PFb", 570, 850, mPaint);
        cxt.drawText(" =", 650, 850, mPaint);

        cxt.drawText(" Ic", 820, 250, mPaint);
        cxt.drawText(" =", 900, 250, mPaint);
        cxt.drawText(" Uc", 820, 350, mPaint);
        cxt.drawText(" =", 900, 350, mPaint);
        cxt.drawText(" Uca", 820, 450, mPaint);
        cxt.drawText(" =", 900, 450, mPaint);
        cxt.drawText(" Pc", 820, 550, mPaint);
        cxt.drawText(" =", 900, 550, mPaint);
        cxt.drawText(" Qc", 820, 650, mPaint);
        cxt.drawText(" =", 900, 650, mPaint);
        cxt.drawText(" Sc", 820, 750, mPaint);
        cxt.drawText(" =", 900, 750, mPaint);
        cxt.drawText(" PFc", 820, 850, mPaint);
        cxt.drawText(" =", 900, 850, mPaint);

        cxt.drawText(" \u59ab\u7248\u57b9\u5bb8\u7ce9Hz]:", 680, 1050, mPaint);
        cxt.drawText(" \u5a11\u64b3\u79f4\u95bd\u2543\u60b0\u9225\u51b2\ue18a[%]:", 1060, 250, mPaint);
        cxt.drawText(" \u5a11\u64b3\u79f4\u95bd\u2543\u60b0\u9225\u51b2\ue18a[%]:", 1060, 350, mPaint);

        cxt.drawText(" Psum = ", 1100, 550, mPaint);
        cxt.drawText(" Qsum = ", 1100, 650, mPaint);
        cxt.drawText(" Ssum = ", 1100, 750, mPaint);
        cxt.drawText(" PFav = ", 1100, 850, mPaint);

        cxt.drawText(" \u95c2\u55da\u6cdb\u5a40\u64ae\u60bd\u95c8\u6d98\u7afe [V]:", 1060, 950, mPaint);
        cxt.drawText(" \u95c2\u55da\u6cdb\u5a40\u64ae\u60bd\u9368\ue0a4\u30a6 [A]:", 1060, 1050, mPaint);
    }

    /**
     * Draws the input page header: a fixed heading at the left and a large title centred across
     * the 1450 px width. It then draws the grid that matches the current source's layout flag.
     */
    private void draw_input_public() {
        int ip;

        Typeface tf = Typeface.create("Times New Roman", Typeface.BOLD);
        TextPaint mPaint = new TextPaint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTypeface(tf);

        int height = cxt.getHeight();

        mPaint.setStrokeWidth(10f);
        mPaint.setTextSize(48);
        mPaint.setColor(Color.WHITE);

        cxt.drawText("\u7f01\ue1bd\u5133\u9426\ufffd", 10, 110, mPaint);
        cxt.drawText("\u95c1\u677f\u79f6\u93c1\ufffd", 10, 160, mPaint);

        mPaint.setTextSize(100);
        mPaint.setColor(Color.YELLOW);

        ip = ipcurrent;
        // The title depends on ipcurrent. For source 0, the prefix is empty when sources 1 and 2
        // both have their input bit clear.
        String buf = ip == 0 ? (input[1] == 0 && input[2] == 0 ? "" : "\u7f01\u694a\u515b\u7ed4\ufffd") + "\u9422\ue21a\u503b\u93c1\ufffd" :
                ip == 1 ? "\u7f01\u694a\u515b\u7ee8\u2543\u656e\u934c\u6ec4\u66a9/UPS" :
                        "\u7f01\u694a\u515b\u7ee8\ufe30PS";
        buf += "\u93c9\u581f\u6338\u9359\u55d8\u7a71\u9229\u51a7\u7d16";
        Rect bounds = new Rect();
        mPaint.getTextBounds(buf, 0, buf.length(), bounds);
        int Width = bounds.width();
        // Centring example: a title 900 px wide starts at (1450 − 900) / 2 = 275.
        cxt.drawText(buf, (height - Width) / 2, 160, mPaint);
        // draw_all applies the same inputio test when choosing the value method, so grid and
        // values always match.
        if (inputio[ipcurrent] == 0) {
            draw_input_io_public();
        } else {
            draw_input_io3_public();
        }
    }

    /**
     * Fills in the values for the inputio 0 layout. width is (1450 − 5) / 2 = 722, so the right
     * column starts at x 1222, in line with the rows of draw_input_io_public.
     */
    private void draw_input_answer1() {
        int i, ip;
        int width = (cxt.getHeight() - 5) / 2;
        TextPaint mPaint = new TextPaint();
        mPaint.setStyle(Paint.Style.FILL);
        Typeface tf = Typeface.create("Times New Roman", Typeface.BOLD);
        mPaint.setTypeface(tf);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(48);
        mPaint.setStrokeWidth(2);
        mPaint.setColor(Color.WHITE);

        ip = ipcurrent;
        cxt.drawText(Ia[ip], 500, 350, mPaint);
        cxt.drawText(Pa[ip], 500, 500, mPaint);
        cxt.drawText(Sa[ip], 500, 650, mPaint);
        cxt.drawText(KWh[ip], 450, 800, mPaint);
        cxt.drawText(KVARh[ip], 450, 950, mPaint);

        i = 500 + width;
        cxt.drawText(Ua[ip], i, 350, mPaint);
        cxt.drawText(Qa[ip], i, 500, mPaint);
        cxt.drawText(PFa[ip], i, 650, mPaint);
        cxt.drawText(Hz[ip], i, 800, mPaint);
        cxt.drawText(ZeroV[ip], i, 950, mPaint);
    }

    /**
     * Fills in the values for the three-phase table of source ipcurrent, using the x and y
     * positions laid out by draw_input_io3_public.
     */
    private void draw_input_answer3() {
        int ip = ipcurrent;
        TextPaint mPaint = new TextPaint();
        mPaint.setStyle(Paint.Style.FILL);
        Typeface tf = Typeface.create("Times New Roman", Typeface.BOLD);
        mPaint.setTypeface(tf);
        mPaint.setTextSize(36);
        mPaint.setStrokeWidth(2);
        mPaint.setColor(Color.WHITE);

        cxt.drawText(Ia[ip], 440, 250, mPaint);
        cxt.drawText(Ua[ip], 440, 350, mPaint);
        cxt.drawText(Uab[ip], 440, 450, mPaint);
        cxt.drawText(Pa[ip], 440, 550, mPaint);
        cxt.drawText(Qa[ip], 440, 650, mPaint);
        cxt.drawText(Sa[ip], 440, 750, mPaint);
        cxt.drawText(PFa[ip], 440, 850, mPaint);

        cxt.drawText(Ib[ip], 690, 250, mPaint);
        cxt.drawText(Ub[ip], 690, 350, mPaint);
        cxt.drawText(Ubc[ip], 690, 450, mPaint);
        cxt.drawText(Pb[ip], 690, 550, mPaint);
        cxt.drawText(Qb[ip], 690, 650, mPaint);
        cxt.drawText(Sb[ip], 690, 750, mPaint);
        cxt.drawText(PFb[ip], 690, 850, mPaint);

        cxt.drawText(Ic[ip], 940, 250, mPaint);
        cxt.drawText(Uc[ip], 940, 350, mPaint);
        cxt.drawText(Uca[ip], 940, 450, mPaint);
        cxt.drawText(Pc[ip], 940, 550, mPaint);
        cxt.drawText(Qc[ip], 940, 650, mPaint);
        cxt.drawText(Sc[ip], 940, 750, mPaint);
        cxt.drawText(PFc[ip], 940, 850, mPaint);

        cxt.drawText(KWh[ip], 350, 950, mPaint);
        cxt.drawText(KVARh[ip], 350, 1050, mPaint);
        cxt.drawText(Hz[ip], 850, 1050, mPaint);

        // NoA and NoV go in the first two rows of the right panel, next to the labels drawn at y
        // 250 and 350.
        cxt.drawText(NoA[ip], 1300, 250, mPaint);
        cxt.drawText(NoV[ip], 1300, 350, mPaint);

        cxt.drawText(Psum[ip], 1250, 550, mPaint);
        cxt.drawText(Qsum[ip], 1250, 650, mPaint);
        cxt.drawText(Ssum[ip], 1250, 750, mPaint);
        cxt.drawText(PFav[ip], 1250, 850, mPaint);

        cxt.drawText(ZeroV[ip], 1300, 950, mPaint);
        cxt.drawText(ZeroA[ip], 1300, 1050, mPaint);
    }

    /**
     * Draws the output page header: a title for source opcurrent / 2 followed by a smaller
     * subtitle for the page type. The pair is centred as one line, and a divider at y 200 sits
     * above the circuit area.
     */
    private void draw_output_public() {
        int ip;
        Typeface tf = Typeface.create("Times New Roman", Typeface.BOLD);
        TextPaint mPaint = new TextPaint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTypeface(tf);

        int height = cxt.getHeight();
        mPaint.setStrokeWidth(10);

        mPaint.setTextSize(48);
        mPaint.setColor(Color.YELLOW);

        cxt.drawText("\u7f01\ue1bd\u5133\u9426\ufffd", 10, 110, mPaint);
        cxt.drawText("\u95c1\u677f\u79f6\u93c1\ufffd", 10, 160, mPaint);

        mPaint.setTextSize(100);
        mPaint.setColor(Color.WHITE);

        ip = opcurrent / 2;
        String buf = ip == 0 ? (output[1] == 0 && output[2] == 0 ? "" : "\u7f01\u694a\u515b\u7ed4\u6751\u2593\u951f\ufffd") :
                ip == 1 ? "\u7f01\u694a\u515b\u7ee8\u2541\u2593\u951f\ufffd/(ups)" :
                        "\u7f01\u694a\u515b\u7ee8\ufe30PS";
        buf += "\u93c9\u581f\u6338\u9364\ue15f\u7a71\u9229\u51a7\u7d16";
        Rect bounds = new Rect();
        mPaint.getTextBounds(buf, 0, buf.length(), bounds);
        int Width0 = bounds.width();

        // opcurrent == opcurrent / 2 * 2 holds for even values, so the subtitle follows page
        // parity: even is three-phase and odd is single-phase.
        String sub = opcurrent == opcurrent / 2 * 2 ? "(\u5a11\u64b3\ue631\u5a34\ufffd)" : "(\u95b8\u6941\u6d1c\u5a34\ufffd)";
        mPaint.setTextSize(48);
        Rect bounds1 = new Rect();
        mPaint.getTextBounds(sub, 0, sub.length(), bounds1);
        int Width = bounds1.width();

        // The text size goes back to 100 because the subtitle was just measured at 48, and the
        // title must be drawn at the size it was measured with.
        mPaint.setTextSize(100);
        // Example: a title of 800 px and a subtitle of 200 px give startX = (1450 − 1000) / 2 =
        // 225, and the subtitle starts at 1025.
        int startX = (height - Width0 - Width) / 2;
        cxt.drawText(buf, startX, 160, mPaint);

        mPaint.setColor(Color.YELLOW);
        mPaint.setTextSize(48);
        cxt.drawText(sub, startX + Width0, 160, mPaint);

        mPaint.setStrokeWidth(2);
        cxt.drawLine(5, 200, height, 200, mPaint);
    }

    /**
     * Draws one three-phase circuit box of 4 columns by 3 rows. Column 0 holds labels and columns
     * 1 to 3 hold the phases. Row 0 holds the name and headers, row 1 the current and row 2 the
     * load. ix is the circuit's position and selects slots ix*3 to ix*3+2 of the current source.
     */
    private void draw_output_answer3_unit(int ix, int x, int y, int width, int height, int bg_color) {
        Typeface tf = Typeface.create("Times New Roman", Typeface.BOLD);
        TextPaint mPaint = new TextPaint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTypeface(tf);

        mPaint.setColor(bg_color);
        cxt.drawRect(x, y, x + width, y + height, mPaint);

        // For the 480 by 280 boxes that draw_output_answer3 passes, each cell is 120 by about 93.3
        // px.
        float uwidth = (float) width / 4, uheight = (float) height / 3;

        mPaint.setColor(0xFF008080);
        cxt.drawRect(x + uwidth, y, x + uwidth * 2, y + height, mPaint);
        mPaint.setColor(0xFF008800);
        cxt.drawRect(x + uwidth * 2, y, x + uwidth * 3, y + height, mPaint);
        mPaint.setColor(0xFF880088);
        cxt.drawRect(x + uwidth * 3, y, x + width, y + height, mPaint);

        mPaint.setColor(Color.YELLOW);
        mPaint.setStrokeWidth(2);
        cxt.drawLine(x, y, x + width, y, mPaint);
        cxt.drawLine(x, y, x, y + height, mPaint);
        cxt.drawLine(x, y + height, x + width, y + height, mPaint);
        cxt.drawLine(x + width, y, x + width, y + height, mPaint);

        cxt.drawLine(x, y + uheight, x + width, y + uheight, mPaint);
        cxt.drawLine(x, y + uheight * 2, x + width, y + uheight * 2, mPaint);
        mPaint.setStrokeWidth(1);

        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(36);
        Rect bd = new Rect();
        // Only the first header is measured; the other two share its last three characters, so one
        // width centres all three.
        mPaint.getTextBounds("R\u95bb\u254b\u62f7", 0, 4, bd);
        int ux;
        float uy;
        ux = bd.width();
        // uy is the baseline offset that centres text vertically in a row. For example, with
        // uheight 93.3 and a text height of 30 it is 93.3 − 31.7 = 61.6.
        uy = uheight - (uheight - bd.height()) / 2;

        cxt.drawText("R\u95bb\u254b\u62f7", x + uwidth + (uwidth - ux) / 2, y + uy, mPaint);
        cxt.drawText("S\u95bb\u254b\u62f7", x + uwidth * 2 + (uwidth - ux) / 2, y + uy, mPaint);
        cxt.drawText("T\u95bb\u254b\u62f7", x + uwidth * 3 + (uwidth - ux) / 2, y + uy, mPaint);

        cxt.drawText("\u95bb\u3220\u705a\u7ec1\ue6c1A]", x + 2, y + uheight + uy, mPaint);
        if (func == 0x4500)
            cxt.drawText("\u95b8\u65c2\u5593\u5bb8\u7ce9KW]", x + 2, y + uheight * 2 + uy, mPaint);
        else
            cxt.drawText("\u9420\u612e\u5595\u5a34\u562f%]", x + 2, y + uheight * 2 + uy, mPaint);

        mPaint.setColor(Color.BLUE);
        // The name counts from 1: ix 0 gives DF001.
        String buf = String.format("DF%03d", ix + 1);
        Rect bounds = new Rect();
        mPaint.getTextBounds(buf, 0, buf.length(), bounds);
        int Width = bounds.width();
        cxt.drawText(buf, x + (uwidth - Width) / 2, y + uy, mPaint);
        mPaint.setColor(Color.WHITE);

        int i;
        for (i = 0; i < 3; i++) {
            buf = opCurrent[opcurrent / 2][ix * 3 + i];
            Rect bounds1 = new Rect();
            mPaint.getTextBounds(buf, 0, buf.length(), bounds1);
            Width = bounds1.width();
            cxt.drawText(buf, x + (i + 1) * uwidth + (uwidth - Width) / 2, y + uheight + uy, mPaint);
            buf = opLoad[opcurrent / 2][ix * 3 + i];
            Rect bounds2 = new Rect();
            mPaint.getTextBounds(buf, 0, buf.length(), bounds2);
            Width = bounds2.width();
            cxt.drawText(buf, x + (i + 1) * uwidth + (uwidth - Width) / 2, y + uheight * 2 + uy, mPaint);
        }
    }

    /**
     * Lays out up to nine three-phase boxes for source opcurrent / 2 in a grid centred in the area
     * below the header.
     */
    private void draw_output_answer3() {
        int width, height;
        int i, j, lw, lh, next;
        int loop = output3[opcurrent / 2];
        int col, row;
        // Counts of 1, 2 and 4 get 1×1, 2×1 and 2×2 grids; any other count uses three columns.
        if (loop == 1) {
            col = row = 1;
            lw = 3;
            lh = 10;
        } else if (loop == 2) {
            col = 2;
            row = 1;
            lw = 20;
            lh = 10;
        } else if (loop == 4) {
            col = row = 2;
            lw = 20;
            lh = 20;
        } else {
            // Example: loop 5 gives row (5 + 2) / 3 = 2, col 3, lw 3 and lh 20. Counts above 9 are
            // capped at three rows, so only the first nine boxes are drawn; loop 0 gives zero
            // rows.
            row = (loop + 2) / 3;
            if (row > 3) row = 3;
            col = 3;
            lw = 3;
            lh = row < 3 ? 20 : 10;
        }

        // For loop 5, width = 1440 + 6 = 1446 and height = 560 + 20 = 580.
        width = 480 * col + lw * (col - 1);
        height = 280 * row + lh * (row - 1);

        // The grid is centred horizontally in 1450 px and vertically in an 870 px band that starts
        // at y 210, below the header line at 200. For loop 5, x = 2 and y = 145 + 210 = 355.
        int x = (1450 - width) / 2;
        int y = (870 - height) / 2 + 210;

        next = 0;

        for (i = 0; i < row; i++) {
            for (j = 0; j < col; j++) {
                // next counts the boxes drawn, so the last row may be partly filled; the outer
                // check stops the remaining rows.
                if (++next > loop) break;
                draw_output_answer3_unit(next - 1, x + (480 + lw) * j, y + (280 + lh) * i, 480, 280, Color.GRAY);
            }
            if (next > loop) break;
        }
    }

    /**
     * Draws one row of num single-phase cells after a 150 px label column. no is the index of the
     * row's first circuit among the single-phase circuits.
     */
    private void draw_output_answer1_unit(int no, int num, int x, int y, int width, int height, int bg_color) {
        Typeface tf = Typeface.create("Times New Roman", Typeface.BOLD);
        TextPaint mPaint = new TextPaint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTypeface(tf);

        mPaint.setColor(bg_color);
        // The background spans the label column plus num cells of width px each.
        cxt.drawRect(x, y, x + 150 + width * num, y + height, mPaint);

        float uheight = (float) height / 3;

        mPaint.setStrokeWidth(1);

        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(36);
        Rect bd = new Rect();
        mPaint.getTextBounds("\u95bb\u3220\u705a\u7ec1\ue6c1A]", 0, 7, bd);
        int ux = bd.width();
        float uy = uheight - (uheight - bd.height()) / 2;
        cxt.drawText("\u95bb\u3220\u705a\u7ec1\ue6c1A]", x + 2, y + uheight + uy, mPaint);
        String buf;
        if (func == 0x4500)
            cxt.drawText("\u95b8\u65c2\u5593\u5bb8\u7ce9KW]", x + 2, y + uheight * 2 + uy, mPaint);
        else
            cxt.drawText("\u9420\u612e\u5595\u5a34\u562f%]", x + 2, y + uheight * 2 + uy, mPaint);

        // The three-phase count offsets both slots and names. With 2 three-phase circuits,
        // single-phase circuit 0 reads slot 6 and is named DF003.
        int i, lw = output3[opcurrent / 2];
        for (i = 0; i < num; i++) {
            // Even cells get a teal fill with white text, and odd cells the background colour with
            // black text.
            if (i == i / 2 * 2) mPaint.setColor(0xFF008080);
            else mPaint.setColor(bg_color);
            cxt.drawRect(x + 150 + width * i, y, x + 150 + width * (i + 1), y + height, mPaint);

            if (i == i / 2 * 2) mPaint.setColor(Color.WHITE);
            else mPaint.setColor(Color.BLACK);
            String ss = String.format("DF%03d", lw + 1 + no + i);
            Rect bounds = new Rect();
            mPaint.getTextBounds(ss, 0, ss.length(), bounds);
            int Width = bounds.width();
            cxt.drawText(ss, x + 150 + i * width + (width - Width) / 2, y + uy, mPaint);

            buf = opCurrent[opcurrent / 2][lw * 3 + no + i];
            Rect bounds1 = new Rect();
            mPaint.getTextBounds(buf, 0, buf.length(), bounds1);
            Width = bounds1.width();
            cxt.drawText(buf, x + 150 + i * width + (width - Width) / 2, y + uheight + uy, mPaint);

            buf = opLoad[opcurrent / 2][lw * 3 + no + i];
            Rect bounds2 = new Rect();
            mPaint.getTextBounds(buf, 0, buf.length(), bounds2);
            Width = bounds2.width();
            cxt.drawText(buf, x + 150 + i * width + (width - Width) / 2, y + uheight * 2 + uy, mPaint);
        }

        mPaint.setColor(Color.YELLOW);
        mPaint.setStrokeWidth(2);
        cxt.drawLine(x, y, x + 150 + width * num, y, mPaint);
        cxt.drawLine(x, y, x, y + height, mPaint);
        cxt.drawLine(x, y + height, x + 150 + width * num, y + height, mPaint);
        cxt.drawLine(x + 150 + width * num, y, x + 150 + width * num, y + height, mPaint);

        cxt.drawLine(x, y + uheight, x + 150 + width * num, y + uheight, mPaint);
        cxt.drawLine(x, y + uheight * 2, x + 150 + width * num, y + uheight * 2, mPaint);
    }

    /**
     * Lays out the single-phase circuits of source opcurrent / 2 in rows of up to ten 130 px
     * cells.
     */
    private void draw_output_answer1() {
        int width = 130, height = 280;
        int i, next;
        int loop = output1[opcurrent / 2], row, x, y;

        // The row count is loop / 10 rounded up and capped at 3, so at most 30 circuits are shown.
        // For example, loop 23 gives rows of 10, 10 and 3.
        row = (loop + 10 - 1) / 10;
        if (row > 3) row = 3;

        if (row == 1) {
            // A single row is centred. For example, loop 4 gives 4 × 130 + 150 = 670 and x = (1454
            // − 670) / 2 = 392. A full row is 150 + 1300 = 1450 wide, so it starts near the left
            // edge.
            x = (1454 - (loop * width + 150)) / 2;
        } else x = 2;
        y = (870 - (row * height + (row - 1) * 10)) / 2 + 210;

        for (i = 0; i < row; i++) {
            next = i * 10;
            // num is 10 for full rows and whatever remains for the last one.
            draw_output_answer1_unit(next, next + 10 <= loop ? 10 : loop - next, x, y + i * (height + 10), width, height, Color.GRAY);
        }
    }

    public void show_input() {
        showIP = 1;
        invalidate();
    }

    public void show_output() {
        showIP = 0;
        invalidate();
    }

    /**
     * Moves to the next source on the input page, or to the next non-empty source page on the
     * output page, then redraws.
     */
    public void show_data() {
        if (showIP == 1) {
            if (++ipcurrent == 3) ipcurrent = 0;
            // Skips sources with no input. With no input bit set it stops after trying each source
            // once.
            for (int n = 0; n < 2 && input[ipcurrent] == 0; n++) {
                ++ipcurrent;
                if (ipcurrent == 3) ipcurrent = 0;
            }
        } else {
            // Walks opcurrent through 0 to 5. It skips sources whose output bit is clear and pages
            // of a source that have no circuits, and stops after trying each page once.
            if (++opcurrent == 6) opcurrent = 0;
            for (int n = 0; n < 6; n++) {
                if (output[opcurrent / 2] == 0) {
                    if (++opcurrent == 6) opcurrent = 0;
                    continue;
                }
                // An even opcurrent is at most 4, so the increment reaches at most 5 and needs no
                // wrap.
                if (opcurrent == opcurrent / 2 * 2) {
                    if (output3[opcurrent / 2] > 0) break;
                    else opcurrent++;
                } else {
                    if (output1[opcurrent / 2] > 0) break;
                    else if (++opcurrent == 6) opcurrent = 0;
                }
            }
        }
        invalidate();
    }

    /**
     * Repaints the whole bitmap for the current page; onDraw calls it before each scaling.
     */
    private void draw_all() {

        if (cxt != null) {
            Paint paint=new Paint();
            // CLEAR resets every pixel to transparent, so nothing from the previous page stays on
            // the bitmap.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            cxt.drawPaint(paint);
        }


        // Until rtdata is accepted, the bitmap stays cleared and the view shows nothing.
        if (rate_data_enable == 0) return;
        // After the translate and rotate, a logical point (x, y) lands at bitmap (1080 − y, x), so
        // logical (0, 0) is the top-right corner. restore keeps this transform from piling up
        // across frames.
        cxt.save();
        // 画面旋转90度绘制
        cxt.translate(cxt.getWidth(), 0);
        cxt.rotate(90);
        if (showIP == 1) {
            draw_input_public();
            if (inputio[ipcurrent] == 0)
                draw_input_answer1();
            else draw_input_answer3();
        } else {
            draw_output_public();
            // Even opcurrent draws the three-phase boxes and odd opcurrent the single-phase rows,
            // matching the subtitle in draw_output_public.
            if (opcurrent == opcurrent / 2 * 2)
                draw_output_answer3();
            else draw_output_answer1();
        }
        cxt.restore();
    }

    /**
     * Redraws the bitmap, then scales it uniformly to fit inside the view and centres it, leaving
     * bands on the sides or at top and bottom.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        draw_all();
        if (mBitmap != null) {
            Paint mPaint = new Paint();
            mPaint.setColor(Color.WHITE);

            // 获取原始位图
            int originalWidth = mBitmap.getWidth();
            int originalHeight = mBitmap.getHeight();

            // 获取 View 的尺寸
            int viewWidth = canvas.getWidth();
            int viewHeight = canvas.getHeight();

            // 计算缩放比例，按比例完整显示
            float scaleX = (float) viewWidth / originalWidth;
            float scaleY = (float) viewHeight / originalHeight;
            float scale;

            // 计算缩放后的位图大小及偏移量（居中）
            float scaledWidth, scaledHeight, offsetX, offsetY;
            // Example: for a 1080 by 1080 view, scaleX is 1 and scaleY is about 0.745, so scale is
            // 0.745. The width becomes about 804 and offsetX about 138.
            if (scaleX < scaleY) {
                scale = scaleX;
                scaledWidth = viewWidth;
                scaledHeight = originalHeight * scale;
                offsetX = 0;
                offsetY = (viewHeight - scaledHeight) / 2;
            } else {
                scale = scaleY;
                scaledWidth = originalWidth * scale;
                scaledHeight = viewHeight;
                offsetX = (viewWidth - scaledWidth) / 2;
                offsetY = 0;
            }

            // 使用 Matrix 来进行缩放
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);

            // 创建缩放后的位图
            Bitmap scaledBitmap = Bitmap.createBitmap(mBitmap, 0, 0, originalWidth, originalHeight, matrix, true);

            // 计算目标矩形位置
            Rect srcRect = new Rect(0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight());
            // The destination is the same size as the scaled bitmap up to int truncation, so
            // drawBitmap places it with almost no further scaling.
            Rect dstRect = new Rect((int) offsetX, (int) offsetY, (int) (offsetX + scaledWidth), (int) (offsetY + scaledHeight));

            // 绘制位图
            canvas.drawBitmap(scaledBitmap, srcRect, dstRect, mPaint);
        }
    }
}
