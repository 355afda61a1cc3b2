/*
 * Draws a live power-readings screen into a fixed 1080x1626 offscreen bitmap, then scales it onto
 * the view, keeping its aspect ratio and centring it. qadata supplies per-phase input, output and
 * load values plus link, running and alert flags, and rtdata supplies rating values. Both drop the
 * reply's first character, split the rest on commas and only store the fields, leaving the display
 * to the next redraw. A background thread calls postInvalidate every sleep_time milliseconds, so
 * blinking text, the chasing dots and the rating panel advance once per redraw. Each onDraw clears
 * the bitmap and repaints every layer in a fixed order, with later layers on top.
 */
package com.drarovio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.drarovio.ups.R;

public class Regulated extends View  {
	/**
	 * Canvas bound to mBitmap; every layer except the red alert border draws here, in 1080x1626
	 * bitmap coordinates.
	 */
	private Canvas cxt;
	private int titleColor;
	private int valueColor;
	private Bitmap mBitmap=null;
	private Context context;
	private int func;
	private String input_R;
	private String input_S;
	private String input_T;
	private String input_freq;
	private String output_R;
	private String output_S;
	private String output_T;
	private String output_freq;
	private String load_R;
	private String load_S;
	private String load_T;
	/**
	 * Index 0..2 of the red dot in the chasing row, advanced once per redraw while running is
	 * non-zero.
	 */
	private int step;
	/**
	 * First digit of qadata field 11: 1 hides the disconnect message, and 0 stops draw_alert from
	 * drawing anything.
	 */
	private int rs232_valid;
	private int running;
	private int alert_no;
	
	/**
	 * Phase counts from rtdata; 1 selects the single-phase layout and any other value the
	 * three-phase one.
	 */
	private int input_phase;
	private int output_phase;
	private String rate_model;
	private String rate_va;
	private String rate_input;
	private String rate_input_freq;
	private String rate_output;
	private String rate_output_freq;
	private String rate_current;
	private String alert_zh;
	private String alert_en;
	
	/**
	 * Set to 1 by show_data_rate to open a detail panel, which is the alert grid when alert is
	 * non-zero and otherwise the rating panel.
	 */
	private int rate_data_show;
	/**
	 * Set by the first rtdata call; until then draw_rate draws nothing, because the rating strings
	 * are still null.
	 */
	private int rate_data_enable;
	/**
	 * Top y of the rating panel in bitmap coordinates; reset to 1080 when the panel opens and
	 * stepped down to 900.
	 */
	private int rate_height;
	/**
	 * Bit mask from qadata field 13; bit j*4+i is alert row i for phase column j (A, B, C), so 12
	 * bits are read.
	 */
	private int alert;
	
	/**
	 * Blink flag flipped on each draw_alerting or draw_rs232_valid call, so the message colour
	 * alternates between red and yellow from one redraw to the next.
	 */
	private int show_alert;
	/**
	 * Redraw period in milliseconds for the ticker: 200 while the rating panel opens, 300
	 * otherwise.
	 */
	private int sleep_time;
	private Thread ticker;
	
	/**
	 * Toggles rate_data_show 0→1→0. Opening restarts the panel at y 1080 and shortens the redraw
	 * period to 200 ms; closing sets it back to 300 ms.
	 */
	public void show_data_rate() {
		rate_data_show++;
		if(rate_data_show == 2) rate_data_show = 0;
		if(rate_data_show == 1) {
			rate_height = 1080;
			sleep_time = 200;
		} else {
			sleep_time = 300;
		}
	}
	
	public Regulated(Context context) {
		this(context, null);
	}
	
