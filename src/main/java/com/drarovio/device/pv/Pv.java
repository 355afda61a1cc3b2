/*
 * A custom Android view that draws a power-flow diagram into its own fixed-size bitmap and then
 * scales that bitmap onto the screen. Two parsers feed it: qadata splits a comma-separated live
 * status record into text fields, a mode and flags, and rtdata splits a rating record and turns on
 * an optional rating panel. A background thread asks for a redraw every sleep_time milliseconds.
 * Each onDraw clears the bitmap and redraws in a set order: the alert disc, the static layout with
 * icons, the live values, the coloured flow segments, then the rating panel. draw_public_mode
 * measures the icons, and show_data later in the same pass uses those sizes. show_data_rate
 * toggles the panel and speeds up the redraw thread while the panel slides into place.
 */
package com.drarovio.device.pv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.drarovio.Draw;
import com.drarovio.ups.R;

public class Pv extends View {
    private Context context;
    /**
     * Canvas over mBitmap; all drawing goes here, and onDraw copies the result to the screen.
     */
    private Canvas cxt=null;
    private float density;

	private String input_R;
	private String input_freq;
	private String output_R;
	private String output_freq;
	private String load_R;
	private String battery;
	private String battery_capacity;
	private String pvwh;
	private String pv_a;
	private String pv_v;
	/**
	 * Four-bit mode built in qadata. Value 6 makes the alert disc blink, 3 paints the right-hand
	 * segments yellow, and 4 paints them red.
	 */
	private int ups_mode;
    /**
     * 0 places the priority label near the top of the ring; any other value places it near the
     * bottom.
     */
    private int priority;
    /**
     * Digit taken from the status flags. 0 lights the top input segment green.
     */
    private int online;
    private String rate_factory;
    private String rate_model;
    private String rate_input;
    private String rate_output;
    private String rate_current;
    private String rate_output_freq;
    private String rate_battery;
    private String rate_va;
    private String rate_input_freq;
    /**
     * 0 or 1, flipped by show_data_rate; the rating panel is drawn only at 1.
     */
    private int rate_data_show;
    /**
     * Top edge of the rating panel in bitmap coordinates. It starts at 1080 and draw_rate lowers
     * it in steps of 200, stopping at 600.
     */
    private int rate_height;
    /**
     * Set to 1 by the first rtdata call; until then the rating strings are null and draw_rate
     * returns early.
     */
    private int rate_data_enable;

    /**
     * Icon sizes in bitmap pixels, set by draw_public_mode and read by show_data later in the same
     * frame.
     */
    private int pvWidth;
    private int pvHeight;
    private int onlineWidth;
    private int onlineHeight;
    private int loadWidth;
    private int loadHeight;
    private int battWidth;
    private int battHeight;

    private Bitmap mBitmap=null;

    /**
     * Flipped on each draw_alerting call in mode 6, so the disc is drawn on every second frame.
     */
    private int show_alert;
    private int sleep_time;
    private Thread redraw;

