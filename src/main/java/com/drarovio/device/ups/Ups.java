/*
 * Renders a UPS status dashboard into a fixed 1080x1450 off-screen bitmap, then scales that bitmap
 * onto the view in onDraw. Device text frames arrive through two parsers. rtdata fills the rating
 * fields and enables the rating panel. qadata fills the live readings, status flags and per-slave
 * sensor values, marks data as read and invalidates. Each onDraw clears the bitmap and calls
 * draw_all, which shows a waiting message until qadata has run, then lays out the mode ring,
 * input, output, battery and optional sensor strip, and finally overlays the rating panel that
 * show_data_rate toggles and that slides up 200 px per redraw.
 */
package com.drarovio.device.ups;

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
import android.icu.math.BigDecimal;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.drarovio.Draw;
import com.drarovio.ups.R;

/**
 * A custom View whose whole picture is drawn on the shared canvas cxt at fixed bitmap coordinates,
 * independent of the view's real size.
 */
public class Ups extends View {

	/**
	 * Screen density, used in draw_public_mode to turn drawable pixel sizes into bitmap pixels.
	 */
	private float density;
	private int titleColor;
	private int valueColor;
	private String input_freq;
	private String output_freq;
	private String battery;
	private String batt_timeout;

	/**
	 * Per-phase readings indexed 0..2; only the first input_phase or output_phase entries are
	 * drawn.
	 */
	private String[] inputValue;
	private String[] outputValue;
	private String[] loadValue;
	private String battery_capacity;
	private String temperature;
	/**
	 * Per-slave sensor arrays of length 4; qadata clamps slave_num to this length so the indexes
	 * stay inside them.
	 */
	private String[] temper = new String[4];
	private String[] temper_name = new String[4];
	private String[] humidity = new String[4];
	public String protocol;

	/**
	 * A 16-character flag string. Character 0 is the AVR flag, 6 the DC switch flag, and 8 is '0'
	 * when normal. Characters 12..15 form the run mode as a 4-bit binary number, most significant
	 * first.
	 */
	private String ups_status;

	/**
	 * Number of sensor slaves, clamped by qadata to at most 4. A value of 0 hides the ambient
	 * strip and moves the diagram down; the value also decides which show_data_rate state displays
	 * the rating panel.
	 */
	private int slave_num;
	private int input_phase;
	private int output_phase;
	private Context context;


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
	 * Set to 1 by qadata; until then draw_all only shows the waiting text.
	 */
	private int qad_readed;

	/**
	 * Cycles through 0, 1, 2 on each show_data_rate call.
	 */
	private int rate_data_show;
	/**
	 * Set to 1 only by rtdata, so draw_rate never touches the rate_* strings before they are
	 * filled.
	 */
	private int rate_data_enable;
	/**
	 * Top edge of the rating panel on the bitmap; it starts at 1080 and slides up to 600.
	 */
	private int rate_height;
	private int show_alert;
	/**
	 * Set to 50 while the panel slides and back to 300 once it rests or is hidden.
	 */
	private int sleep_time;
	private int step = 5;
	/**
	 * Canvas over mBitmap; all helpers draw here, and onDraw copies the result to the view.
	 */
	private Canvas cxt;
    private Bitmap mBitmap = null;

	public Ups(Context context) {
		this(context, null);
	}

	/**
	 * Every constructor comes here: it sets the default strings and arrays and creates the
	 * 1080x1450 off-screen bitmap and its canvas. Every draw method writes to that canvas.
	 */
	public Ups(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		density = metrics.density;
        mBitmap = Bitmap.createBitmap(1080, 1450, Bitmap.Config.ARGB_8888);
        cxt = new Canvas(mBitmap);

		this.context = context;
		titleColor = 0xff666666;
		valueColor = 0xffffffff;
		input_freq = "0";
		output_freq = "0";
		inputValue = new String[3];
		outputValue = new String[3];
		loadValue = new String[3];
		for (int i = 0; i < 3; i++) {
			inputValue[i] = "0";
			outputValue[i] = "0";
			loadValue[i] = "0";
		}
		battery = "0";
        batt_timeout = "0";
		battery_capacity = "--";
		temperature = "0";
		// With this default the bits 12..15 read "0001", giving run mode 1, so draw_status shows
		// standby. Character 8 is '0', so the green normal-path segments are drawn as well.
		ups_status = "0000000000000001";
		slave_num = 0;
		input_phase = 1;
		output_phase = 1;

		qad_readed = 0;
		rate_data_show = 0;
		rate_data_enable = 0;
		rate_height = 1080;
		show_alert = 0;

		sleep_time = 300;
		testString = "00";
	}

