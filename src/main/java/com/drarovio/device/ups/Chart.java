/*
 * Renders a UPS status dashboard into a fixed 1080x1450 offscreen bitmap and shows it scaled to
 * fit the view. Callers push readings as space-separated text: rtdata stores rating values and
 * enables the rating panel, and qadata stores live voltages, loads, battery, status flags and up
 * to four sensor readings. A background thread calls postInvalidate every sleep_time ms. Each
 * onDraw clears the bitmap, draws every layer through draw_all in a quarter-turned 1450x1080
 * coordinate system, then copies the result to the screen. show_data_rate steps a three-state
 * cycle that chooses between the graphical and text layouts, the sensor circle and the sliding
 * rating panel.
 */
package com.drarovio.device.ups;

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

import com.drarovio.Draw;
import com.drarovio.ups.R;

public class Chart extends View {
	// black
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
	private String battery;
	private String battery_capacity;
	private String temperature;
	private int ups_backup;
	private int ups_mode;
	private int online;
	private int slave_num;
	
	/**
	 * Per-sensor name, temperature and humidity, filled by qadata for indices below slave_num; the
	 * array length of 4 also caps slave_num.
	 */
	private String[] temper_name = new String[4];
	private String[] temper = new String[4];
	private String[] humidity = new String[4];
	
	// red
	private String rate_factory;
	private String rate_model;
	private String rate_input;
	private String rate_output;
	private String rate_output_freq;
	private String rate_input_freq;
	private String rate_current;
	private String rate_battery;
	private String rate_va;

	/**
	 * Any value other than 1 selects the three-phase layouts; rtdata reads both phases from the
	 * digits of one token.
	 */
	private int input_phase;				//1/3
	private int output_phase;				//1/3
	/**
	 * Display cycle state 0, 1 or 2. With at most one sensor, 1 shows the rating panel over the
	 * graphical layout and 2 shows the text layout. With two or more sensors, 1 shows the sensor
	 * circle and 2 shows the rating panel.
	 */
	private int rate_data_show;
	/**
	 * Set to 1 by the first successful rtdata. Until then draw_rate returns at once, so the rate_
	 * strings are only read after they have been assigned.
	 */
	private int rate_data_enable;
	/**
	 * Top edge of the rating panel in drawing coordinates. It is reset to 1080, the bottom edge of
	 * the rotated area, and lowered by draw_rate to rest at 600.
	 */
	private int rate_height;
	/**
	 * Arrow animation phase passed to the Draw arrow calls; draw_flow cycles it through 5, 10, 15,
	 * 20 and 25.
	 */
	private int step = 5;
	/**
	 * 1-based index of the sensor shown in the single box, rotated by qadata; 0 means no sensor
	 * reading has arrived yet.
	 */
	private int show_temper;
	private int show_alert;
	/**
	 * Delay in ms between redraw requests: 50 while the rating panel slides in, 300 otherwise.
	 */
	private int sleep_time;
	
	private Context context;
	private Bitmap mBitmap = null;
	/**
	 * Canvas over mBitmap; draw_all rotates it for each frame and restores it afterwards.
	 */
	private Canvas cxt;
	private Thread redraw;

	public Chart(Context context) {
		this(context, null);
	}

	/**
	 * Every constructor comes here: it creates the bitmap, the canvas and the context and fills
	 * the fields.
	 */
	public Chart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The bitmap size is fixed whatever the view size. After the rotation in draw_all the
		// drawing area is 1450 wide and 1080 tall, the space every coordinate below is written
		// for.
		mBitmap = Bitmap.createBitmap(1080, 1450, Bitmap.Config.ARGB_8888);
		cxt = new Canvas(mBitmap);
		
		this.context = context;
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
		battery = "0";
		battery_capacity = "0";
		temperature = "0";
		ups_backup = 0;
		ups_mode = 0;			//normal
		// online starts at 1 so that draw_flow adds no offline arrows before the first qadata.
		online = 1;
		slave_num = 0;
		show_temper = 0;
		
		// Each sensor slot starts as a single space, so drawing a slot before qadata fills it
		// still has a string to show.
		for(int i=0;i<4;i++){
			temper_name[i] = " ";
			temper[i] =  " ";
			humidity[i] = " ";
		}
		