	public Regulated(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	private String testString;

	public Regulated(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Fixed logical resolution: every drawing coordinate assumes 1080 wide and 1626 high,
		// whatever the view size.
		mBitmap=Bitmap.createBitmap(1080, 1626, Bitmap.Config.ARGB_8888);
		cxt = new Canvas(mBitmap);
		this.context = context;
		titleColor = 0xff666666;
		valueColor = 0xffffffff;
		func = 0;
		input_R = "0";
		input_S = "0";
		input_T = "0";
		input_freq = "0";
		output_R = "0";
		output_S = "0";
		output_T = "0";
		output_freq = "0";
		load_R = "0";
		load_S = "0";
		load_T = "0";
		step = 0;
		rs232_valid = 0;
		running = 0;
		alert_no = 0;
		
		// Stays 3 until rtdata reports otherwise, so the three-phase layout is the default.
		this.input_phase = 3;
		this.output_phase = 3;
		this.rate_data_show = 0;
		this.rate_data_enable = 0;
		rate_height = 1080;
		show_alert = 0;
		
		sleep_time = 300;
		testString = "00";
		
		// periodically redraw the view until onDetachedFromWindow interrupts the thread
		ticker = new Thread(new Runnable() {
			public void run() {
				while (!Thread.currentThread().isInterrupted()) {
					try {
						// sleep_time is re-read on each loop, so changes made by show_data_rate
						// and draw_rate take effect from the next tick.
						Thread.sleep(sleep_time);
					} catch (InterruptedException e) {
						// An interrupt during sleep clears the interrupted flag, so the loop
						// condition alone would not end the thread; the break does.
						break;
					}
					// postInvalidate rather than invalidate because this runs off the UI thread.
					postInvalidate();
				}
			}

		});
		ticker.start();

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Ends the redraw loop so the thread stops once the view leaves its window.
		ticker.interrupt();
	}
	
	/**
	 * Needs at least eight fields, otherwise indexing throws. Field 2 holds the phase counts as
	 * single digits at character positions 0 and 2: "1/3" gives input 1 and output 3, while a
	 * leading '-' keeps the previous counts. Current is field 6 and output frequency field 7.
	 * Nothing is invalidated here; the ticker's next redraw shows the data.
	 */
	public void rtdata(String answer, int function) {
		String rt[] = answer.substring(1).split(",");
		rate_model = rt[0];
		rate_va = rt[1]; 
		if(rt[2].charAt(0) != '-') {
			input_phase = (rt[2].charAt(0) - 48);
			output_phase = (rt[2].charAt(2) - 48);
		}
		rate_input = rt[3];
		rate_input_freq = rt[4];
		rate_output = rt[5];
		rate_current = rt[6];
		rate_output_freq = rt[7];
		
		func = function;
		rate_data_enable = 1;
	}
	
	/**
	 * Skipped until ratings exist, while the panel is closed, or when any alert bit is set, since
	 * the alert grid then takes the slot. Each call moves the panel up 200: from 1080 the first
	 * call gives 880, which is clamped to 900 and restores the 300 ms period.
	 */
	private void draw_rate() {
    	if(rate_data_enable == 0 || rate_data_show != 1 || alert > 0) return;
    	rate_height -= 200;
    	if(rate_height < 900) {
    		rate_height = 900;
    		sleep_time = 300;
    	}
    	int height = rate_height;
    	cxt.save();
    	cxt.translate(100, height);
    	Paint p = new Paint();
    	p.setStyle(Paint.Style.FILL);
    	p.setStrokeWidth(5);
    	p.setColor(0xddeeeeee);
    	// An 880x700 translucent body, then an 80 px header band, both relative to the translated
    	// origin (100, rate_height).
    	cxt.drawRect(0, 0, 880, 700, p);
    	p.setColor(0xff008080);
    	cxt.drawRect(0, 0, 880, 80, p);
		
		TextPaint pt = new TextPaint();  
		Typeface font = Typeface.create("Times New Roman", Typeface.BOLD);
		pt.setTypeface(font);
		pt.setStrokeWidth(6);
		pt.setTextSize(64);  
		pt.setColor(0xffffffff);
		pt.setStyle(Paint.Style.FILL);
		
		String title = context.getString(R.string.ups_rating_title);
		Rect rect = new Rect();
		pt.getTextBounds(title, 0, title.length(), rect);
		int w = rect.width();
		int h = rect.height();
		// Centres the title horizontally in the 880 px header band.
		cxt.drawText(title, (880-w)/2, h/2+35, pt);
		
    	pt.setTextSize(48);
    	int factory = 0;
    	int color1 = 0xff000000;
    	int color2 = 0xff008080;
    	
    	// Left column puts labels at x 50 and values at x 100; each shown item takes two 50 px
    	// rows, label then value. Items whose value starts with '-' are skipped without leaving a
    	// gap, and an empty field would make charAt throw.
    	int x1 = 50;
    	int y1 = 130;
    	int step_y = 50;
    	if(rate_model.charAt(0) != '-') {
    		title = context.getString(R.string.ups_rating_model);
    		pt.setColor(color1);
    		cxt.drawText(title, x1, y1, pt);
    		y1 += step_y;
    		pt.setColor(color2);
    		cxt.drawText(rate_model, 100, y1, pt);
    		y1 += step_y;
    	}
    	
    	if(rate_va.charAt(0) != '-') {
    		title = context.getString(R.string.ups_rating_output_VA);
    		pt.setColor(color1);
    		cxt.drawText(title, x1, y1, pt);
    		y1 += step_y;
    		pt.setColor(color2);
    		cxt.drawText(rate_va+" VA", 100, y1, pt);
    		y1 += step_y;
    	}
    	
    	// The phase row is always drawn, because it comes from the phase counts rather than a text
    	// field.
    	title = context.getString(R.string.ups_rating_io_phase);
		pt.setColor(color1);
		cxt.drawText(title, x1, y1, pt);
		y1 += step_y;
    	title = "";
    	if(input_phase == 1) {
    		title += context.getString(R.string.single_input);
    	} else {
    		title += context.getString(R.string.three_input);
    	}
    	title += "/";
    	if(output_phase == 1) {
    		title += context.getString(R.string.single_output);
    	} else {
    		title += context.getString(R.string.three_output);
    	}
		pt.setColor(color2);
		cxt.drawText(title, 100, y1, pt);
		y1 += step_y;

    	if(rate_input.charAt(0) != '-') {
    		title = context.getString(R.string.ups_rating_input);
    		pt.setColor(color1);
    		cxt.drawText(title, x1, y1, pt);
    		y1 += step_y;
    		pt.setColor(color2);
    		cxt.drawText(rate_input+" V", 100, y1, pt);
    		y1 += step_y;
    	}
    	if(rate_input_freq.charAt(0) != '-') {
    		title = context.getString(R.string.ups_rating_input_freq);
    		pt.setColor(color1);
    		cxt.drawText(title, x1, y1, pt);
    		y1 += step_y;
    		pt.setColor(color2);
    		cxt.drawText(rate_input_freq+" Hz", 100, y1, pt);
    		y1 += step_y;
    	}
    	
    	// Right column puts labels at x 500 and values at x 550, restarting at y 130.
    	int x2 = 500;
    	int y2 = 130;
    	if(factory == 1) y2 += 50;
    	if(rate_output.charAt(0) != '-') {
    		title = context.getString(R.string.ups_rating_output);
    		pt.setColor(color1);
    		cxt.drawText(title, x2, y2, pt);
    		y2 += step_y;
    		pt.setColor(color2);
    		cxt.drawText(rate_output+" V", 550, y2, pt);
    		y2 += step_y;
    	}
    	if(rate_output_freq.charAt(0) != '-') {
    		title = context.getString(R.string.ups_rating_output_freq);
    		pt.setColor(color1);
    		cxt.drawText(title, x2, y2, pt);
    		y2 += step_y;
    		pt.setColor(color2);
    		cxt.drawText(rate_output_freq+" Hz", 550, y2, pt);
    		y2 += step_y;
    	}
    	if(rate_current.charAt(0) != '-') {
    		title = context.getString(R.string.ups_rating_output_current);
    		pt.setColor(color1);
    		cxt.drawText(title, x2, y2, pt);
    		y2 += step_y;
    		pt.setColor(color2);
    		cxt.drawText(rate_current+" A", 550, y2, pt);
    		y2 += step_y;
    	}
    	cxt.restore();
     
	}
	
	/**
	 * Flips the blink flag. On frames where it is 1 and the detail panel is closed, it outlines
	 * the view's own canvas in red and turns the message yellow. The message goes into the bitmap,
	 * centred horizontally and one text height above the bottom, which is why w and h are re-read
	 * from cxt.
	 */
	private void draw_alerting(Canvas canvas) {
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		Paint p = new Paint();
		p.setStyle(Paint.Style.FILL);
		int color = 0xffff0000;
		show_alert = show_alert ^ 1;
		if(show_alert == 1 && rate_data_show != 1) {
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(10);
			p.setColor(0xffff0000);
			canvas.drawRect(20, 0, w-40, h, p);
			color = 0xffffff00;
		}

		Typeface font = Typeface.create("Times New Roman", Typeface.NORMAL);
		p.setTypeface(font);	
		p.setStrokeWidth(2);
		p.setTextSize(64);
		p.setColor(color);
		p.setStyle(Paint.Style.FILL);
		String title = context.getString(R.string.reg_alert_title);
		w = cxt.getWidth();
		h = cxt.getHeight();
		Rect rect = new Rect();
		p.getTextBounds(title, 0, title.length(), rect);
		int ww = rect.width();
		int hh = rect.height();
		cxt.drawText(title, (w-ww)/2, h-hh, p);
	}
	

	/**
	 * Radial gradient of radius 30: a solid core out to 80% of the radius (red when alert is 1,
	 * otherwise green), then black, white and a dark blue rim.
	 */
	private void draw_alert_dot(int x, int y, int alert) {
		int circleSize = 60;
		int []colors = new int[] {  
		        0xff00ff00,0xff000000, 0xffffffff,0xff004080  
			};
		float[] stops = new float[] {  
		0.0f,0.8f,0.9f,1.0f };  
		if(alert == 1) colors[0] = 0xffff0000;
		Shader mRadialGradient = new RadialGradient(x, y, circleSize/2,colors,stops,Shader.TileMode.CLAMP);  
		 
		Paint mPaint = new Paint();  

		mPaint.setShader(mRadialGradient);  
		cxt.drawCircle(x, y, circleSize/2, mPaint);
	}
	
	/**
	 * Does nothing without alert bits or while rs232_valid is 0. The blinking message is always
	 * drawn; the grid panel is drawn only when rate_data_show is 1.
	 */
	private void draw_alert(Canvas canvas) {
		if(alert == 0 || rs232_valid == 0) return;
		draw_alerting(canvas);
    	if(rate_data_show != 1) return;
		int w = cxt.getWidth();
		int h = cxt.getHeight();
		int mx = 50;
		// Places the panel at (50, h-700), which is (50, 926) on the 1626-high bitmap, 980 wide
		// and 500 high.
		int my = h-700;
    	cxt.save();
    	cxt.translate(mx, my);
    	Paint p = new Paint();
    	p.setStyle(Paint.Style.FILL);
    	p.setStrokeWidth(5);
    	p.setColor(0xddeeeeee);
    	p.setShadowLayer(10, 10, 10, 0xffcccccc);
    	cxt.drawRect(0, 0, w-100, 500, p);
    	
    	// A zero radius removes the shadow for the header band and the label column drawn next.
    	p.setShadowLayer(0, 0, 0, 0xff888888);
    	p.setColor(0xff008080);
    	cxt.drawRect(0, 0, w-100, 100, p);
    	p.setColor(0x0f004080);
    	cxt.drawRect(0, 0, 300, 500, p);    	
    	
		TextPaint pt = new TextPaint();  
		Typeface font = Typeface.create("Times New Roman", Typeface.NORMAL);
		pt.setTypeface(font);
		pt.setStrokeWidth(1);
		pt.setTextSize(48);
		pt.setStyle(Paint.Style.FILL);
		
		int x = 300;
		int y = 100;
		// Three equal phase columns after the 300 px label column and a 100 px total margin:
		// (1080-300-100)/3 = 226.
		int stepx = (w-300-100)/3;
		int stepy = 100;
		
		pt.setColor(0xffff0000);
		String title = context.getString(R.string.reg_alert_title);
		Rect rect = new Rect();
		pt.getTextBounds(title, 0, title.length(), rect);
		w = rect.width();
		h = rect.height();
		cxt.drawText(title, x-20-w, y-(100-h)/2, pt);
		
		pt.setColor(0xff008080);
		Resources res = getResources();
		// The array needs at least four entries, one per alert row, or the loop below throws.
		String[] reg_alert = res.getStringArray(R.array.reg_alert);
		int i, j;
		for ( i = 0; i < 4; i++ ) {
			title = reg_alert[i];
			Rect rect1 = new Rect();
			pt.getTextBounds(title, 0, title.length(), rect1);
			w = rect1.width();
			h = rect1.height();
			// Right-aligns each label 20 px left of the grid and centres it vertically in its 100
			// px row; row i spans y 100(i+1) to 100(i+2).
			cxt.drawText(title, x-20-w, y+stepy*(i+1)-(stepy-h)/2, pt);
		}
		
		pt.setColor(0xffffffff);
		String phase_abc[] = { "A", "B", "C" };
    	for ( i = 0; i < 3; i++ ) {
			title = phase_abc[i];
			Rect rect1 = new Rect();
			pt.getTextBounds(title, 0, title.length(), rect1);
			w = rect1.width();
			h = rect1.height();
			cxt.drawText(title, x+stepx*i + (stepx-w)/2, y-(100-h)/2, pt);
    	}
    	
    	// one dot per phase (column) and alert bit (row)
    	for ( j = 0; j < 3; j++ ) {
			int x1 = x + stepx*j + stepx / 2;
			for ( i = 0; i < 4; i++ ) {
				int y1 = y+stepy*i+50;
				// For example, alert 0x21 lights bit 0 (phase A, row 0) and bit 5 (phase B, row
				// 1); dot centres sit at x 300+226j+113 and y 150+100i.
				if(((alert >> (j*4+i))&0x1) == 1) draw_alert_dot(x1, y1, 1);
				else draw_alert_dot(x1, y1, 0);
			}
		}
    	cxt.restore();
	}
	
	/**
	 * Needs at least 14 fields. Fields 11 and 12 are read as single digits from their first
	 * character, and field 13 as a decimal integer, which throws NumberFormatException otherwise.
	 * The invalidate call means this must run on the UI thread.
	 */
	public void qadata(String answer) {
		testString = String.format("%s", answer);
		String qad[] = answer.substring(1).split(",");
		input_R = qad[0];
		input_S = qad[1];
		input_T = qad[2];
		input_freq = qad[3];
		output_R = qad[4];
		output_S = qad[5];
		output_T = qad[6];
		output_freq = qad[7];
		load_R = qad[8];
		load_S = qad[9];
		load_T = qad[10];	
		rs232_valid = qad[11].charAt(0) - 48;
		running = qad[12].charAt(0) - 48;
		alert = Integer.parseInt(qad[13]);
		invalidate();
	}
	
	/**
	 * Divider line at y 525. While running is non-zero, three dots sit at x 370, 540 and 710, and
	 * the red one moves one place per redraw, wrapping after the third.
	 */
	private void draw_input_output() {
		Paint p = new Paint();
		p.setStyle(Paint.Style.FILL);
		p.setStrokeWidth(5);
		p.setColor(0xeeeeeeee);
		cxt.drawLine(200, 525, 880, 525, p);
		
		if(running != 0) {
			step++;
			if(step == 3) step = 0;
			int boxth = 20;
			int []colors = new int[] {  
			        0xff00ff00,0xff000000, 0xffffffff,0xff004080 
			 }; 
			float[] stops = new float[] {  
			0.0f,0.8f,0.9f,1.0f
			};
			int x = 200;
			for(int i = 0; i < 3; i++) {
				if(i == step) colors[0] = 0xffff0000;
				else colors[0] = 0xff00ff00;
		  
				Shader mRadialGradient = new RadialGradient((i+1)*170+x, 525, boxth,colors,stops,Shader.TileMode.CLAMP);  
				Paint mPaint = new Paint();  
				mPaint.setShader(mRadialGradient);  
				cxt.drawCircle((i+1)*170+x, 525, boxth, mPaint);
			}
		}
	}
	
	/**
	 * Section labels at y 80, 630 and 1100 sit above the input gauges, the output gauges and the
	 * load currents respectively.
	 */
	public void draw_flow_regulated() {
		if (cxt == null) return;
		draw_input_output();
		TextPaint pt = new TextPaint();  
		pt.setStyle(Paint.Style.FILL);
		pt.setStrokeWidth(2);
		String familyName = "Times New Roman";
		Typeface font = Typeface.create(familyName, Typeface.BOLD);
		pt.setTypeface(font);
		pt.setTextSize(54);
		pt.setColor(titleColor);
		String title = String.format("%s :", context.getString(R.string.input));
		Rect rect = new Rect();
		pt.getTextBounds(title, 0, title.length(), rect);
		int w = rect.width();
		int h = rect.height(); 
		cxt.drawText(title, 80, 80, pt);
		
		title = String.format("%s :", context.getString(R.string.output));
		Rect rect1 = new Rect();
		pt.getTextBounds(title, 0, title.length(), rect1);
		w = rect1.width();
		h = rect1.height(); 
		cxt.drawText(title, 80, 630, pt);
		
		title = String.format("%s :", context.getString(R.string.current));
		Rect rect2 = new Rect();
		pt.getTextBounds(title, 0, title.length(), rect2);
		w = rect2.width();
		h = rect2.height(); 
		cxt.drawText(title, 80, 1100, pt);

	}
	
	/**
	 * Centres the text on x by subtracting half its measured width; y is the baseline.
	 */
	private void show_load_current(int x, int y, String value) {
		if (cxt == null) return;
		TextPaint pt = new TextPaint();  
		pt.setStyle(Paint.Style.FILL);
		pt.setStrokeWidth(2);
		String familyName = "Times New Roman";
		Typeface font = Typeface.create(familyName, Typeface.BOLD);
		pt.setTypeface(font);
		pt.setTextSize(54);
		pt.setColor(valueColor);
		String title = String.format("%s A", value);
		Rect rect = new Rect();
		pt.getTextBounds(title, 0, title.length(), rect);
		int w = rect.width();
		int h = rect.height(); 
		cxt.drawText(title, x-w/2, y, pt);
	}
	
	/**
	 * Draws the gauges through the Draw helpers: one at x 540 for a single phase, or three at 230,
	 * 540 and 850 for three phases. Load currents appear only with three-phase output.
	 */
	public void show_graphical_regulated(Canvas canvas) {
		if(input_phase == 1) {
			Draw.draw_pan_bar(540, 250, 150, canvas);
			Draw.draw_volts_rule(540, 250, 150, input_R, canvas);
		} else {
			Draw.draw_pan_bar(230, 250, 150, canvas);
			Draw.draw_volts_rule(230, 250, 150, input_R, canvas);
			Draw.draw_pan_bar(540, 250, 150, canvas);
			Draw.draw_volts_rule(540, 250, 150, input_S, canvas);
			Draw.draw_pan_bar(850, 250, 150, canvas);
			Draw.draw_volts_rule(850, 250, 150, input_T, canvas);
		}

		if(output_phase == 1) {
			Draw.draw_pan_rule(540, 800, 150, canvas);
			Draw.draw_volts_pan(540, 800, 150, output_R, canvas);
			
		} else {
			Draw.draw_pan_rule(230, 800, 150, canvas);
			Draw.draw_volts_pan(230, 800, 150, output_R, canvas);
			Draw.draw_pan_rule(540, 800, 150, canvas);
			Draw.draw_volts_pan(540, 800, 150, output_S, canvas);
			Draw.draw_pan_rule(850, 800, 150, canvas);
			Draw.draw_volts_pan(850, 800, 150, output_T, canvas);
			show_load_current(230, 1200, load_R);
			show_load_current(540, 1200, load_S);
			show_load_current(850, 1200, load_T);
		}
	}
	
	/**
	 * Shown only when rs232_valid is not 1; it blinks red and yellow like the alert message, at
	 * the same bottom-centre position.
	 */
	private void draw_rs232_valid(){
		if (rs232_valid == 1) return;
		Paint p = new Paint();  
		p.setStyle(Paint.Style.FILL);
		int color = 0xffff0000;
		show_alert = show_alert ^ 1;
		if(show_alert == 1) {
			color = 0xffffff00;
		}
		String familyName = "Times New Roman";
		Typeface font = Typeface.create(familyName, Typeface.NORMAL);
		p.setTypeface(font);	
		p.setStrokeWidth(2);
		p.setTextSize(64);
		p.setColor(color);
		p.setStyle(Paint.Style.FILL);
		String title = context.getString(R.string.reg_disconnect);
		int w = cxt.getWidth();
		int h = cxt.getHeight();
		Rect rect = new Rect();
		p.getTextBounds(title, 0, title.length(), rect);
		int ww = rect.width();
		int hh = rect.height();
		cxt.drawText(title, (w-ww)/2, h-hh, p);
	}


	/**
	 * Clears the bitmap to transparent with CLEAR, then paints gauges, labels, the rating panel,
	 * the alert layer and the disconnect text in that order, so later layers sit on top. Only
	 * draw_alert also receives the view canvas, which it uses for the border.
	 */
	@SuppressLint("DrawAllocation")
	private void draw_all(Canvas canvas){
		if (cxt != null)
        { 	
			Paint paint = new Paint();        
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));      
			cxt.drawPaint(paint);        
        }
		