	public Ups(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}
	/**
	 * Advances rate_data_show from 0 to 1 to 2 and back to 0. Entering 1 resets the panel top to
	 * 1080. draw_rate returns before moving the panel unless the state matches, so with several
	 * slaves the panel stays at 1080 until the next call reaches 2, and the slide starts from
	 * there.
	 */
	public void show_data_rate(){
		rate_data_show++;
		if(rate_data_show == 3) rate_data_show = 0;
		if(rate_data_show == 1){
			rate_height = 1080;
			sleep_time = 50;
		}
		else{
			sleep_time = 300;
		}
		invalidate();
	} 
	private void  draw_rate(){
		// Nothing is drawn until rtdata has filled the rate_* strings.
		if(rate_data_enable == 0) return;
		// With one or no slave the panel shows in state 1; with more slaves it shows only in state
		// 2.
		int existRate = 2;
		if(slave_num <= 1) existRate = 1;
		if(rate_data_show != existRate) return;

		// slide the panel up until it reaches its resting position
		rate_height -= 200;
		// From 1080 the top moves to 880, then 680, then 480, which clamps to 600. The panel
		// therefore settles on the third redraw, and its 500 px body ends at y 1100.
		if(rate_height < 600){
			rate_height = 600;
			sleep_time = 300;
		}

		// The translate makes panel coordinates start at 0; restore undoes it so the caller's
		// canvas state is unchanged.
		cxt.save();
		cxt.translate(0, rate_height);
		
		Paint bg_paint = new Paint();
		bg_paint.setStyle(Paint.Style.FILL);
		bg_paint.setStrokeWidth(5);
		bg_paint.setColor(0xddeeeeee);
		// Translucent 1080x500 body with an 80 px teal title bar drawn over its top.
		cxt.drawRect(0,0, 1080, 500, bg_paint);
		bg_paint.setColor(0xff008080);
		cxt.drawRect(0,0, 1080, 80, bg_paint);

		
		TextPaint paint = new TextPaint();
		Typeface font = Typeface.create("Times New Roman",Typeface.BOLD);
		paint.setTypeface(font);
		paint.setStrokeWidth(6);
		paint.setTextSize(64);

		paint.setColor(0xffffffff);
		paint.setStyle(Paint.Style.FILL);
		String str = context.getString(R.string.ups_rating_title);
		Rect bounds = new Rect();
		paint.getTextBounds(str, 0, str.length(), bounds);
		int bound_w = bounds.width();
		int bound_h = bounds.height();
		 // Centres the title: x = (1080 - text width) / 2, with the baseline half a text height
		 // below 35.
		 cxt.drawText( str,(1080-bound_w)/2, (bound_h/2)+35, paint);
		
		paint.setTextSize(48);
		int hasFactory = 0;
		// A leading '-' marks a missing rating, and each such field is skipped.
		if(rate_factory.charAt(0) != '-'){
			hasFactory = 1;
			String ups_str = context.getString(R.string.ups_rating_factory)+" : ";
			paint.setColor(0xff000000);
			cxt.drawText(ups_str, 20, 130, paint);		
			Rect bounds_full = new Rect();
			paint.getTextBounds(ups_str, 0, ups_str.length(), bounds_full);
			int bound_w_full = bounds_full.width();
			
			paint.setColor(0xff008080);
			ups_str = rate_factory;
			cxt.drawText(ups_str, 20+bound_w_full+10, 130, paint);		
		}
		// Left column at x 20 holds model, VA and phase. It starts at row 130, or 180 when the
		// factory line already uses 130. Each entry takes two 50 px rows: the label, then the
		// value indented by 50.
		int next_h = 130;
		if(hasFactory == 1) next_h = 180;
		if(rate_model.charAt(0) != '-'){
			String ups_str = context.getString(R.string.ups_rating_model);
			paint.setColor(0xff000000);
			cxt.drawText(ups_str, 20, next_h, paint);
			next_h +=50;

			paint.setColor(0xff008080);
			ups_str = rate_model;
			cxt.drawText(ups_str, 70, next_h, paint);			
			next_h +=50;
		}
		
		if(rate_va.charAt(0) != '-'){
			String ups_str = context.getString(R.string.ups_rating_output_VA);
			paint.setColor(0xff000000);
			cxt.drawText(ups_str, 20, next_h, paint);			
			next_h +=50;

			paint.setColor(0xff008080);
			ups_str = rate_va + " VA";
			cxt.drawText(ups_str, 70, next_h, paint);
			next_h +=50;	
		}
		String ups_str = context.getString(R.string.ups_rating_io_phase);
		paint.setColor(0xff000000);
		cxt.drawText(ups_str, 20, next_h, paint);
		next_h +=50;	

		// Joins the input and output phase texts with "/"; a phase of 1 picks the single-phase
		// string, and any other value picks the three-phase one.
		ups_str = "";
		if(input_phase == 1) ups_str += context.getString(R.string.single_input);
		else ups_str += context.getString(R.string.three_input); 
		ups_str += "/";
		if(output_phase == 1) ups_str += context.getString(R.string.single_output);
		else ups_str += context.getString(R.string.three_output);

		paint.setColor(0xff008080);
		cxt.drawText(ups_str, 70, next_h, paint);
		
		// Middle column at x 425 holds input volts, input Hz and battery volts, using the same
		// starting row rule.
		next_h = 130;
		if(hasFactory == 1) next_h = 180;
		if(rate_input.charAt(0) != '-'){
			String ups_str1 = context.getString(R.string.ups_rating_input);
			paint.setColor(0xff000000);
			cxt.drawText(ups_str1, 425, next_h, paint);
			next_h +=50;	

			paint.setColor(0xff008080);
			ups_str1 = rate_input + " V";
			cxt.drawText(ups_str1, 425+50, next_h, paint);
			next_h +=50;
		} 
		if(rate_input_freq.charAt(0) != '-'){
			String ups_str1 = context.getString(R.string.ups_rating_input_freq);
			paint.setColor(0xff000000);
			cxt.drawText(ups_str1, 425, next_h, paint);
			next_h +=50;	

			paint.setColor(0xff008080);
			ups_str1 = rate_input_freq + " Hz";
			cxt.drawText(ups_str1, 425+50, next_h, paint);
			next_h +=50;			
		}
		if(rate_battery.charAt(0) != '-'){
			String ups_str1 = context.getString(R.string.ups_rating_batt);
			paint.setColor(0xff000000);
			cxt.drawText(ups_str1, 425, next_h, paint);
			next_h +=50;	

			paint.setColor(0xff008080);
			ups_str1 = rate_battery + " V";
			cxt.drawText(ups_str1, 425+50, next_h, paint);		
		}

		// Right column at x 850 holds output volts, output Hz and output current.
		next_h = 130;
		if(hasFactory == 1) next_h = 180;
		if(rate_output.charAt(0) != '-'){
			String ups_str1 = context.getString(R.string.ups_rating_output);
			paint.setColor(0xff000000);
			cxt.drawText(ups_str1, 850, next_h, paint);
			next_h +=50;	

			paint.setColor(0xff008080);
			ups_str1 = rate_output + " V";
			cxt.drawText(ups_str1, 850+50, next_h, paint);
			next_h +=50;
		} 
		if(rate_output_freq.charAt(0) != '-'){
			String ups_str1 = context.getString(R.string.ups_rating_output_freq);
			paint.setColor(0xff000000);
			cxt.drawText(ups_str1, 850, next_h, paint);
			next_h +=50;	

			paint.setColor(0xff008080);
			ups_str1 = rate_output_freq + " Hz";
			cxt.drawText(ups_str1, 850+50, next_h, paint);
			next_h +=50;			
		}
		if(rate_current.charAt(0) != '-'){
			String ups_str1 = context.getString(R.string.ups_rating_output_current);
			paint.setColor(0xff000000);
			cxt.drawText(ups_str1, 850, next_h, paint);
			next_h +=50;	

			paint.setColor(0xff008080);
			ups_str1 = rate_current + " A";
			cxt.drawText(ups_str1, 850+50, next_h, paint);
		}

		
		cxt.restore();
		
	}
	/**
	 * Drops the first character, then splits on single spaces. With fewer than 10 fields it
	 * returns 0 and leaves every rating field unchanged. The field order is: factory, one ignored
	 * field, model, input V, output V, current, output Hz, battery V, phase pair, VA.
	 */
	public int rtdata(String rt_str){
		String t[] = rt_str.substring(1).split(" ");
		
		if(t.length < 10) return 0;

		int index = 0;

		rate_factory = t[index++];
		// the second field is not used
		index++;
		rate_model  = t[index++];

		rate_input = t[index++];
		rate_output = t[index++];
		rate_current = t[index++];
		rate_output_freq = t[index++];
		rate_battery = t[index++];

		// For a phase field "3/1", character 0 gives input phase 3 and character 2 gives output
		// phase 1. A leading '-' keeps the previous phases.
		if(t[index].charAt(0) != '-'){
			input_phase = t[index].charAt(0) - '0';
			output_phase = t[index].charAt(2) - '0';
		} 
		index++;
		
		rate_va = t[index++];
		// the input frequency is taken from the same field as the output frequency
		rate_input_freq = t[index-4];
		rate_data_enable = 1;
		// Returns battery volts divided by 12 as an int, never below 1. "192" gives 16. For
		// "220.5" the cast binds first, giving 220 / 12 = 18. "6" gives 0, which becomes 1, and a
		// '-' field also gives 1.
		int r = 1;
		if(rate_battery.charAt(0) != '-'){
			if(rate_battery.contains(".")){
				r = (int)Float.parseFloat(rate_battery)/12;
			}
			else{
				r = Integer.parseInt(rate_battery)/12;
			}
		}
		if(r == 0) r = 1;
		return r;
	}
	/**
	 * Uses the same framing as rtdata but reads fixed positions. Fields 0–3 are input volts and
	 * Hz, 8–11 output volts and Hz, 15–17 load, 18 battery volts, 19 backup time, 20 capacity, 21
	 * temperature and 22 status. From 23 come the optional slave count and triples. Fields 4–7 and
	 * 12–14 are not read, and at least 23 fields are expected.
	 */
	public void qadata(String strTmp)
	{	
		strTmp = strTmp.substring(1);
		String t[] = strTmp.split(" ");
		inputValue[0] = t[0];		
		inputValue[1] = t[1];
		inputValue[2] = t[2];
		input_freq = t[3];

		outputValue[0] = t[8];	
		outputValue[1] = t[9];
		outputValue[2] = t[10];
		output_freq = t[11];

		loadValue[0] = t[15];
		loadValue[1] = t[16];
		loadValue[2] = t[17];	

		battery = t[18];
        batt_timeout = t[19];

	    // Capacity above 100 becomes "100"; otherwise it is reformatted as an int, so "087"
	    // becomes "87". A '-' stores "--", which draw_batt hides.
	    if(t[20].charAt(0) != '-'){
    	    int r = Integer.parseInt(t[20]);
        	if(r > 100) battery_capacity = "100";
        	else battery_capacity = String.format("%d", Integer.parseInt(t[20]));        
    	}else{
    		battery_capacity = "--";
    	}
		// A missing temperature falls back to "25.0".
		if(t[21].charAt(0) != '-') temperature = t[21];
		else temperature = "25.0";
		
		// status bits, then the number of slaves followed by name/temperature/humidity triples
		if(t[22].length() >= 16) ups_status = t[22];
		// The count is clamped to 4. Triples are copied only when enough fields exist: two slaves
		// need at least 24 + 6 = 30 fields. Otherwise slave_num is still updated while the arrays
		// keep their earlier contents.
		if(t.length > 23){
			slave_num = Math.min(Integer.parseInt(t[23]), temper.length);
			if(slave_num > 0 && t.length >= 24+slave_num*3){
				for(int i=0;i<slave_num;i++){
					temper_name[i] = t[24+i*3];
					temper[i] = t[24+i*3+1];
					humidity[i] = t[24+i*3+2];
				}
			}
		}
		// Marks live data as present so draw_all switches from the waiting text to the dashboard.
		qad_readed = 1;
		invalidate();
	}
	/**
	 * Parses the reading, counting a leading '-' as 0. The result is red by default, yellow within
	 * 175..260 and green within 198..235. For example, 220 is green, 190 is yellow and 270 is red.
	 */
	private int get_data_color(String str){
		float f = 0;
		if(str.charAt(0) != '-') f = Float.parseFloat(str);

		int c = 0xffff0000;
		if(f >= 175 && f<= 260){
			c = 0xffffff00;
			if(f >= 198 && f <= 235) c = 0xff00ff00;
		}
		return c;
	}
	/**
	 * Rotates about (cx, cy) by agl degrees and draws a bar along the rotated x axis. The bar
	 * starts at start_c = sqrt(r² − (w/2)²), where a bar of height w meets the circle of radius r.
	 * For r 180 and w 50 that is about 178.3, with length 75. When filled, the height becomes 40,
	 * the start moves in by 45 to about 133.3 and the length becomes 115, so the bar spans the
	 * ring out to about 248.
	 */
	private void draw_status_rect(int cx, int cy, int r, int w, int agl, int color,int isfill){
		TextPaint paint = new TextPaint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(color);
		paint.setStrokeWidth(2);

		cxt.save();
		cxt.translate(cx, cy);
		cxt.rotate(agl);
		// half_w is taken from w before the fill branch shrinks it.
		int half_w = (w*3)/2 ;
		double start_c = (r)*Math.sin(Math.acos(w/2.0/r));
		if(isfill == 1){
			w -=10;
			start_c -= w+5;
			half_w += w;

			paint.setStyle(Paint.Style.FILL);
		}
		cxt.drawRect((float)(start_c), -w/2, (float)(start_c)+half_w,w/2, paint);			

		cxt.restore();
	}
	/**
	 * Draws the label with its top at cy, and the value one line lower with a 5 px gap, shifted 10
	 * px left.
	 */
	private void draw_output_freq(int cx,int cy){
		Typeface font1 = Typeface.create("Times New Roman",Typeface.BOLD);
		TextPaint paint;
		paint = new TextPaint();
		paint.setTypeface(font1);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(titleColor);
		paint.setStrokeWidth(2);
		paint.setTextSize(48);

		String str1 = context.getString(R.string.freq);
		Rect bounds1 = new Rect();
		paint.getTextBounds(str1, 0, str1.length(), bounds1);
		int bound_h1 = bounds1.height();
		cxt.drawText(str1, cx, cy+bound_h1, paint);

		paint.setColor(valueColor);
		str1 = String.format("%s (Hz)", output_freq);

		bounds1 = new Rect();
		paint.getTextBounds(str1, 0, str1.length(), bounds1);
		int bound_h2 = bounds1.height();
		cxt.drawText(str1, cx-10, cy+5+bound_h1+bound_h2, paint);		
	}
	/**
	 * The first row sits 30 px plus a title height below cy, and each later row moves down by 30
	 * plus its value height. Three-phase rows get "L1:" to "L3:" labels. The load percent goes 30
	 * px right of the voltage and is skipped when it starts with '-'.
	 */
	private void draw_output(int cx,int cy){
		TextPaint paint;
		Typeface font1 = Typeface.create("Times New Roman",Typeface.BOLD);
		paint = new TextPaint();
		paint.setTypeface(font1);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(2);
		paint.setTextSize(48);

		String str1 = context.getString(R.string.volts)+"(V)";

		int start_x = cx;
		int start_y = cy;

		Rect bounds1 = new Rect();
		paint.getTextBounds(str1, 0, str1.length(), bounds1);//测量文字，主要是确定宽度和框
		// title_w holds the title's width. It is used later to right-align the title with the
		// last value column.
		int title_w = bounds1.width();
		int bound_h2 = bounds1.height();
		int offset_y = start_y + 30 + bound_h2;
		
		int label_w = 0;
		int value_w = 0;
		int bound_full_w = 0;
		// In single phase there is no "L1" label and label_w stays 0, so the value moves 50 px
		// right instead.
		if(output_phase == 1) start_x += 50;
		for(int i=0; i<output_phase;i++){
			if(output_phase == 3){
				str1 = String.format("L%d: ", i+1);

				bounds1 = new Rect();
				paint.getTextBounds(str1, 0, str1.length(), bounds1);
				label_w = bounds1.width();

				paint.setColor(titleColor);
				cxt.drawText(str1, start_x,offset_y+bounds1.height(), paint);
			}
			str1 = outputValue[i];
			
			bounds1 = new Rect();
			paint.getTextBounds(str1, 0, str1.length(), bounds1);
			value_w = bounds1.width();
			int bound_h_1 = bounds1.height();
			
	    
			// Voltage colour comes from the range check in get_data_color.
			paint.setColor(get_data_color(str1));
			cxt.drawText(str1, start_x+label_w+10,offset_y+bounds1.height(), paint);
			// Holds the width of the row just drawn; after the loop it is the last row's width,
			// which places both titles.
			bound_full_w = label_w + value_w + 10;

			if(loadValue[i].charAt(0) != '-'){
				str1 = String.format("%s%c",loadValue[i],'%');
				paint.setColor(valueColor);			
				cxt.drawText(str1,start_x+bound_full_w+30, offset_y+bounds1.height(), paint);	
			}

			offset_y +=30+bound_h_1;
		}
		
		
		paint.setColor(titleColor);
		str1 = context.getString(R.string.volts) +"(V)";
		// Both titles share the baseline cy plus the title height, above the first value row.
		cxt.drawText(str1, start_x+bound_full_w-title_w, start_y+bound_h2, paint);	

		str1 = context.getString(R.string.load);
		cxt.drawText(str1, start_x+bound_full_w+30, start_y+bound_h2, paint);	
		
		paint.setStrokeWidth(5);
		paint.setColor(0xffffff00);

		// Yellow connector: a vertical line at cx-20 from below the last row up to cy+30, then a
		// diagonal up-right to (cx+80, cy-50).
		cxt.drawLine(cx-20, offset_y,cx-20,cy+30, paint);
		cxt.drawLine(cx-20, cy+30,cx+80, cy-50, paint);	 		
	}	
	/**
	 * Label and value share the baseline cy; the value starts right after the measured label
	 * width.
	 */
	private void draw_input_freq(int cx,int cy){
		TextPaint paint;
		Typeface font1 = Typeface.create("Times New Roman",Typeface.BOLD);
		paint = new TextPaint();
		paint.setTypeface(font1);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(2);
		paint.setTextSize(48);

		String str1 = context.getString(R.string.freq)+ ": ";

		Rect bounds1 = new Rect();
		paint.getTextBounds(str1, 0, str1.length(), bounds1);//测量文字，主要是确定宽度和框
		int bound_w = bounds1.width();
		paint.setColor(titleColor);
		cxt.drawText(str1, cx, cy, paint);
		
		str1 = String.format(" %s (Hz)", input_freq);		
		
		paint.setColor(valueColor);
		cxt.drawText(str1, cx + bound_w, cy, paint);
	}	
	/**
	 * Draws rows upward from baseline cy, each rising by 30 plus the value height, so L1 ends up
	 * on top. The title is drawn above the top row.
	 */
	private void draw_input(int cx,int cy){
		TextPaint paint;
		Typeface font1 = Typeface.create("Times New Roman",Typeface.BOLD);
		paint = new TextPaint();
		paint.setTypeface(font1);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(2);
		paint.setTextSize(48);

		String str1 = context.getString(R.string.volts) +"(V): ";
		
		int start_x = cx;
		int start_y = cy;
		cx += 30;

		Rect bounds1;
		int label_w = 0;
		int value_h = 0;
		// phases are drawn bottom-up, from the last one to the first
		for(int i=input_phase; i>0;i--){

			if(input_phase == 3){
				str1 = String.format("L%d: ", i);

				bounds1 = new Rect();
				paint.getTextBounds(str1, 0, str1.length(), bounds1);
				label_w = bounds1.width();

				paint.setColor(titleColor);
				cxt.drawText(str1, start_x,cy, paint);
			}

			str1 = inputValue[i-1];
			
			bounds1 = new Rect();
			paint.getTextBounds(str1, 0, str1.length(), bounds1);
			value_h = bounds1.height();
			paint.setColor(get_data_color(str1));
			cxt.drawText(str1, start_x+label_w+10,cy, paint);

			cy -= 30+value_h;
		}
		
		// Undoes the 30 px shift from above, so the title starts at the original x.
		cx -= 30;
		paint.setColor(titleColor);
		str1 = context.getString(R.string.volts) +"(V): ";
		cxt.drawText(str1, cx, cy, paint);	

		paint = new TextPaint();
		paint.setTypeface(font1);
		paint.setStrokeWidth(5);
		paint.setColor(0xffffff00);

		// Yellow connector: a vertical line at start_x-20 from above the title down to start_y,
		// then 60 px to the left.
		cxt.drawLine(start_x-20, cy-30,start_x-20,start_y, paint);
		cxt.drawLine(start_x-20,start_y, start_x-80,start_y, paint);	 		
	}
	/**
	 * Draws up to three rows 60 px apart: volts, capacity when it is not '-', and backup time
	 * under the condition below. push_right keeps the widest row for the underline.
	 */
	private void draw_batt(int cx,int cy){
		TextPaint paint;
		Typeface font1 = Typeface.create("Times New Roman",Typeface.BOLD);
		paint = new TextPaint();
		paint.setTypeface(font1);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(2);
		paint.setTextSize(48);

		String str1 = context.getString(R.string.volts) + "(Vdc):";
		Rect bounds1 = new Rect();
		paint.getTextBounds(str1, 0, str1.length(), bounds1);//测量文字，主要是确定宽度和框
		int bound_w_0 = bounds1.width();
		int bound_h = bounds1.height();
		
		paint.setColor(titleColor);
		cxt.drawText(str1, cx,cy+bound_h, paint);
		
		str1 = battery;
		bounds1 = new Rect();
		paint.getTextBounds(str1, 0, str1.length(), bounds1);//测量文字，主要是确定宽度和框
		int bound_w = bounds1.width();

		paint.setColor(valueColor);	
		cxt.drawText(str1, cx+bound_w_0+10,cy+bound_h, paint);

		int push_right = bound_w_0+bound_w+10;
		
		if(battery_capacity.charAt(0) != '-'){
			
			str1 = context.getString(R.string.capacity) +" :  ";

			bounds1 = new Rect();
			paint.getTextBounds(str1, 0, str1.length(), bounds1);
			bound_w_0 = bounds1.width();
			int bound_h_ex = bounds1.height();
			
			paint.setColor(titleColor);
			cxt.drawText(str1, cx,cy+60+bound_h_ex, paint);
			
			str1 = String.format("%s%c", battery_capacity,'%');
			
			bounds1 = new Rect();
			paint.getTextBounds(str1, 0, str1.length(), bounds1);//测量文字，主要是确定宽度和框
			bound_w = bounds1.width();

			paint.setColor(valueColor);
			cxt.drawText(str1, cx+bound_w_0+10,cy+60+bound_h_ex, paint);	

			int push_right_1 = bound_w_0+bound_w+10;
			if(push_right < push_right_1) push_right = push_right_1;
		}	
		int run_mode = 0;
		// The run mode is read from the status bits only for protocol "qbp"; otherwise it stays 0
		// and the backup time row is never drawn.
		if("qbp".equals(protocol)){
			for(int i=0;i<4;i++){
				if(ups_status.charAt(12+i) == '1') run_mode += 1<<(3-i);
			}
		}
		// The backup time row appears only in battery mode 4 when the time does not begin with
		// '0'.
		if(run_mode == 4 && batt_timeout.charAt(0) != '0'){
			
			str1 = context.getString(R.string.batt_timeout) +":  ";

			bounds1 = new Rect();
			paint.getTextBounds(str1, 0, str1.length(), bounds1);
			bound_w_0 = bounds1.width();
			int bound_h_ex = bounds1.height();
			
			paint.setColor(titleColor);
			cxt.drawText(str1, cx,cy+60+60+bound_h_ex, paint);
			
			str1 = String.format("%s ", batt_timeout) + context.getString(R.string.batt_timeout_unit);
			
			bounds1 = new Rect();
			paint.getTextBounds(str1, 0, str1.length(), bounds1);//测量文字，主要是确定宽度和框
			bound_w = bounds1.width();

			paint.setColor(valueColor);
			cxt.drawText(str1, cx+bound_w_0+10,cy+60+60+bound_h_ex, paint);	

			int push_right_1 = bound_w_0+bound_w+10;
			if(push_right < push_right_1) push_right = push_right_1;
		}
		
		paint = new TextPaint();
		paint.setTypeface(font1);
		paint.setStrokeWidth(5);
		paint.setColor(0xffffff00);
		
		// Underline at cy from cx-10 spanning push_right, with a peak 30 px wide and 30 px tall at
		// its middle. For example, push_right 300 puts the peak at cx+140.
		int start_x = cx-10;
		int start_y = cy;

		int tmp_w = start_x + push_right/2;
		cxt.drawLine(start_x, start_y,tmp_w-15,cy, paint);
		cxt.drawLine(tmp_w-15, cy,tmp_w,cy-30, paint);
		cxt.drawLine(tmp_w,cy-30,tmp_w+15,cy, paint);
		cxt.drawLine(tmp_w+15,cy,start_x+push_right,cy, paint);
	}
	