    /**
     * The one-argument form passes through the two-argument form to the three-argument one, so all
     * setup happens in one place.
     */
    public Pv(Context context) {this(context, null); }
    public Pv(Context context, AttributeSet attrs, int defStyle) {super(context, attrs, defStyle);
        // Screen density, used to scale the icon bitmaps in draw_public_mode.
        density = getResources().getDisplayMetrics().density;
	    // Every drawing coordinate in this class is in this fixed 1080x1450 space, and 540 is its
	    // horizontal centre. Every constructor comes here to set up the bitmap, the defaults and
	    // the redraw thread.
	    mBitmap=Bitmap.createBitmap(1080,1450,Bitmap.Config.ARGB_8888);
	    cxt=new Canvas(mBitmap);
	    this.context=context;
	    // Defaults are numeric strings because draw_flow parses pv_v as a float on the first
	    // frame, before any qadata call.
	    input_R="0";
	    input_freq="0";
	    output_R="0";
	    output_freq="0";
	    load_R="0";
	    battery="0";
	    battery_capacity="0";
	    pvwh="0.0";
	    pv_a="0";
	    pv_v="0";
	    ups_mode=0;
        // Starts at 1, so the input segment stays black until status data reports 0.
        online=1;
	    rate_data_show=0;
        rate_data_enable=0;
        rate_height=1080;
        show_alert=0;
        sleep_time=300;
        // Redraw loop until the view is detached. sleep_time is read on every pass, so changes
        // made by show_data_rate or draw_rate apply from the next tick. postInvalidate is used
        // because this is not the UI thread. An interrupt ends the loop.
        redraw = new Thread(new Runnable() {
            @Override
            public void run() {
                while(!Thread.currentThread().isInterrupted()) {
                    try {
                        Thread.sleep(sleep_time);
                    } catch (InterruptedException e) {
                        break;
                    }
                    // 触发界面重绘的方法
                    postInvalidate();
                }
            }
        });
        redraw.start();
   }
    public Pv(Context context, AttributeSet attrs) {this(context, attrs, 0); }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends the redraw loop. A sleeping thread breaks out through InterruptedException; an
        // awake one stops at the while check.
        redraw.interrupt();
    }

    public void rtdata(String data){
        // The first 14 characters are the factory text. Parsing resumes at index 16, and field 0
        // of the split is skipped. Input shorter than 16 characters, or fewer than nine fields
        // after the split, throws. Field 7 is the input frequency and field 8 is the VA rating.
        rate_factory=data.substring(0,14);
        String[] result=data.substring(16).split(",");
        rate_model=result[1];
        rate_input=result[2];
        rate_output=result[3];
        rate_current=result[4];
        rate_output_freq=result[5];
        rate_battery=result[6];
        rate_va=result[8];
        rate_input_freq=result[7];
        // Set only after every rating field is assigned, so draw_rate never reads a partly filled
        // set.
        rate_data_enable=1;
    }
	private void draw_rate(){
        // Draws only after rating data has arrived and the panel is toggled on.
        if(rate_data_enable==0)return;
        if(rate_data_show!=1)return;
        // Slides the panel up by 200 on each call. Once it would pass 600, it is pinned there and
        // the redraw period goes back to 300 ms. Because draw_all calls this method twice per
        // frame, one start gives 1080 → 880 → 680 in the first frame, then it clamps at 600 in the
        // second.
        rate_height-=200;
        if(rate_height<600){
            rate_height=600;
            sleep_time=300;
        }
        // Translating makes all coordinates below relative to the panel top: a 500-high
        // translucent sheet with an 80-high title bar.
        cxt.save();
        cxt.translate(0,rate_height);
        Paint p1=new Paint();
        p1.setStyle(Paint.Style.FILL);
        p1.setStrokeWidth(5);
        p1.setColor(0xddeeeeee);
        cxt.drawRect(0,0,1080,500,p1);
        p1.setColor(0xff008080);
        cxt.drawRect(0,0,1080,80,p1);

        TextPaint tp=new TextPaint();
        tp.setTypeface(Typeface.create("Times New Roman", Typeface.BOLD));
        tp.setStrokeWidth(6);
        tp.setTextSize(64);
        tp.setColor(0xffffffff);
        tp.setStyle(Paint.Style.FILL);
        String text=context.getString(R.string.ups_rating_title);
        Rect rect=new Rect();
        tp.getTextBounds(text,0,(text.length()),rect);
        int mWidth = rect.width();
        int mHeight = rect.height();
        // Centres the title horizontally and sets its baseline about halfway down the 80-pixel
        // bar.
        cxt.drawText(text,(1080-mWidth)/2,mHeight/2+35,tp);
        tp.setTextSize(48);
        // y1 is the baseline of the next row. Each entry is a black label, then a teal value 50
        // lower and indented 50. The three columns start at x 20, 425 and 850. A field whose first
        // character is '-' is left out, and an empty field throws in charAt.
        int y1=130;
        int factoryShown=0;
        // The factory line takes the single top row (its value is always drawn at y=130). factoryShown
        // records this so the other two columns start one row lower.
        if(rate_factory.charAt(0)!='-'){
            factoryShown=1;
            text=context.getString(R.string.ups_rating_factory)+" : ";
            tp.setColor(0xff000000);
            cxt.drawText(text,20,y1,tp);
            Rect r2=new Rect();
            tp.getTextBounds(text,0,(text.length()),r2);
            int mWidth2 = r2.width();
            y1+=50;
            tp. setColor(0xff008080);
            cxt.drawText(rate_factory,20+mWidth2+10,130,tp);
        }
        if(rate_model.charAt(0)!='-'){
            text=context.getString(R.string.ups_rating_model);
            tp.setColor(0xff000000);
            cxt.drawText(text,20,y1,tp);
            y1+=50;
            tp. setColor(0xff008080);
            cxt.drawText(rate_model,70,y1,tp);
            y1+=50;
        }
        if(rate_va.charAt(0)!='-'){
            text=context.getString(R.string.ups_rating_output_VA);
            tp.setColor(0xff000000);
            cxt.drawText(text,20,y1,tp);
            y1+=50;
            tp. setColor(0xff008080);
            cxt.drawText(rate_va+" VA",70,y1,tp);
            y1+=50;
        }
        // The input/output phase entry has no data check and always ends the left column.
        text=context.getString(R.string.ups_rating_io_phase);
        tp.setColor(0xff000000);
        cxt.drawText(text,20,y1,tp);
        y1+=50;
        text="";
        text+=context.getString(R.string.single_input);
        text+="/";
        text+=context.getString(R.string.single_output);
        tp. setColor(0xff008080);
        cxt.drawText(text,70,y1,tp);
        // Goes back to the top for the middle column, one row lower if the factory line took the
        // first row.
        y1=130;
        if(factoryShown==1)y1+=50;
        if(rate_input.charAt(0)!='-'){
            text=context.getString(R.string.ups_rating_input);
            tp.setColor(0xff000000);
            cxt.drawText(text,425,y1,tp);
            y1+=50;
            tp. setColor(0xff008080);
            cxt.drawText(rate_input+" V",425+50,y1,tp);
            y1+=50;
        }
        if(rate_input_freq.charAt(0)!='-'){
            text=context.getString(R.string.ups_rating_input_freq);
            tp.setColor(0xff000000);
            cxt.drawText(text,425,y1,tp);
            y1+=50;
            tp. setColor(0xff008080);
            cxt.drawText(rate_input_freq+" Hz",425+50,y1,tp);
            y1+=50;
        }
        if(rate_battery.charAt(0)!='-'){
            text=context.getString(R.string.ups_rating_batt);
            tp.setColor(0xff000000);
            cxt.drawText(text,425,y1,tp);
            y1+=50;
            tp. setColor(0xff008080);
            cxt.drawText(rate_battery+" V",425+50,y1,tp);
            y1+=50;
        }
        y1=130;
        if(factoryShown==1)y1+=50;
        if(rate_output.charAt(0)!='-'){
            text=context.getString(R.string.ups_rating_output);
            tp.setColor(0xff000000);
            cxt.drawText(text,850,y1,tp);
            y1+=50;
            tp. setColor(0xff008080);
            cxt.drawText(rate_output+" V",850+50,y1,tp);
            y1+=50;
        }
        if(rate_output_freq.charAt(0)!='-'){
            text=context.getString(R.string.ups_rating_output_freq);
            tp.setColor(0xff000000);
            cxt.drawText(text,850,y1,tp);
            y1+=50;
            tp. setColor(0xff008080);
            cxt.drawText(rate_output_freq+" Hz",850+50,y1,tp);
            y1+=50;
        }
        if(rate_current.charAt(0)!='-'){
            text=context.getString(R.string.ups_rating_output_current);
            tp.setColor(0xff000000);
            cxt.drawText(text,850,y1,tp);
            y1+=50;
            tp. setColor(0xff008080);
            cxt.drawText(rate_current+" A",850+50,y1,tp);
        }

        // Undoes the translate so later drawing on cxt uses plain bitmap coordinates.
        cxt.restore();
    }

    public void qadata(String data){
	    // Reads fields 0 to 26 at fixed positions, so a record with fewer than 27 fields throws.
	    // Field 22 is a flag string read by character position.
	    String[] result=data.split(",");
		input_R=result[0];
		input_freq=result[3];
		output_R=result[8];
		output_freq=result[11];
		load_R=result[15];
		battery=result[18];
		// A leading '-' means no value and shows 0. Values above 100 are capped at 100.
		// Reformatting with %d strips leading zeros, so "085" becomes "85". A value that is not a
		// number throws.
		if(result[20].charAt(0)!='-'){
            if(Integer.parseInt(result[20])>100){
                battery_capacity="100";
            }else battery_capacity=String.format("%d", Integer.parseInt(result[20]));
        }
		else battery_capacity="0";

        // Reset before summing bits. For example, "1010" at characters 12 to 15 gives 8 + 2 = 10.
        ups_mode=0;
        // status bits 12..15 form the mode, most significant bit first
        for(int i=0;i<4;i++){
            if(result[22].charAt(12+i)=='1') {
                ups_mode+=(1<<(3-i));
            }
        }
        // Turns the character into its digit value, so '0' gives 0 and '1' gives 1.
        online=result[22].charAt(8)-'0';
		pvwh=result[23];
		pv_a=result[24];
		pv_v=result[25];
		priority=Integer.parseInt(result[26]);
		// invalidate() must run on the UI thread, unlike the redraw thread's postInvalidate.
		invalidate();
    }
    private void draw_alerting(){
        // The disc shares the inner grey circle's bounds, and it is drawn before everything else,
        // so the layout sits on top of it.
        if (ups_mode!=6)return;
        int x=390;
        int y=390;
        int x1=690;
        int y1=690;
        Paint p=new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(2);
        p.setColor(0xffff0000);
        RectF rectF=new RectF(x,y,x1,y1);
        // The flip happens even on frames where nothing is drawn, so the disc blinks at half the
        // redraw rate.
        show_alert=show_alert^1;
        if(show_alert==0)cxt.drawArc(rectF,180,360,false,p);
    }
    public void draw_flow(int status,int online) {
        if(cxt==null)return;
        // Set to 1 when the PV side is lit; it stretches the left bar 28 pixels further, to x 388.
        int pvLit=0;
        TextPaint p1=new TextPaint();
        p1.setStyle(Paint.Style.FILL);
        p1.setStrokeWidth(13*2);
        // Square of side 330 centred at (540,540). The 26-wide stroke runs along radius 165, which
        // falls between the grey outline circles of radius 150 and 180. drawArc angles run
        // clockwise from three o'clock.
        RectF rectF=new RectF(375,375,705,705);
        if (online==0) p1.setColor(0xff00ff00);
        else p1.setColor(0xff000000);
        // Top input bar, plus the quarter arc from nine o'clock to twelve.
        cxt.drawRect(527,302,553,388,p1);
        p1.setStyle(Paint.Style.STROKE);
        cxt.drawArc(rectF,180,90,false,p1);
        // Both here and at the next check, pv_v must parse as a float or this throws. The two
        // tests differ at exactly 5: at "5" the left bar is green, but the lower-left arc stays
        // black unless online is 0.
        if(Float.parseFloat(pv_v)<5)
            p1.setColor(0xff000000);
        else {
            p1.setColor(0xff00ff00);
            pvLit=1;
        }
        p1.setStyle(Paint.Style.FILL);
        cxt.drawRect(302,527,360+pvLit*28,553,p1);
        if (Float.parseFloat(pv_v)>5||online==0){
            p1.setColor(0xff00ff00);
        }
        else{
            p1.setColor(0xff000000);
        }
        p1.setStyle(Paint.Style.STROKE);
        // Lower-left quarter, from six o'clock to nine, followed by the bottom battery bar in the
        // same colour.
        cxt.drawArc(rectF,90,90,false,p1);
        p1.setStyle(Paint.Style.FILL);
        cxt.drawRect(527,692,553,778,p1);
        p1.setStyle(Paint.Style.STROKE);
        if(ups_mode==3)
            p1.setColor(0xffffff00);
        else p1.setColor(0xff000000);
        // Sweeping -90 from zero draws the upper-right quarter, from three o'clock back to twelve.
        cxt.drawArc(rectF,0,-90,false,p1);
        if(ups_mode==4)
            p1.setColor(0xffff0000);
        else p1.setColor(0xff000000);
        cxt.drawArc(rectF,0,90,false,p1);
        p1.setStyle(Paint.Style.FILL);
        // The right load bar uses the mode colour. In mode 4 the bottom bar is also painted red,
        // over the colour set above.
        if(ups_mode==3)
            p1.setColor(0xffffff00);
        else if(ups_mode==4) {
            p1.setColor(0xffff0000);
            cxt.drawRect(527, 692, 553, 778, p1);
        }
        else p1.setColor(0xff000000);
        cxt.drawRect(692,527,778,553,p1);
    }

    public void show_data(Canvas canvas) {
        TextPaint p=new TextPaint();
        p.setTypeface(Typeface.create("Times New Roman", Typeface.BOLD));
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(4);
        p.setTextSize(48);
        p.setColor(0xffffffff);
        // Each value goes 60 below its label from draw_public_mode and reuses the icon sizes
        // measured there, so draw_public_mode must run first.
        int x=270-pvWidth+50;
        int y=540-pvHeight/2-230+60;
        String st =pv_v+" V";
        canvas.drawText(st,x,y,p);
        st =pv_a+" A";
        canvas.drawText(st,x,y+120,p);
        int a=540+onlineWidth/2+50;
        st =input_R+" V";
        canvas.drawText(st,a+50,130,p);
        st =input_freq+" Hz";
        canvas.drawText(st,a+50,250,p);
        // Battery and load values are right-aligned: each is drawn at x minus its measured text
        // width.
        a=540-battWidth/2-50;
        st =battery+" V";
        Rect rect=new Rect();
        p.getTextBounds(st,0,(st.length()),rect);
        int mWidth = rect.width();
        canvas.drawText(st,a-mWidth,870,p);
        st =battery_capacity+" %";
        Rect rect1=new Rect();
        p.getTextBounds(st,0,(st.length()),rect1);
        mWidth = rect1.width();
        canvas.drawText(st,a-mWidth,990,p);
        y=540+loadHeight/2+80+60;
        a=980;
        st =output_R+" V";
        Rect rect2=new Rect();
        p.getTextBounds(st,0,(st.length()),rect2);
        mWidth = rect2.width();
        canvas.drawText(st,a-mWidth,y,p);
        st =output_freq+" Hz";
        Rect rect3=new Rect();
        p.getTextBounds(st,0,(st.length()),rect3);
        mWidth = rect3.width();
        canvas.drawText(st,a-mWidth,y+120,p);
        st =load_R+" %";
        Rect rect4=new Rect();
        p.getTextBounds(st,0,(st.length()),rect4);
        mWidth = rect4.width();
        canvas.drawText(st,a-mWidth,y+240,p);
        p.setColor(0xff008080);
        st=context.getString(R.string.pv_priority);
        Rect rect5=new Rect();
        p.getTextBounds(st,0,(st.length()),rect5);
        int mHeight5 = rect5.height();
        // Priority 0 puts the label just below the top bar (baseline 300 plus the text height);
        // any other value puts it at 780, below the ring.
        canvas.drawText(st,558, priority == 0 ? 300+mHeight5 : 780,p);

        p.setStrokeWidth(10);
        p.setTextSize(192);
        p.setColor(0xffffffff);
        st=pvwh;
        Rect r=new Rect();
        p.getTextBounds(st,0,(st.length()),r);
        int w = r.width();
        int h = r.height();
        // Centred in the 1080 to 1380 rounded box. For example, a text height of 140 puts the
        // baseline at 1380 - 40 = 1340.
        canvas.drawText(st,540-w/2,1380-(300-h)/4,p);
    }

    public void show_data_rate(){
	    // Flips between 0 and 1. Showing resets the panel to y 1080 and sets 50 ms ticks for the
	    // slide; hiding goes back to 300 ms.
	    rate_data_show++;
	    if(rate_data_show==2)rate_data_show=0;
	    if(rate_data_show==1){
            rate_height=1080;
            sleep_time=50;
        }else
            sleep_time=300;
    }
    public void show_graphical_mode(Canvas canvas) {
        // The order matters: the disc goes underneath, the layout sets the icon sizes before
        // show_data reads them, and the flow bars cover the grey connector outlines.
        draw_alerting();
        draw_public_mode(canvas);
        show_data(canvas);
        draw_flow(ups_mode,online);
        draw_rate();
    }

    private void draw_public_mode(Canvas canvas) {
        TextPaint p = new TextPaint();
        p.setTypeface(Typeface.create("Times New Roman", Typeface.BOLD));
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(10);

        p.setColor(0xffffff00);
        p.setTextSize(72);
        String mytext = context.getString(R.string.inverter);
        Rect rect = new Rect();
        p.getTextBounds(mytext, 0, (mytext.length()), rect);
        int mWidth = rect.width();
        int mHeight = rect.height();
        cxt.drawText(mytext, 540-mWidth/2, 540+mHeight/2, p);

        // 定义圆角矩形的位置和大小
        Draw.draw_Rounded(100, 1080, 980, 1380, 5, 20, 0xffa0a0a0, 0xff008080,cxt);

        p.setColor(0xff888888);
        p.setTextSize(48);
        String bmytext=context.getString(R.string.pvwh)+"(KWH)";
        Rect brect=new Rect();
        p.getTextBounds(bmytext,0,(bmytext.length()),brect);
        int bmWidth = brect.width();
        int bmHeight = brect.height();
        // Centres the energy caption near the top of the rounded box; show_data prints the number
        // below it.
        cxt.drawText(bmytext,540-bmWidth/2,1100+bmHeight,p);

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2);
        p.setColor(0xff888888);
        // Two grey circles of radius 150 and 180 frame the ring that draw_flow colours. The four
        // rectangles outline the connectors for the top, left, right and bottom bars.
        RectF circle = new RectF(390,390,690,690);
        cxt.drawArc(circle,180,360,false,p);
        RectF circle1 = new RectF(360,360,720,720);
        cxt.drawArc(circle1,180,360,false,p);
        cxt.drawRect(300,525,362,555,p);
        cxt.drawRect(525,300,555,362,p);
        cxt.drawRect(718,525,780,555,p);
        cxt.drawRect(525,718,555,780,p);

        // Icons are drawn at three times their pixel size divided by density. For example, a
        // 96-pixel icon gives 96 at density 3 and 144 at density 2. The result is truncated to
        // int.
        Bitmap mapIcon= ((BitmapDrawable)context.getDrawable(R.drawable.pv)).getBitmap();
        pvWidth=(int)(mapIcon.getWidth()*3/density);
        pvHeight=(int)(mapIcon.getHeight()*3/density);
        // The PV icon ends at x 270 and is centred on y 540. The input icon ends at y 270, the
        // load icon starts at x 810, and the battery icon starts at y 810.
        int x=270-pvWidth;
        int y=540-pvHeight/2;
        canvas.drawBitmap(mapIcon,null, new Rect(x,y,x+pvWidth,y+pvHeight),new Paint());

        Bitmap mapIcon1= ((BitmapDrawable)context.getDrawable(R.drawable.online)).getBitmap();
        onlineWidth=(int)(mapIcon1.getWidth()*3/density);
        onlineHeight=(int)(mapIcon1.getHeight()*3/density);
        x=540-onlineWidth/2;
        y=270-onlineHeight;
        canvas.drawBitmap(mapIcon1,null, new Rect(x,y,x+onlineWidth,y+onlineHeight),new Paint());

        Bitmap mapIcon2= ((BitmapDrawable)context.getDrawable(R.drawable.load)).getBitmap();
        loadWidth=(int)(mapIcon2.getWidth()*3/density);
        loadHeight=(int)(mapIcon2.getHeight()*3/density);
        x=810;
        y=540-loadHeight/2;
        canvas.drawBitmap(mapIcon2,null, new Rect(x,y,x+loadWidth,y+loadHeight),new Paint());

        Bitmap mapIcon3= ((BitmapDrawable)context.getDrawable(R.drawable.batt)).getBitmap();
        battWidth=(int)(mapIcon3.getWidth()*3/density);
        battHeight=(int)(mapIcon3.getHeight()*3/density);
        x=540-battWidth/2;
        y=810;
        canvas.drawBitmap(mapIcon3,null, new Rect(x,y,x+battWidth,y+battHeight),new Paint());

        p.setTypeface(Typeface.create("Times New Roman", Typeface.NORMAL));
        p.setTextSize(48);
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(1);
        p.setColor(0xff888888);
        p.setStrokeWidth(5);
        
        y=540-pvHeight/2;
        x=270-pvWidth/2;
        // Each group of four lines draws a short line with a small V mark next to one icon, placed
        // from that icon's measured size.
        cxt.drawLine(360,y-30,x+20,y-30,p);//1
        cxt.drawLine(x,y,x+20,y-30,p);
        cxt.drawLine(x,y,x-20,y-30,p);
        cxt.drawLine(270-pvWidth,y-30,x-20,y-30,p);
        
        x=540+onlineWidth/2+30;
        y=270-onlineHeight/2;
        cxt.drawLine(x,10,x,y-20,p);//2
        cxt.drawLine(x-30,y,x,y-20,p);
        cxt.drawLine(x-30,y,x,y+20,p);
        cxt.drawLine(x,250,x,270-onlineHeight/2+20,p);
        
        x=540-battWidth/2-20;
        y=810+battHeight/2;
        cxt.drawLine(x,750,x,830,p);//3
        cxt.drawLine(x,830,x+30,y,p);
        cxt.drawLine(x,870,x+30,810+battHeight/2,p);
        cxt.drawLine(x,870,x,990,p);
        
        x=810+loadWidth/2;
        y=540+loadHeight/2+20;
        cxt.drawLine(700,y,x-20,y,p);//4
        cxt.drawLine(x,y-20,x-20,y,p);
        cxt.drawLine(x,y-20,x+20,y,p);
        cxt.drawLine(810+loadWidth,y,x+20,y,p);
        
        p.setTypeface(Typeface.create("Times New Roman", Typeface.NORMAL));
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(2);
        p.setTextSize(48);
        p.setColor(0xff888888);
        
        // Labels sit 60 above the values that show_data places from the same coordinates. The
        // battery and load labels are right-aligned on their anchors.
        x=270-pvWidth;
        y=540-pvHeight/2-230;
        mytext = context.getString(R.string.voltage)+":";
        cxt.drawText(mytext, x, y, p);
        mytext = context.getString(R.string.current)+":";
        cxt.drawText(mytext,x,y+120,p);

        x=540+onlineWidth/2+50;
        mytext = context.getString(R.string.voltage)+":";
        cxt.drawText(mytext, x, 70, p);
        mytext = context.getString(R.string.frequency)+":";
        cxt.drawText(mytext,x,190,p);

        x=540-battWidth/2-50;
        mytext = context.getString(R.string.voltage)+":";
        Rect brect1=new Rect();
        p.getTextBounds(mytext,0,(mytext.length()),brect1);
        int bmWidth1 = brect1.width();
        cxt.drawText(mytext, x-bmWidth1, 810, p);
        mytext = context.getString(R.string.capacity)+":";
        Rect brect2=new Rect();
        p.getTextBounds(mytext,0,(mytext.length()),brect2);
        int bmWidth2 = brect2.width();
        cxt.drawText(mytext,x-bmWidth2,930,p);

        x=980;
        y=540+loadHeight/2+80;
        mytext = context.getString(R.string.voltage)+":";
        Rect brect3=new Rect();
        p.getTextBounds(mytext,0,(mytext.length()),brect3);
        int bmWidth3 = brect3.width();
        cxt.drawText(mytext, x-bmWidth3, y, p);
        mytext = context.getString(R.string.frequency)+":";
        Rect brect4=new Rect();
        p.getTextBounds(mytext,0,(mytext.length()),brect4);
        int bmWidth4= brect4.width();
        cxt.drawText(mytext,x-bmWidth4,y+120,p);
        mytext = context.getString(R.string.load)+":";
        Rect brect5=new Rect();
        p.getTextBounds(mytext,0,(mytext.length()),brect5);
        int bmWidth5 = brect5.width();
        cxt.drawText(mytext,x-bmWidth5,y+240,p);
    }

    private void draw_all(){
        // CLEAR mode wipes the bitmap to transparent, so the previous frame and earlier panel
        // positions are gone.
        if(cxt!=null) {
            Paint paint=new Paint();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            cxt.drawPaint(paint);
        }
        cxt.save();
        show_graphical_mode(cxt);
        // Calls draw_rate a second time in the same frame, after the call inside
        // show_graphical_mode, so the panel moves two steps per frame.
        draw_rate();
        cxt.restore();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        draw_all();
        // Fits the 1080x1450 bitmap into the view at the smaller of the two scales and centres the
        // leftover space. For example, a 1080x2000 view gives scale 1.0, a height of 1450 and dy =
        // 275.
        if(mBitmap!=null){
            // 创建一个新的画笔用于绘制mBitmap
            Paint drawBitmapPaint = new Paint();
            drawBitmapPaint.setColor(0xffffffff);
            // 计算缩放比例
            int bitmapWidth = mBitmap.getWidth();
            int bitmapHeight = mBitmap.getHeight();
            int canvasWidth = canvas.getWidth();
            int canvasHeight = canvas.getHeight();

            float scaleX = (float) canvasWidth / bitmapWidth;
            float scaleY = (float) canvasHeight / bitmapHeight;

            // 按较小的比例缩放并居中
            float scale;
            float dx = 0, dy = 0;
            float drawWidth = canvasWidth, drawHeight = canvasHeight;
            if (scaleX < scaleY) {
                scale = scaleX;
                drawHeight = bitmapHeight * scale;
                dy = (canvasHeight - drawHeight) / 2;
            } else {
                scale = scaleY;
                drawWidth = bitmapWidth * scale;
                dx = (canvasWidth - drawWidth) / 2;
            }
            Rect dstRect = new Rect((int)(dx), (int)(dy), (int)(dx + drawWidth), (int)(dy + drawHeight));
            canvas.drawBitmap(mBitmap, null, dstRect, drawBitmapPaint);
        }
    }
}