		input_phase = 1;
		output_phase = 1;
		rate_data_show = 0;
		rate_data_enable = 0;
		// The panel starts at the bottom edge of the rotated area, where it is out of sight.
		rate_height = 1080;
		
		
		show_alert = 0;
		sleep_time = 300;
		// Asks for a redraw every sleep_time ms. sleep_time is read anew on each pass, so changes
		// made by show_data_rate and draw_rate apply from the next sleep on. All drawing itself
		// still happens in onDraw on the UI thread. The loop ends when the view is detached.
		redraw = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!Thread.currentThread().isInterrupted()) {
					try {
						// redraw periodically
						Thread.sleep(sleep_time);
					} catch (InterruptedException e) {
						// Thread.sleep clears the interrupt flag when it throws, so this break is
						// what ends the loop when the interrupt arrives during a sleep.
						break;
					}
					
					// postInvalidate is used because this runs off the UI thread; it queues onDraw
					// on the UI thread.
					Chart.this.postInvalidate();
				}
			}
		});
		redraw.start();
	}

	public Chart(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops the ticker. The thread is not restarted, so a view attached again only redraws
		// when something else invalidates it, such as qadata.
		redraw.interrupt();
	}
	
	/**
	 * Fault overlay for ups_mode 6 only, drawn on the rotated canvas. Successive frames alternate
	 * between the centred fault text and a thick red frame around the whole area, so the overlay
	 * blinks at the redraw rate.
	 */
	private void draw_alerting(){
		if(ups_mode != 6){
			return;
		}
		
		// Width and height are read crosswise because the canvas is turned a quarter turn: the
		// logical width is the bitmap height, 1450, and the logical height is its width, 1080.
		int cv_width = cxt.getHeight(); 
		int cv_height = cxt.getWidth(); 

		//toggle alert
		show_alert ^= 1;
		
		// After the flip, 0 draws the text and 1 draws the frame; at sleep_time 300 each lasts 300
		// ms.
		if( show_alert == 0){		
			TextPaint paint = new TextPaint();
			paint.setTypeface(Typeface.create("Times New Roman", Typeface.NORMAL));
			paint.setStrokeWidth(5); 
			paint.setTextSize(256);
			paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.STROKE);
			
			String alert_text = context.getString(R.string.ups_mode_fault);
			Rect rect = new Rect();
			paint.getTextBounds(alert_text, 0, alert_text.length(), rect);
			int w1 = rect.width();
		    int h1 = rect.height();
	
			// The baseline sits half the text height below the centre, so the glyphs come out
			// roughly centred; for example h1 = 180 gives a baseline at 630 in the 1080-high area.
			cxt.drawText(alert_text, (cv_width - w1) / 2, (cv_height + h1) / 2, paint);
		}else{
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(20);	
			paint.setColor(Color.RED);
			cxt.drawRect(0, 0, cv_width, cv_height, paint);
		}
	}
	
	/**
	 * Moves rate_data_show through 0, 1, 2 and back to 0. Entering state 1 restarts the panel
	 * slide from 1080 and cuts the redraw delay to 50 ms; the other states restore 300 ms. With
	 * two or more sensors the panel appears in state 2, starting from the 1080 set on entering
	 * state 1 and sliding in 300 ms steps.
	 */
	public void show_data_rate(){
		rate_data_show++;		
		if(rate_data_show == 3)
			rate_data_show = 0;
		
		if(rate_data_show == 1){
			rate_height = 1080;
			sleep_time = 50;
		}else{
			sleep_time = 300;
		}
	}
	
	/**
	 * Draws the rating panel, but only after rtdata and only in the state chosen below. It rises
	 * 200 per frame, for example 1080, 880, 680, then 600. There it rests, and the redraw delay
	 * returns to 300 ms.
	 */
	private void draw_rate(){
		int paint_head = 80;
		int paint_height = 500;
		
		if(rate_data_enable == 0)
			return;
		
		// The expected state is 1 with at most one sensor and 2 with more, because state 1 is
		// taken by the sensor circle in that case.
		if(rate_data_show != ((slave_num <= 1)? 0:1)+1)
			return;
		
		// slide the panel up until it reaches its resting position
		rate_height -= 200;
		if(rate_height < 600){
			rate_height = 600;
			sleep_time = 300;
		}
		
		// Coordinates inside the panel are relative to its top-left corner at (100, rate_height);
		// the restore at the end undoes the shift.
		cxt.save();
		cxt.translate(100, rate_height);
		
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(5);
		// The 0xdd alpha leaves the panel body slightly see-through over the layers drawn before
		// it.
		paint.setColor(0xddeeeeee);	
		cxt.drawRect(0, 0, 1250, paint_height, paint);
		paint.setColor(0xff008080);
		cxt.drawRect(0, 0, 1250, paint_head, paint);
		
		TextPaint textpaint = new TextPaint();
		textpaint.setTypeface(Typeface.create("Times New Roman", Typeface.BOLD));
		textpaint.setStrokeWidth(6); 
		textpaint.setTextSize(64);
		textpaint.setColor(Color.WHITE);
		textpaint.setStyle(Paint.Style.FILL);
		
		String str = context.getString(R.string.ups_rating_title);
		Rect rect = new Rect();
		textpaint.getTextBounds(str, 0, str.length(), rect);
		int w1 = rect.width();
	    int h1 = rect.height();
	    // Centres the title across the 1250-wide panel, with its baseline half the text height
	    // plus 35 down, inside the 80-high header.
	    cxt.drawText(str, (1250 - w1)/2, h1 / 2 + 35, textpaint);
	    
	    int ypos = 130;
	    int offset = 50;
	    // first line of the middle and right columns, below the factory line when it is shown
	    int d_freq_y = 130;
	    
	    
	    textpaint.setTextSize(48);	 //factory & model
	    // A value whose first character is '-' means not available, and its line is skipped. Every
	    // token must be non-empty, since charAt(0) is read.
	    if(rate_factory.charAt(0) != '-' ){	
			String des = context.getString(R.string.ups_rating_factory)+ " : ";
		    textpaint.setColor(Color.BLACK);
			cxt.drawText(des, 20, ypos, textpaint);
			
			Rect rect2 = new Rect();
			textpaint.getTextBounds(des, 0, des.length(), rect2);
			int w2 = rect2.width();
	
			des	= rate_factory;
			textpaint.setColor(0xff008080);
			cxt.drawText(des, 20 + w2 + 10, ypos, textpaint);
			ypos += offset;
			// The factory line runs across the top, so when it is shown the middle and right
			// columns start one line lower, at 180.
			d_freq_y += offset;
		} 

	    // From here on each item takes two lines: a black label, then the teal value indented by
	    // 50.
	    if(rate_model.charAt(0) != '-' ){	
			String des = context.getString(R.string.ups_rating_model);
		    textpaint.setColor(Color.BLACK);
			cxt.drawText(des, 20, ypos, textpaint);
			ypos += offset;
			
			des	= rate_model;
			textpaint.setColor(0xff008080);
			cxt.drawText(des, 20 + 50, ypos, textpaint);
			ypos += offset;
		} 
	    
	    if(rate_va.charAt(0) != '-' ){	
			String des = context.getString(R.string.ups_rating_output_VA);
		    textpaint.setColor(Color.BLACK);
			cxt.drawText(des, 20, ypos, textpaint);
			ypos += offset;
			
			des	= rate_va + " VA";
			textpaint.setColor(0xff008080);
			cxt.drawText(des, 20 + 50, ypos, textpaint);
			ypos += offset;
		} 
	    
	    // The phase item is always drawn, as the input and output phase strings joined by "/".
	    String des = context.getString(R.string.ups_rating_io_phase);
	    textpaint.setColor(Color.BLACK);
		cxt.drawText(des, 20, ypos, textpaint);
		ypos += offset;
		
		des = "";
		des += (input_phase == 1)? context.getString(R.string.single_input):context.getString(R.string.three_input);
		des += "/";
		des += (output_phase == 1)? context.getString(R.string.single_output):context.getString(R.string.three_output);
		textpaint.setColor(0xff008080);
		cxt.drawText(des, 20 + 50, ypos, textpaint);
		
		// The middle column restarts at the first line below the header, or below the factory line
		// when that is shown.
		ypos = d_freq_y;
		if(rate_input.charAt(0) != '-' ){	    
			des = context.getString(R.string.ups_rating_input);
		    textpaint.setColor(Color.BLACK);
			cxt.drawText(des, 425, ypos, textpaint);
			ypos += offset;
			
			des	= rate_input + " V";
			textpaint.setColor(0xff008080);
			cxt.drawText(des, 425 + 50, ypos, textpaint);
			ypos += offset;
		} 
		
		if(rate_input_freq.charAt(0) != '-' ){	    
			des = context.getString(R.string.ups_rating_input_freq);
		    textpaint.setColor(Color.BLACK);
			cxt.drawText(des, 425, ypos, textpaint);
			ypos += offset;
				
			des	= rate_input_freq + " Hz";
			textpaint.setColor(0xff008080);
			cxt.drawText(des, 425 + 50, ypos, textpaint);
			ypos += offset;
		} 

		if(rate_battery.charAt(0) != '-' ){		
			des = context.getString(R.string.ups_rating_batt);
		    textpaint.setColor(Color.BLACK);
			cxt.drawText(des, 425, ypos, textpaint);
			ypos += offset;
			
			des	= rate_battery + " V";
			textpaint.setColor(0xff008080);
			cxt.drawText(des, 425 + 50, ypos, textpaint);
		} 

		ypos = d_freq_y;
		if(rate_output.charAt(0) != '-' ){	
			des = context.getString(R.string.ups_rating_output);
		    textpaint.setColor(Color.BLACK);
			cxt.drawText(des, 850, ypos, textpaint);
			ypos += offset;
			
			des	= rate_output + " V";
			textpaint.setColor(0xff008080);
			cxt.drawText(des, 850 + 50, ypos, textpaint);
			ypos += offset;
		} 

		if(rate_output_freq.charAt(0) != '-' ){		
			des = context.getString(R.string.ups_rating_output_freq);
		    textpaint.setColor(Color.BLACK);
			cxt.drawText(des, 850, ypos, textpaint);
			ypos += offset;
			
			des	= rate_output_freq + " Hz";
			textpaint.setColor(0xff008080);
			cxt.drawText(des, 850 + 50, ypos, textpaint);
			ypos += offset;
		} 
		
		if(rate_current.charAt(0) != '-' ){		
			des = context.getString(R.string.ups_rating_output_current);
		    textpaint.setColor(Color.BLACK);
			cxt.drawText(des, 850, ypos, textpaint);
			ypos += offset;
			
			des	= rate_current + " A";
			textpaint.setColor(0xff008080);
			cxt.drawText(des, 850 + 50, ypos, textpaint);
		} 

		cxt.restore();
	}
	
	/**
	 * Parses a rating line. The first character is dropped and the rest is split on single spaces;
	 * with fewer than 10 tokens it returns 0 and changes nothing. The result is the battery
	 * voltage divided by 12, at least 1: "48" gives 4, "36.5" truncates to 36 and gives 3, "6"
	 * gives 0 and so returns 1, and "-" gives 1.
	 */
	public int rtdata(String s) {
		String[] tk_value = s.substring(1).split(" ");
		if(tk_value.length < 10)
			return 0;
		
		rate_factory = tk_value[0];
		// Token 1 is not read.
		rate_model = tk_value[2];
		rate_input = tk_value[3];
		rate_output = tk_value[4];
		rate_current = tk_value[5];
		rate_output_freq = tk_value[6];
		rate_battery = tk_value[7];
		
		// Token 8 is read as digit, separator, digit: "3/1" sets input_phase to 3 and output_phase
		// to 1, while '-' keeps the previous phases.
		if(tk_value[8].charAt(0) != '-' ){
			input_phase = tk_value[8].charAt(0) - '0';
			output_phase = tk_value[8].charAt(2) - '0';
		}
		
		rate_va = tk_value[9];
		
		// Token 6 serves as both the output and the input rated frequency.
		rate_input_freq = tk_value[6];

		rate_data_enable = 1;
		
		int batt_num = 1;
		if(rate_battery.charAt(0) != '-' ){
			// Decimal voltages go through parseFloat and are truncated to an int before the
			// division; text that fails to parse throws NumberFormatException to the caller.
			if(rate_battery.contains(".")){
				batt_num = (int) Float.parseFloat(rate_battery);
				batt_num /= 12;
			}else{
				batt_num = Integer.parseInt(rate_battery);
				batt_num /= 12;
			}	
		}
		
		return (batt_num == 0)? 1:batt_num;
	}

	/**
	 * Parses a status line in the same format; with fewer than 23 tokens it returns without
	 * change. Tokens 0-3 are input R/S/T and frequency, 8-11 the same for output, and 15-17 the
	 * loads. Token 18 is the battery, 20 the capacity, 21 the temperature and 22 the flags; tokens
	 * 4-7, 12-14 and 19 are not read. It ends with invalidate(), which must run on the UI thread.
	 */
	public void qadata(String s) {
		String[] tk_value = s.substring(1).split(" ");
		if(tk_value.length < 23)
			return;

		input_R = tk_value[0];
		input_S = tk_value[1];
		input_T = tk_value[2];
		input_freq = tk_value[3];
		output_R = tk_value[8];
		output_S = tk_value[9];
		output_T = tk_value[10];
		output_freq = tk_value[11];
		load_R = tk_value[15];
		load_S = tk_value[16];
		load_T = tk_value[17];
		battery = tk_value[18];
		
		if(tk_value[20].charAt(0) != '-' ){
			// Capacity is capped at 100 and reformatted as a plain integer, so "087" becomes "87";
			// '-' shows as 0.
			if(Integer.parseInt(tk_value[20]) > 100)
				battery_capacity = "100";
			else
				battery_capacity = String.format("%d", Integer.parseInt(tk_value[20]));
		}else
			battery_capacity = "0";
			
		if(tk_value[21].charAt(0) != '-' )
			temperature = tk_value[21];
		else
			temperature = "25.0";
		
		String ups_flag = tk_value[22];
		// A flag string that is not exactly 16 characters is replaced by a default whose bits give
		// ups_backup 0, online 0 and mode 3.
		if (ups_flag.length() != 16)
			ups_flag = "0000000000000011";
		
		// Character 0 chooses AVR (1) or bypass (0), which draw_public_mode and draw_flow read.
		ups_backup = ups_flag.charAt(0) - '0';
		ups_mode = 0;
		// Characters 12 to 15 are the mode as a binary number, most significant bit first: "0110"
		// gives 4 + 2 = 6, the fault mode checked by draw_alerting.
		for(int i=0;i<4;i++){
			if(ups_flag.charAt(12+i) == '1')
				ups_mode += (1<<(3-i));
		}

		// Character 8 is the online digit; 0 makes draw_flow add extra arrows.
		online = ups_flag.charAt(8) - '0';
		
		// Without a sensor count, the earlier sensor values stay on screen.
		if(tk_value.length < 24){
			invalidate();
			return;
		}
		    
		// The count is capped at the four slots. slave_num is updated even when the readings that
		// follow turn out to be missing.
		slave_num = Math.min(Integer.parseInt(tk_value[23]), temper_name.length);
		
		// Each sensor needs three tokens (name, temperature, humidity) from token 24 on, so two
		// sensors need 30 tokens.
		if(tk_value.length < 24 + 3*slave_num ){
			invalidate();
			return;
		}
		
		// Advances the 1-based display index so each status line shows the next sensor; with 3
		// sensors it runs 1, 2, 3, 1.
		if(slave_num > 0){
			show_temper++;
			if(show_temper > slave_num)
				show_temper = 1;
		}

		for(int i=0;i<slave_num;i++){
			temper_name[i] = tk_value[24 + 3*i];
			temper[i] = tk_value[25 + 3*i];
			humidity[i] = tk_value[26 + 3*i];
		}
		invalidate();
	}

	/*
	 * ups_backup  0->bypass 1->avr
	 * ups_mode    6->FAULT
	 */

	// draw animation
	private void draw_flow_chart(Canvas canvas){
		
		// Draws the fixed pipes of the flow diagram in drawing coordinates, coloured by path as
		// labelled below; draw_flow then lays the moving arrows over them.
		Paint paint = new Paint();
		paint.setStrokeWidth(5);
		paint.setStyle(Paint.Style.FILL);
		
		int color[] = {Color.YELLOW, Color.GREEN, Color.RED, Color.rgb(255,128,128)};
		paint.setColor(color[0]);
		
		// input --> charge
		canvas.drawRect(500, 130, 950, 170, paint);
		
		paint.setColor(color[1]);
		
		// input --> bypass
		canvas.drawRect(450, 200, 490, 280, paint);
		canvas.drawRect(450, 280, 530, 320, paint);
		canvas.drawRect(530, 320, 570, 450, paint);
		
		// charge ---> Inverter
		canvas.drawRect(530, 280, 700, 320, paint);
		
		// battery --- > inverter
		canvas.drawRect(530, 550, 570, 700, paint);
		
		paint.setColor(color[2]);
		
		// battery --- > inverter
		canvas.drawRect(810, 700, 850, 350, paint);

		paint.setColor(color[3]);

		canvas.drawRect(900, 280, 960, 320, paint);
		canvas.drawRect(960, 200, 1000, 320, paint);
	}
	
	// draw animation
	public void draw_flow(int mode, int online){
		int draw_max = 25;			//[5,10,15,20,25]	
		if(cxt == null)
			return;
		
		draw_flow_chart(cxt);

		
		// Arrows depend on the mode. Modes 2 and 10 show input to charger, and mode 3 shows the
		// same in AVR or the full bypass path otherwise. Modes 4 and 5 share the battery-side
		// arrows, and mode 8 shows the charger arrow plus the bypass arrows. Any other mode,
		// including fault 6, gets no mode arrows.
		int i = step;
		//input --> charge
		if(mode == 2) {
			Draw.draw_arrow(500, 150, 450, 0, i, cxt);
		}else if(mode == 3) {
			if(ups_backup == 1){
				//input --> charge
				Draw.draw_arrow(500, 150, 450, 0, i, cxt);
			}else {
				// input --> bypass
				Draw.draw_arrow(470, 200, 100, 90, i, cxt);
				Draw.draw_arrow(470, 300, 80, 0, i, cxt);
				Draw.draw_arrow(550, 300, 150, 0, i, cxt);
				Draw.draw_arrow(900, 300, 80, 0, i, cxt);
				Draw.draw_arrow(980, 300, 100, -90, i, cxt);
			}
		}else if(mode == 4) {
			Draw.draw_arrow(830, 700, 350, -90, i, cxt);
			Draw.draw_arrow(900, 300, 80, 0, i, cxt);
			Draw.draw_arrow(980, 300, 100, -90, i, cxt);
		}else if(mode == 5) {
			Draw.draw_arrow(830, 700, 350, -90, i, cxt);
			Draw.draw_arrow(900, 300, 80, 0, i, cxt);
			Draw.draw_arrow(980, 300, 100, -90, i, cxt);
		}else if(mode == 8){
			Draw.draw_arrow(500, 150, 450, 0, i, cxt);
			// input --> bypass
			Draw.draw_arrow(470, 200, 100, 90, i, cxt);
			Draw.draw_arrow(470, 300, 80, 0, i, cxt);
			Draw.draw_arrow(550, 300, 150, 0, i, cxt);
		}else if(mode == 10){
			Draw.draw_arrow(500, 150, 450, 0, i, cxt);
		}

		// The parameter shadows the field; draw_all passes the field. A value of 0 adds
		// bypass-side and battery-side arrows on top of the mode arrows.
		if(online == 0){
			Draw.draw_arrow(470, 200, 100, 90, i, cxt);
			Draw.draw_arrow(470, 300, 80, 0, i, cxt);
			Draw.draw_arrow(550, 300, 150, 90, i, cxt);
					
			Draw.draw_arrow(550, 550, 150, 90, i, cxt);
		}
			
		// Advances one phase per frame: 5, 10, 15, 20, 25, then 30 exceeds 25 and wraps back to 5.
		step += draw_max / 5;
		if(step > draw_max)
			step = draw_max / 5;
	}
	
	/**
	 * Draws the labels shared by both layouts. The input and output captions are centred in
	 * 200-wide slots, and the bypass or AVR caption sits over the 450-wide middle. The remaining
	 * blocks are drawn through the Draw helpers. The parameter shadows the field of the same name.
	 */
	private void draw_public_mode(Canvas cxt){
		TextPaint paint = new TextPaint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(2); 
		paint.setTypeface(Typeface.create("Times New Roman", Typeface.BOLD));
		paint.setTextSize(54);
	    
	    String str = context.getString(R.string.input);
		Rect rect = new Rect();
		paint.getTextBounds(str, 0, str.length(), rect);
		int w1 = rect.width();
	    cxt.drawText(str, 300 + (200 - w1) / 2, 90, paint);
	    
	    str = context.getString(R.string.output);
		rect = new Rect();
		paint.getTextBounds(str, 0, str.length(), rect);
		w1 = rect.width();
	    cxt.drawText(str, 950 + (200 - w1) / 2, 90, paint);
	    
	    if(ups_backup == 0)
	    	str = context.getString(R.string.bypass);
	    else
	    	str = context.getString(R.string.avr);
	    
		rect = new Rect();
		paint.getTextBounds(str, 0, str.length(), rect);
		w1 = rect.width();
	    cxt.drawText(str, 500 + (450 - w1) / 2, 120, paint);
		
	    //draw sine
		Draw.draw_sin(300, 100, 200, 100, cxt);
		
		//draw function
		Draw.draw_wenzi(950, 100, 200, 100, context.getString(R.string.load), cxt);
		Draw.draw_wenzi(520, 450, 200, 100, context.getString(R.string.charge), cxt);
		Draw.draw_wenzi(700, 250, 200, 100, context.getString(R.string.inverter), cxt);
		
		//draw battery/capacity
		Draw.draw_batt_volts(520, 700, 350, 180, context.getString(R.string.battery), battery, cxt);
		Draw.draw_batt_capa(500, 900, 400, 100, context.getString(R.string.capacity), battery_capacity, cxt);
	}
	

	/**
	 * Graphical layout drawn through the Draw helpers. Each side has one large set of items for
	 * single phase, or three smaller ones stacked at y 270, 420 and 570 for three phase, plus
	 * per-phase load bars on the output side.
	 */
	public void show_graphical_mode(Canvas cxt) {
		int x, y;
		String str;
		
		draw_public_mode(cxt);
		
		str = context.getString(R.string.temperature);
		String temp_unit = context.getString(R.string.temp_unit);
		
		if(input_phase == 1){				//single
			x = 250;
			y = 400;
			Draw.draw_pan_rule(x, y, 200, cxt);
			Draw.draw_volts_pan(x, y, 200, input_R, cxt);
			Draw.draw_pan_freq(x, 500, 100, input_freq, cxt);
			Draw.draw_temp(x, 600, 150, 400, str, temp_unit, temperature, cxt);
		}else{								//three
			// three  input r
			Draw.draw_pan_freq(415, 415, 100, input_freq, cxt);
			
			x = 170;
			y = 270;
			Draw.draw_pan_rule(x, y, 150, cxt);
			Draw.draw_volts_pan(x, y, 150, input_R, cxt);
			
			// three  input IS
			y = 420;
			Draw.draw_pan_rule(x, y, 150, cxt);
			Draw.draw_volts_pan(x, y, 150, input_S, cxt);
			
			// three  input IT
			y = 570;
			Draw.draw_pan_rule(x, y, 150, cxt);
			Draw.draw_volts_rule(x, y, 150, input_T, cxt);
			
			Draw.draw_temp(320, 600, 150, 400, str, temp_unit, temperature, cxt);
		}
		
		if(output_phase == 1){		//single
			x = 1200;
			y = 400;
			Draw.draw_pan_bar(x, y, 200, cxt);
			Draw.draw_volts_pan(x, y, 200, output_R, cxt);
			Draw.draw_pan_freq(x, 500, 100, output_freq, cxt);
			
			Draw.draw_load_percent(1000, 600, 150, 400, context.getString(R.string.load_per), load_R, cxt);
		}else{
			Draw.draw_pan_freq(1030, 420, 100, output_freq, cxt);
			
			// three  output r
			x = 1280;
			y = 270;
			Draw.draw_pan_bar(x, y, 150, cxt);
			Draw.draw_volts_pan(x, y, 150, output_R, cxt);
			
			// three  output IS
			y = 420;
			Draw.draw_pan_bar(x, y, 150, cxt);
			Draw.draw_volts_pan(x, y, 150, output_S, cxt);
			
			// three  output IT
			y = 570;
			Draw.draw_pan_bar(x, y, 150, cxt);
			Draw.draw_volts_rule(x, y, 150, output_T, cxt);
			
			//draw load
			str = context.getString(R.string.load);
			Draw.draw_load_percent(925, 750, 150, 250, str + "-R", load_R, cxt);
			Draw.draw_load_percent(1100, 750, 150, 250, str + "-S", load_S, cxt);
			Draw.draw_load_percent(1275, 750, 150, 250, str + "-T", load_T, cxt);
			
		}
	}
	
	/**
	 * Text layout drawn through the Draw helpers: frequency and temperature items, then voltage
	 * bars, in R/S/T rows at y 110, 220 and 330 for three phase.
	 */
	public void show_txt_mode(Canvas cxt) {
		draw_public_mode(cxt);
		
		String str;
		
		String temp_unit = context.getString(R.string.temp_unit);
		
		//draw input frequency
		str = context.getString(R.string.frequency) + "(Hz)";
		Draw.draw_freq_bar(300, 330, 160, 80, str, input_freq, cxt);
		
		//draw output frequency
		Draw.draw_freq_bar(990, 330, 160, 80, str, output_freq, cxt);
		
		//draw temp
		str = context.getString(R.string.temperature);
		Draw.draw_temp(250, 600, 150, 400, str, temp_unit, temperature, cxt);
		
		if(input_phase == 1){		//single
			//draw input r
			Draw.draw_volts_bar(100, 330, 180, 80, "", input_R, cxt);
		}else{								//three
			//draw three input r
			Draw.draw_volts_bar(80, 110, 200, 80, "R:", input_R, cxt);
			
			//draw three input S
			Draw.draw_volts_bar(80, 220, 200, 80, "S:", input_S, cxt);
			
			//draw three input T
			Draw.draw_volts_bar(80, 330, 200, 80, "T:", input_T, cxt);
		}
		
		if(output_phase == 1){		//single
			Draw.draw_volts_bar(1170, 330, 180, 80, "", output_R, cxt);
			
			Draw.draw_load_percent(1000, 600, 150, 400, context.getString(R.string.load_per), load_R, cxt);
		}else{								//Three
			// three  output r
			Draw.draw_volts_bar(1170, 110, 200, 80, "R:", output_R, cxt);
			
			// three  output IS
			Draw.draw_volts_bar(1170, 220, 200, 80, "S:", output_S, cxt);
			
			// three  output IT
			Draw.draw_volts_bar(1170, 330, 200, 80, "T:", output_T, cxt);
			
			//draw load
			str = context.getString(R.string.load);
			Draw.draw_load_percent(925, 600, 150, 400, str + "-R", load_R, cxt);
			Draw.draw_load_percent(1100, 600, 150, 400, str + "-S", load_S, cxt);
			Draw.draw_load_percent(1275, 600, 150, 400, str + "-T", load_T, cxt);
		}
		
		str = context.getString(R.string.voltage);		
		TextPaint paint = new TextPaint();
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(2); 
		paint.setTypeface(Typeface.create("Times New Roman", Typeface.BOLD));
		paint.setColor(Color.WHITE);
		paint.setTextSize(36);
		
		Rect rect = new Rect();
		str = str + "(V)";
		paint.getTextBounds(str, 0, str.length(), rect);
		int w1 = rect.width();
	    int h1 = rect.height();
		// this.cxt is the same canvas as the parameter when draw_all calls this, since it passes
		// the field. The "(V)" caption is centred under both voltage columns, in 200-wide slots at
		// x 80 and 1170.
		this.cxt.drawText(str, 80 + (200 - w1) / 2, 270 + 140 + h1, paint);
		this.cxt.drawText(str, 1170 + (200 - w1) / 2, 270 + 140 + h1, paint);	
	}
	
	//show_temper
	private void show_single_temperation(int x1, int y1, int show_temper, TextPaint paint, Canvas cxt){
		// Draws one sensor for the circle view; the index here is 0-based, unlike show_temper.
		paint.setTextSize(48);
		cxt.drawText(temper_name[show_temper], x1, y1, paint);
		
		paint.setTextSize(36);
		String str = context.getString(R.string.ws_temper);
		cxt.drawText(str, x1+10, y1 + 50, paint);
		str = String.format("%s \u93ba\u77ef", temper[show_temper]);
		cxt.drawText(str, x1+30, y1 + 100, paint);
		
		str = context.getString(R.string.ws_shidu);
		cxt.drawText(str, x1+10, y1 + 150, paint);
		str = String.format("%s ", humidity[show_temper]);
		cxt.drawText(str + "%RH", x1+30, y1 + 200, paint);
	}
	
	/**
	 * Circle view of all sensors: a teal disc centred at (720, 520), with each sensor's block
	 * placed according to the count.
	 */
	private void show_mutil_temperation(){
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(5);
		paint.setColor(0xdd008888);
		cxt.drawCircle(720, 520, 400, paint);
		
		TextPaint pt = new TextPaint();
		pt.setStyle(Paint.Style.FILL);
		pt.setColor(Color.WHITE);
		pt.setStrokeWidth(2); 
		pt.setTypeface(Typeface.create("Times New Roman", Typeface.BOLD));
		pt.setTextSize(48);

		if(slave_num == 2){
			show_single_temperation(480, 290, 0, pt, cxt);
			show_single_temperation(760, 550, 1, pt, cxt);
			return;
		}else if(slave_num == 3){
			show_single_temperation(420, 420, 0, pt, cxt);
			show_single_temperation(780, 250, 1, pt, cxt);
			show_single_temperation(780, 580, 2, pt, cxt);
			return;
		}else{								//4
			// Reached only with four sensors, because the caller requires at least two and
			// slave_num is capped at four.
			show_single_temperation(620, 200, 0, pt, cxt);
			show_single_temperation(400, 420, 1, pt, cxt);
			show_single_temperation(900, 420, 2, pt, cxt);
			show_single_temperation(620, 650, 3, pt, cxt);
		}
	}
	
	
	/**
	 * Sensor overlay, skipped until a reading arrives. In state 1 with two or more sensors it
	 * shows all of them in the circle. Otherwise it shows the sensor at show_temper in a rounded
	 * box at (x2, y2), w2 wide and h2 high.
	 */
	private void show_temperature(int x2, int y2,  int w2, int h2, Canvas cxt) {
		if(show_temper == 0)
			return;
		
		if(rate_data_show == 1 && slave_num >= 2){	
			show_mutil_temperation();
			return;
		}
		
		// Drawn on this.cxt, which is the same canvas draw_all passes in as cxt.
		Draw.draw_Rounded(x2, y2 , x2 + w2 , y2 + h2, 5, 10, 0xffeeeeee, 0xff0000ff, this.cxt);
		
		TextPaint textpaint = new TextPaint();
		textpaint.setStyle(Paint.Style.FILL);
		textpaint.setColor(Color.WHITE);
		textpaint.setStrokeWidth(2); 
		textpaint.setTypeface(Typeface.create("Times New Roman", Typeface.BOLD));
		textpaint.setTextSize(48);
		
		// show_temper is 1-based, hence the -1. The name is placed at y2 + 300, below the 250-high
		// box that draw_all requests.
		String str = temper_name[show_temper - 1];
		cxt.drawText(str, x2 + 10, y2 + 300, textpaint);
		
		textpaint.setTextSize(36);
		str = context.getString(R.string.ws_temper);
		cxt.drawText(str, x2 + 10, y2 + 50, textpaint);
		
		str = String.format("%s %s", temper[show_temper - 1], context.getString(R.string.temp_unit));
		cxt.drawText(str, x2 + 30, y2 + 100, textpaint);
		
		str = context.getString(R.string.ws_shidu);
		cxt.drawText(str, x2 + 10, y2 + 170, textpaint);
		str = String.format("%s ", humidity[show_temper - 1]);
		cxt.drawText(str + "%RH", x2 + 30, y2 + 220, textpaint);
	}
	
	/**
	 * Draws one full frame. The bitmap is first cleared to transparent so nothing from the
	 * previous frame remains. The layers then go on in order, each over the last: layout, flow
	 * arrows, fault blink, sensor overlay and rating panel.
	 */
	private void draw_all() {
		if (cxt == null) {
			return;
		} else{
			Paint p = new Paint();
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			cxt.drawPaint(p);
		}
		
		cxt.save();
		
		// rotate the drawing into the portrait bitmap
		cxt.translate(cxt.getWidth(), 0);
		// After the shift by the bitmap width and a 90 degree turn, a drawing point (x, y) lands
		// at bitmap pixel (1080 - y, x), so drawing x runs down the 1450-pixel height.
		cxt.rotate(90);
		
		// With at most one sensor, the text layout appears only in state 2. With more, the
		// threshold is 3, which the cycle never reaches, so the graphical layout stays.
		if (rate_data_show < 2 + ((slave_num <= 1) ? 0:1) )
			show_graphical_mode(cxt);
		else
			show_txt_mode(cxt);
		
		draw_flow(ups_mode, online);
		
		draw_alerting();
		
		show_temperature(20, 750, 220, 250, cxt);
		
		draw_rate();
		
		// Undoes the rotation so the next frame starts from the plain canvas.
		cxt.restore();
	}
	
	/**
	 * Redraws the bitmap, then scales it into the view at the same aspect ratio, centred along the
	 * axis that has spare room. For example, a 1080 by 1200 view gives sx 1.0 and sy about 0.828.
	 * Both become 0.828, so the image is about 894 wide with about 93 left on each side.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		draw_all();
		
		if (mBitmap != null) {
			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			
			int bitmap_width = mBitmap.getWidth();
			int bitmap_height = mBitmap.getHeight();
			
			int view_width = canvas.getWidth();
			int view_height = canvas.getHeight();
					
			float result_width = view_width;
			float result_height = view_height;
			float sx = view_width / (float) bitmap_width;
			float sy = view_height / (float) bitmap_height;

			float offset_x = 0;
			float offset_y = 0;
			
			// keep aspect ratio and center the bitmap
			if (sx < sy) {
				sy = sx;
				result_height = bitmap_height * sy;
				offset_y = (view_height - result_height) / 2.0f;
			} else {
				sx = sy;
				result_width = bitmap_width * sx;
				offset_x = (view_width - result_width) / 2.0f;
			}
			
			Matrix matrix = new Matrix();
			matrix.postScale(sx, sy);
			// A scaled copy is made on every frame, so source and target rectangles are nearly the
			// same size and drawBitmap mainly places it at the offset.
			Bitmap map = Bitmap.createBitmap(mBitmap, 0, 0, bitmap_width, bitmap_height, matrix, true);
			
			
			Rect rect = new Rect(0, 0, map.getWidth(), map.getHeight());
			Rect rect1 = new Rect((int) offset_x, (int) offset_y, (int) (offset_x + result_width), (int) (offset_y + result_height));

			canvas.drawBitmap(map, rect, rect1, paint);
		}

	}
	
}