	/**
	 * An oval of radius r - w/2 centres the stroke on the ring, and a stroke of w-6 leaves 3 px on
	 * each side. For r 180 and w 50 the radius is 155 with a 44 px stroke covering 133..177.
	 * Angles are degrees clockwise from the right, and a negative sweep runs counterclockwise.
	 */
	private void draw_public_arc(int cx,int cy,int r,int w,int start_angle,int sweep,int color){
		TextPaint paint = new TextPaint();
		paint.setStyle(Paint.Style.STROKE);

		int oval_r = r-w/2;

		RectF oval = new RectF(cx-oval_r,cy-oval_r,cx+oval_r,cy+oval_r);
		paint.setStrokeWidth(w -6);
		paint.setColor(color);
		
		cxt.drawArc(oval,start_angle, sweep, false, paint);//start_angle顺时针方向，正常从0度开始，左向上为负度数，右向下为正的度数	 
	}
	/**
	 * Chooses the segment colours and the centre text from the status flags. Characters 12..15
	 * give the run mode, most significant first, so "0011" gives 3.
	 */
	private void draw_status(int cx,int cy,int r,int h){				
		int avr = ups_status.charAt(0) - '0';
		int isNormal = 0;
		int isDC_sw = 0;
		int run_mode = 0;
		for(int i=0;i<4;i++){
			if(ups_status.charAt(12+i) == '1') run_mode += 1<<(3-i);
		}
		// The normal flag is set when character 8 is '0'; a DC switch flag of '1' at character 6
		// cancels it.
		if(ups_status.charAt(8) == '0') isNormal = 1;
		if(ups_status.charAt(6) == '1'){
			isDC_sw = 1;
			isNormal = 0;
		}
		String str = "";		
		int m_color = 0xff00ff00;
		// On the normal path a green bar is drawn at -120 (upper left, the input side). Unless the
		// run mode is 5, it adds the arc from 120 to 240 and a bar at 120 (lower left, the battery
		// side).
		if(isNormal == 1){
			draw_status_rect(cx, cy, r, h,-120, 0xff00ff00,1); 
			if(run_mode != 5){
				draw_public_arc(cx, cy, r,h, 120, 120, 0xff00ff00);
				draw_status_rect(cx, cy, r, h,120, 0xff00ff00,1); 
			}
		}
		// Modes 2 and 10 are bypass in yellow, and 8 is ECO in green. Each draws an arc from 0
		// back to -120 across the top, linking the input bar to the output bar.
		if(run_mode == 2 || run_mode == 10 || run_mode == 8){
			str = context.getString(R.string.mode_bypass);
			m_color = 0xffffff00;
			if(run_mode == 8){
				str = context.getString(R.string.mode_eco);
				m_color = 0xff00ff00;
			}
			draw_status_rect(cx, cy, r, h, -120, m_color,1); 
			draw_public_arc(cx, cy, r,h, 0, -120, m_color);
			draw_status_rect(cx, cy, r, h,0, m_color,1); 
		}
		else if(run_mode == 3){
			// Line mode 3 draws teal-free green bars at 120 and 0. With the AVR flag it uses the
			// top arc and the AVR label; otherwise both arc calls cover the span between 0 and
			// 120.
			m_color = 0xff00ff00;
			str = context.getString(R.string.mode_line);
			draw_status_rect(cx, cy, r, h,120, 0xff00ff00,1); 
			if(avr == 1){
				str = context.getString(R.string.mode_avr); 
				draw_public_arc(cx, cy, r,h, 0, -120, 0xff00ff00);
			}
			else{
				draw_public_arc(cx, cy, r,h, 0, 120, 0xff00ff00);
				draw_public_arc(cx, cy, r,h, 120, -120, 0xff00ff00);
			}
			draw_status_rect(cx, cy, r, h,0, 0xff00ff00,1); 
		}		
		else if(run_mode == 4 || run_mode ==5){	
			m_color = 0xff008888;
			str = context.getString(R.string.mode_batt);
			draw_status_rect(cx, cy, r,h, 120, 0xff008888,1);
			draw_public_arc(cx, cy, r,h, 0, 120, 0xff008888);
			draw_status_rect(cx, cy, r,h, 0, 0xff008888,1);
			if(run_mode == 4){
				str = context.getString(R.string.mode_batt);
			}
			else{
				if(isDC_sw == 1)str = context.getString(R.string.mode_discharge);
				else str = context.getString(R.string.mode_test);
			}
		}
		else if(run_mode ==  6){
			m_color = 0xffff0000;
			str = context.getString(R.string.mode_fault);
		}
		else{
			m_color = 0xffffffff;
			str = context.getString(R.string.mode_standby);
		}

		TextPaint paint_core;
		Typeface font1 = Typeface.create("Times New Roman",Typeface.BOLD);		
		paint_core = new TextPaint();
		paint_core.setTypeface(font1);
		paint_core.setStrokeWidth(5);
		paint_core.setStyle(Paint.Style.FILL);
		paint_core.setColor(m_color);
		// The core disc has radius r - 1.5h, so 180 and 50 give 105; the label at size 80 is
		// centred on it.
		cxt.drawCircle(cx, cy, r-h*3/2, paint_core);

		paint_core.setStyle(Paint.Style.STROKE);
		paint_core.setColor(0xff000000);
		paint_core.setTextSize(80);
		Rect bounds_core = new Rect();
		paint_core.getTextBounds(str, 0, str.length(), bounds_core);
		int bound_w = bounds_core.width();
		int bound_h = bounds_core.height();
		cxt.drawText(str, cx-bound_w/2, cy+bound_h/2, paint_core);
	}
	/**
	 * Moves the centre 75 px left. It then draws rings of radius 180 and 130 and outline bars at
	 * 0, 120 and 240. Icons go above-left for input, right for output and below-left for battery,
	 * and the labels REC, INVT and BYP/AVR/ECO sit around the ring before draw_status fills it.
	 */
	private void draw_public_mode(Canvas cxt,int cx,int cy){		
		TextPaint paint;
		paint = new TextPaint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		Typeface font1e = Typeface.create("Times New Roman",Typeface.BOLD);
		paint.setTypeface(font1e);

		cx -= 75;
		int inner_r = 180;
		paint.setColor(titleColor);
		cxt.drawCircle(cx, cy, inner_r, paint);

		int sub_r = 130;
		cxt.drawCircle(cx, cy, sub_r, paint);		
		draw_status_rect(cx, cy, inner_r,50,0,titleColor,0);
		draw_status_rect(cx, cy, inner_r,50,120,titleColor,0); 
		draw_status_rect(cx, cy, inner_r,50,240,titleColor,0);
		
		paint.setTextSize(54);

		int offset_y = 0;
		int icon_scale = 3;

		Bitmap bit=((BitmapDrawable)context.getDrawable(R.drawable.online)).getBitmap();
		// Icon size is the bitmap's pixel size × 3 / density; a 48 px bitmap at density 3 draws at
		// 48 px.
		int bit_w = (int)(bit.getWidth()*icon_scale/density);
		int bit_h = (int)(bit.getHeight()*icon_scale/density);
		int bit_add = bit_w*3/2;
		int icon_x = cx-bit_add;

		offset_y = cy-inner_r-50-bit_h;
		Rect dst1=new Rect(icon_x,offset_y,icon_x+bit_w,offset_y+bit_h);
		cxt.drawBitmap(bit, null, dst1, new Paint());

		String str = context.getString(R.string.input);
		Rect bounds = new Rect();
		paint.getTextBounds(str, 0, str.length(), bounds);
		int bound_w = bounds.width();
		int bound_h = bounds.height();
		cxt.drawText(str, icon_x+(bit_w-bound_w)/2, offset_y-10, paint);

		icon_x = cx+inner_r + 50;
	
		bit=((BitmapDrawable)context.getDrawable(R.drawable.load)).getBitmap();
		bit_w = (int)(bit.getWidth()*icon_scale/density);
		bit_h = (int)(bit.getHeight()*icon_scale/density);
		offset_y = cy - (bit_h*2)/3;
	
		Rect dst2=new Rect(icon_x,offset_y,icon_x+bit_w,offset_y+bit_h);
		cxt.drawBitmap(bit, null, dst2, new Paint());
		
		str = context.getString(R.string.output);
		Rect bounds2 = new Rect();
		paint.getTextBounds(str, 0, str.length(), bounds2);
		bound_w = bounds2.width();
		bound_h = bounds2.height();
		
		cxt.drawText(str, icon_x+(bit_w-bound_w)/2, offset_y-10, paint);
		
		offset_y = cy + inner_r - 20;
		bit=((BitmapDrawable)context.getDrawable(R.drawable.batt)).getBitmap();
		bit_w = (int)(bit.getWidth()*icon_scale/density);
		bit_h = (int)(bit.getHeight()*icon_scale/density);
		icon_x = cx-(bit_w*3)/2-50;
	
		Rect dst3=new Rect(icon_x,offset_y,icon_x+bit_w,offset_y+bit_h);
		cxt.drawBitmap(bit, null, dst3, new Paint());
		
		str = context.getString(R.string.battery);
		Rect bounds3 = new Rect();
		paint.getTextBounds(str, 0, str.length(), bounds3);
		bound_w = bounds3.width();
		bound_h = bounds3.height();
		
		cxt.drawText(str, icon_x+(bit_w-bound_w)/2, offset_y-10, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(36);
		paint.setColor(0xff888888);
		cxt.save();
		// Moves to the ring's left edge and rotates 90 so that "REC" runs down along it.
		cxt.translate(cx-inner_r,cy);
		cxt.rotate(90);
		
		str = "REC";
		bounds = new Rect();
		paint.getTextBounds(str, 0, str.length(), bounds);
		bound_w = bounds.width();
		bound_h = bounds.height();
		cxt.drawText(str, -bound_w/2, bound_h+10, paint);
		cxt.restore();

		
		// Rotating -30 and then moving inner_r along the rotated y axis puts "INVT" on the lower
		// right of the ring, just outside it.
		cxt.save();
		cxt.translate(cx,cy);
		cxt.rotate(-30);
		cxt.translate(0,inner_r);
		
		str = "INVT";
		bounds = new Rect();
		paint.getTextBounds(str, 0, str.length(), bounds);
		bound_w = bounds.width();
		bound_h = bounds.height();
		cxt.drawText(str, -bound_w/2, bound_h+10, paint);
		cxt.restore();


		int avr = ups_status.charAt(0) - '0';
		int run_mode = 0;
		for(int i=0;i<4;i++){
			if(ups_status.charAt(12+i) == '1') run_mode += 1<<(3-i);
		}
		// The label is AVR when character 0 is '1', ECO in run mode 8, and BYP otherwise. Rotating
		// 30 and moving up places it on the upper right, 10 px outside the ring.
		str = "BYP";
		if(avr == 1) str = "AVR";
		else if(run_mode == 8) str = "ECO";
		cxt.save();
		cxt.translate(cx,cy);
		cxt.rotate(30);
		cxt.translate(0,-inner_r);

		bounds = new Rect();
		paint.getTextBounds(str, 0, str.length(), bounds);
		bound_w = bounds.width();
		bound_h = bounds.height();
		cxt.drawText(str, -bound_w/2, -10, paint);

		cxt.restore();		
		draw_status(cx,cy, inner_r,50);	
	}
	private String testString;

	/**
	 * Skips drawing when rtdata has not yet filled the model or it is '-'. The badge is the text
	 * width plus 100 wide and two text heights tall. A fill inset by 5 px leaves the teal border,
	 * and the text sits 50 px from the left.
	 */
	private void draw_model(Canvas cxt,int start_x,int start_y){
			if(rate_model == null || rate_model.charAt(0) == '-') return;
			
			TextPaint paint;
			paint = new TextPaint();
			Typeface font1e = Typeface.create("Times New Roman",Typeface.BOLD);
			paint.setTypeface(font1e);

			int txt_size = 64;
			paint.setTextSize(txt_size);
			String str;

			str = rate_model;
			Rect bounds3 = new Rect();
			paint.getTextBounds(str, 0, str.length(), bounds3);
			int	bound_w = bounds3.width();
			int	bound_h = bounds3.height();	

			int left_space = 50;
			paint.setStrokeWidth(3);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xff008080);
			cxt.drawRoundRect(new RectF(start_x, start_y, start_x+bound_w+left_space*2, start_y+bound_h*2), 10 , 10 , paint);
			paint.setColor(0xffeeeeee);
			cxt.drawRoundRect(new RectF(start_x+5, start_y+5, start_x+bound_w+left_space*2-5, start_y+bound_h*2-5), 10 , 10 , paint);
			paint.setColor(0xff008080);
			paint.setStrokeWidth(2);
			cxt.drawText(str, start_x+left_space,start_y+bound_h*2-bound_h/2, paint);
	}
	/**
	 * The bitmap persists between frames, so it is cleared to transparent first. The centre is
	 * (540, 725).
	 */
	private void draw_all(){
		if(cxt != null){
			Paint clear = new Paint();		
			clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			cxt.drawPaint(clear);
		}
		cxt.save();
		int cx = cxt.getWidth()/2;
		int cy = cxt.getHeight()/2;	
		
		if(qad_readed == 1){
			Draw.draw_temp(800,50,150,300,context.getString(R.string.temperature),context.getString(R.string.temp_unit),temperature,cxt);

			draw_model(cxt,100,50);
			// With no slaves the ambient strip at y 1200 is absent, so the diagram moves 150 px
			// down, from cy 725 to 875.
			if(slave_num == 0){
				cy += 150;
			}

			draw_public_mode(cxt,cx,cy);
			draw_output(cx+150,cy+120);
			draw_output_freq(cx+300,cy-20);
			draw_input(cx-100,cy-320);
			draw_input_freq(cx-150,cy-260);
			draw_batt(cx-450,cy+300);
			if(slave_num != 0){
				draw_temperature(cxt,0, 1200);
			}
		}
		else{
			// Before any qadata, only a centred waiting message is drawn.
			TextPaint paint = new TextPaint();
			Typeface font = Typeface.create("Times New Roman",Typeface.BOLD);
			paint.setTypeface(font);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(64);		
			String str = context.getString(R.string.readdata);
			Rect bounds = new Rect();
			paint.getTextBounds(str, 0, str.length(), bounds);
			int bound_w = bounds.width();
			int bound_h = bounds.height();
			paint.setColor(0xff008080);
			paint.setStrokeWidth(2);
			cxt.drawText(str, cx-bound_w/2, cy+bound_h/2, paint);	
		}
		// The rating panel is drawn last so it covers the diagram.
		draw_rate();
		cxt.restore();
	}
	private void draw_test(int i,int j,TextPaint tp){
		tp.setTextSize(54);
		tp.setColor(titleColor);
		String str = String.format("X = %d, y=%d", i,j);
		cxt.drawText(str, 50, 200, tp);
	}