		cxt.save();

		show_graphical_regulated(cxt);
		draw_flow_regulated();
		draw_rate();
		draw_alert(canvas);
		draw_rs232_valid();

		cxt.restore();
	}
	
	/**
	 * Repaints the bitmap, then copies it onto the view canvas scaled to fit.
	 */
	@SuppressLint("DrawAllocation")
	@Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        draw_all(canvas);
        if(mBitmap!=null){
        	Paint paint = new Paint();
        	paint.setColor(0xffffffff);

        	int width = mBitmap.getWidth();
        	int height = mBitmap.getHeight();
        	int newWidth = canvas.getWidth();
        	int newHeight = canvas.getHeight();

        	// Uses the smaller scale on both axes and centres along the other one. For a 540x1000
        	// view, 0.5 beats 1000/1626 ≈ 0.615, so the image becomes 540x813 and starts at y
        	// (1000-813)/2 = 93.
        	float scaleWight = ((float) newWidth) / width;
        	float scaleHeight = ((float) newHeight) / height;
        	
        	float start_x = 0;
        	float start_y = 0;
        	float xx = newWidth;
        	float yy = newHeight;

        	// keep the aspect ratio and center the bitmap
        	if(scaleWight < scaleHeight) {
        		scaleHeight = scaleWight;
        		start_y = (newHeight - height*scaleHeight)/2;
        		yy = height * scaleHeight;
        	} else {
        		scaleWight = scaleHeight;
        		start_x = (newWidth  - width*scaleWight)/2;
        		xx = width * scaleWight;
        	}

        	Matrix matrix = new Matrix();
        	matrix.postScale(scaleWight, scaleHeight);

        	// Builds a scaled copy on every frame; because the source rect matches its size,
        	// drawBitmap places it 1:1 into the destination rect.
        	Bitmap res = Bitmap.createBitmap(mBitmap, 0, 0, width, height,
        					matrix, true);
        	Rect mSrcRect = new Rect(0, 0, res.getWidth(), res.getHeight());
        	Rect mDestRect = new Rect((int)start_x, (int)start_y, (int)(start_x + xx), (int)(start_y + yy));

        	canvas.drawBitmap(res, mSrcRect, mDestRect, paint);

		}
    }
	
}