    /**
     * Redraws the whole bitmap on each pass, then copies it scaled onto the view canvas.
     */
    @Override    
    protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

        draw_all();
        if(mBitmap != null){
          Paint paint = new Paint();
          paint.setColor(Color.WHITE);

          int w_b = mBitmap.getWidth();
          int h_b = mBitmap.getHeight();
          int w_c = canvas.getWidth();
          int h_c = canvas.getHeight();
					// scale the off-screen bitmap to fit the canvas, keeping its aspect ratio and centering it
					BigDecimal d1 = new BigDecimal(Double.toString(w_c)); 
					BigDecimal d2 = new BigDecimal(Double.toString(w_b)); 
					// Ratios are rounded half-up to two decimals. A 720 px wide canvas gives 0.67,
					// so draw_h = 1450 × 0.67 = 971.5 while the width stays 720.
					float scale1 = d1.divide(d2, 2, BigDecimal.ROUND_HALF_UP).floatValue();
					d1 = new BigDecimal(Double.toString(h_c)); 
					d2 = new BigDecimal(Double.toString(h_b)); 
					float scale2 = d1.divide(d2, 2, BigDecimal.ROUND_HALF_UP).floatValue();

					float draw_w = w_c;
					float draw_h = h_c;
					float offset_x = 0;
					float offset_y = 0;
					// Fits by the smaller ratio. A 1080x1920 canvas gives 1.00 against 1.32, so
					// the width limits: draw_h is 1450 and offset_y is (1920 − 1450) / 2 = 235. A
					// 2000x1450 canvas gives 1.85 against 1.00, so draw_w is 1080 and offset_x is
					// 460.
					if(scale1 < scale2){
						draw_h = h_b*scale1;
						d1 = new BigDecimal(Double.toString(h_c-draw_h)); 
						d2 = new BigDecimal(Double.toString(2f)); 
						offset_y = d1.divide(d2, 2, BigDecimal.ROUND_HALF_UP).floatValue();
					} 
					else{
						draw_w = w_b*scale2;
						d1 = new BigDecimal(Double.toString(w_c-draw_w)); 
						d2 = new BigDecimal(Double.toString(2f)); 
						offset_x = d1.divide(d2, 2, BigDecimal.ROUND_HALF_UP).floatValue(); 
					}
					Rect rect = new Rect((int)offset_x,(int)offset_y, (int)(offset_x+draw_w),(int)(offset_y+draw_h));
					canvas.drawBitmap(mBitmap, null, rect, paint);

        }
    } 




	/**
	 * Moves the origin to (50, cy). The strip is 980 wide and the bitmap height minus cy tall,
	 * which is 250 at 1200. The title is centred with a yellow and grey double line on each side,
	 * leaving 30 px gaps.
	 */
	private void draw_temperature(Canvas cxt,int cx,int cy){
		cxt.save();
		int w = 50;
		int screen_w = cxt.getWidth()-w*2;
		int screen_h = cxt.getHeight()-cy;

		cxt.translate(w,cy);
        Typeface font1 = Typeface.create("Times New Roman",Typeface.BOLD);
		TextPaint paint;
		paint = new TextPaint();
		paint.setTypeface(font1);
		paint.setTextSize(64);

		String str1 = context.getString(R.string.wsAmbient);
		Rect bounds1 = new Rect();
		paint.getTextBounds(str1, 0, str1.length(), bounds1);//测量文字，主要是确定宽度和框
		int bound_w = bounds1.width();
		int bound_h = bounds1.height();
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(10);
		paint.setColor(0xffffff00);

		cxt.drawLine(0,bound_h/2, (screen_w-bound_w)/2-30, bound_h/2, paint);//屏幕宽，中间画横线 	
		cxt.drawLine((screen_w-bound_w)/2+bound_w+30,bound_h/2, screen_w, bound_h/2, paint);

		paint.setStrokeWidth(5);
		paint.setColor(0xff888888);

		cxt.drawLine(0,bound_h/2+10, (screen_w-bound_w)/2-30, bound_h/2+10, paint);//屏幕宽，中间画横线 	
		cxt.drawLine((screen_w-bound_w)/2+bound_w+30,bound_h/2+10, screen_w, bound_h/2+10, paint);
		
		paint.setColor(0xff008080);
		paint.setStrokeWidth(2);
		int text_y = bound_h-10;
		cxt.drawText(str1, (screen_w-bound_w)/2, text_y, paint);

		// cy is reused as the height left below the title. Each slave gets 980 / slave_num px, for
		// example 326 for three; the caller runs this only when slave_num is not 0.
		cy = screen_h-text_y;
		int offset_w = screen_w/slave_num;
				
		for(int i=0;i<slave_num;i++){
			draw_temper_sigle(cxt,offset_w*i,text_y,offset_w,cy,i);
			// Vertical dividers go between blocks, not after the last one.
			if(i != slave_num-1){
				paint.setStyle(Paint.Style.FILL);
	  			paint.setStrokeWidth(5);
	  			paint.setColor(0xff008080);
	  			cxt.drawLine(offset_w*(i+1),text_y+20, offset_w*(i+1),text_y+cy-20, paint);
			}
		}
		
		cxt.restore();
	}
	/**
	 * Draws one slave block in its column. A single slave uses size 48 and no badge. Several
	 * slaves use size 36 and reserve 60 px for a badge circle of radius 30 holding the number at
	 * size 48.
	 */
	private void draw_temper_sigle(Canvas cxt,int start_x,int start_y,int w,int h,int id){
		cxt.save();
		cxt.translate(start_x,start_y);

        Typeface font1 = Typeface.create("Times New Roman",Typeface.BOLD);		
		TextPaint paint;
		paint = new TextPaint();

		paint.setTypeface(font1);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xffffffff);
		paint.setStrokeWidth(2);
		paint.setTextSize(48);		
		String str = String.format("%d",id+1);
		Rect bounds = new Rect();
		paint.getTextBounds(str, 0, str.length(), bounds);
		int bound_w = bounds.width();
		int bound_h = bounds.height();

		int textSize = 48;
		int diff = 0;
		if(slave_num == 1){
			textSize = 48;
		}
		else{
			textSize = 36;
			diff = 60;
		}
		paint.setTextSize(textSize);
		
		String str1 = String.format("H:%s %cRH", humidity[id], '%');
		Rect bounds1 = new Rect();
		paint.getTextBounds(str1, 0, str1.length(), bounds1);
		int bound_w1 = bounds1.width();
		int bound_h1 = bounds1.height();
		int off_x = (w - bound_w1)/2;
		
		
		// Centres the block vertically: off_y = (h − (diff + 2 × line height + 20)) / 2.
		// Horizontal centring uses the width of the humidity line.
		int off_y = h-(diff+bound_h1*2+20);
		off_y = off_y/2;

		// with several slaves, each block gets a numbered badge
		if(slave_num != 1){
			paint.setColor(0xff008080);
			int cosp = diff/2;
			cxt.drawCircle(off_x+cosp, off_y+cosp, cosp, paint);
			paint.setColor(0xffffffff);
			paint.setTextSize(48);		
			cxt.drawText(str, off_x+cosp-bound_w/2, +off_y+cosp+bound_h/2, paint);
	    }
		
		paint.setTextSize(textSize);
		paint.setColor(0xff888888);
		str = "T: ";
		// The grey "T:" and "H:" labels sit at off_x with the white values 45 px to the right.
		// Each row lies one line height plus 10 below the previous one.
		cxt.drawText(str, off_x, off_y+diff+bound_h1+10, paint);
		str = "H: ";
		cxt.drawText(str, off_x, off_y+diff+bound_h1*2+20, paint);

		paint.setColor(0xffffffff);
		int left_tmp = 45;
		str = String.format("%s %s",temper[id],  context.getString(R.string.temp_unit));
		cxt.drawText(str, off_x+left_tmp, off_y+diff+bound_h1+10, paint);
		str = String.format("%s %cRH",humidity[id],  '%');
		cxt.drawText(str, off_x+left_tmp, off_y+diff+bound_h1*2+20, paint);

		cxt.restore();
	}


}
