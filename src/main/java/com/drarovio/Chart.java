/*
 * Renders a UPS status dashboard as an Android view. qadata parses live measurement replies and
 * rtdata parses rating replies into string and int fields. Each reply is a space-separated string
 * whose first character is dropped. Every draw_all call clears a fixed 1080x1450 bitmap, rotates
 * its canvas 90 degrees, and paints from those fields through the Draw helper: the graphical or
 * text gauge layout, the power-flow arrows, a fault alert, sensor readings and a sliding rating
 * panel. onDraw then scales the bitmap uniformly into the view, and a background thread
 * invalidates the view every sleep_time ms. Because step, show_alert, rate_height and show_temper
 * change on each frame or reply, repeated draws do not produce identical output.
 */
package com.drarovio;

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

import com.drarovio.ups.R;

public class Chart extends View{
	/**
	 * Back buffer for all drawing; its size is fixed, so every coordinate used by the draw methods
	 * is in this bitmap's space, which reads as 1450 wide and 1080 high once draw_all rotates the
	 * canvas, independent of the view size.
	 */
	private Bitmap mBitmap;
	private Context context;
	/**
	 * Phase passed to every Draw.draw_arrow call; draw_flow advances it 5, 10, 15, 20, 25 and back
	 * to 5, one step per drawn frame. rtdata declares a local of the same name that leaves this
	 * field untouched.
	 */
	private int step = 5;
	private Canvas cxt;
	private String testString;
	private String testRt;
	/**qa**/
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
	/**
	 * ups_backup is the digit at position 0 of the status word and ups_mode the 4-bit value of
	 * positions 12-15, both set in qadata; ups_mode selects the arrow set in draw_flow and the
	 * value 6 turns on draw_alerting.
	 */
	private int ups_backup;
	private int ups_mode;
	/**
	 * Digit at status position 8; when it is 0 draw_flow adds four extra arrows. It starts at 1,
	 * so those arrows do not appear before the first reply.
	 */
	private int online;
	/**
	 * Count of extra sensor readings, clamped to 0..4 so it can index the three arrays below; it
	 * also shifts which rate_data_show value brings up the rating panel and the text layout.
	 */
	private int slave_num;
	/**
	 * 1-based index of the sensor card shown, 0 meaning none yet; qadata advances it once per full
	 * reply and wraps from slave_num back to 1.
	 */
	private int show_temper;
	/**
	 * Parallel arrays of name, temperature and shidu for up to four sensors, filled from triples
	 * in the live reply; slots past slave_num keep older values or the placeholder space.
	 */
	private String[] temper_name = new String[4];
	private String[] temper = new String[4];
	private String[] shidu = new String[4];
	/**rt**/
	private int input_phase;
	private int output_phase;
	/**
	 * Display phase 0, 1 or 2, cycled by show_data_rate. With slave_num above 1, phase 1 shows the
	 * multi-sensor circle and phase 2 the rating panel; otherwise phase 1 shows the rating panel
	 * and phase 2 the text layout.
	 */
	private int rate_data_show;
	/**
	 * Set to 1 once rtdata accepts a rating reply; until then the rate_* strings are null and
	 * draw_rate skips its body entirely.
	 */
	private int rate_data_enable;
	/**
	 * Top edge of the rating panel in drawing coordinates; show_data_rate resets it to 1080, the
	 * bottom of the rotated space, and draw_rate lifts it 200 per frame down to 600, giving a
	 * slide-up animation.
	 */
	private int rate_height;
	/**
	 * Rating strings filled by rtdata; a value whose first character is '-' counts as not reported
	 * and draw_rate omits that row.
	 */
	private String rate_factory;
	private String rate_model;
	private String rate_input;
	private String rate_input_freq;
	private String rate_battery;
	private String rate_output;
	private String rate_output_freq;
	private String rate_current;
	private String rate_va;
	
	/**
	 * Flipped by draw_alerting on every frame in fault mode so the fault text and the red border
	 * alternate.
	 */
	private int show_alert;
	/**
	 * Ticker delay in ms: 300 normally, 50 while the rating panel slides in, back to 300 once it
	 * settles or the phase changes.
	 */
	private int sleep_time;
	private Thread ticker;
	public Chart(Context context) {  
		this(context, null);
    }  
      
	public Chart(Context context, AttributeSet attrs) {  
		this(context, attrs, 0);
	}  
    public Chart(Context context, AttributeSet attrs, int defStyle) {  
		super(context, attrs, defStyle);
		
		// This constructor allocates the bitmap, its canvas and the default values; the other
		// two chain to it. All drawing goes to this fixed-size bitmap, which onDraw then scales
		// to the view.
		mBitmap = Bitmap.createBitmap(1080, 1450, Bitmap.Config.ARGB_8888);  
		cxt = new Canvas(mBitmap); 
		this.context = context;
		testString = " ";
		testRt = " ";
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
	    ups_mode = 0;
	    online = 1;
	    slave_num = 0;
	    show_temper = 0;
	    // Every sensor slot gets a placeholder so drawing any slot before qadata fills it has a
	    // non-null string.
	    for(int i=0; i<4; i++){
	    	temper_name[i] = " ";
	    	temper[i] = " ";
		    shidu[i] = " ";
	    }
		input_phase = 1;
		output_phase = 1;
		rate_data_show = 0;
		rate_data_enable = 0;
		rate_height = 1080;
		show_alert = 0;
		sleep_time = 300;
		testString = "00";
		// Redraw ticker: every sleep_time ms it calls postInvalidate, which may be called off the
		// UI thread. It ends when interrupted, which onDetachedFromWindow does.
		ticker = new Thread(new Runnable() {			
			@Override
			public void run() {
				// Thread.sleep clears the interrupt flag when it throws, so the catch must break;
				// the loop test alone would miss an interrupt that arrives during the sleep.
				while(!Thread.currentThread().isInterrupted()){
					try {  
	                    Thread.sleep(sleep_time);  
	                } catch (InterruptedException e) {  
	                    break;  
	                }  					
					postInvalidate();
				}			
			}
		});
		ticker.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		ticker.interrupt();
	}
    
    /**
     * Active only in ups_mode 6. w and h take the bitmap's height and width swapped because
     * draw_all has rotated the canvas, so w = 1450 and h = 1080 are the rotated space's width and
     * height. show_alert is flipped before the test, so calls alternate between a red outline
     * frame (value 1) and the centred red fault text (value 0).
     */
    private void draw_alerting(){
    	if(ups_mode == 6){
    		int w = cxt.getHeight();
    		int h = cxt.getWidth();
	    	show_alert ^= 1;
	    	
	    	if(show_alert == 0){
	    		TextPaint pt = new TextPaint();
	    		String familyName ="Times New Roman";
	    		Typeface font = Typeface.create(familyName, Typeface.NORMAL);
	    		pt.setTypeface(font);
	    		pt.setStrokeWidth(5);  		
	    		pt.setTextSize(256);
	    		pt.setColor(Color.RED);
	    		pt.setStyle(Paint.Style.STROKE);
	    		
	    		String title = context.getString(R.string.ups_mode_fault);
	    		Rect rect = new Rect();
	    		pt.getTextBounds(title, 0, title.length(), rect);
	    		int ww = rect.width();
	    		int hh = rect.height();
	    		// Centres the text: x = (1450 - text width)/2, and the baseline (1080 + text
	    		// height)/2 lies half a text height below the middle, so the glyphs straddle the
	    		// centre line.
	    		cxt.drawText(title, (w-ww)/2, (h+hh)/2, pt);
	    	}else {
	    		Paint p = new Paint();
	    		p.setStyle(Paint.Style.STROKE);
	    		p.setStrokeWidth(20);
	    		p.setColor(Color.RED);
	    		cxt.drawRect(0, 0, w, h, p);
	    	}
    	}
    }
    
    /**
     * Advances rate_data_show through 0, 1, 2 and back to 0. Entering phase 1 resets the panel to
     * its start position and speeds the ticker to 50 ms for the slide; every other phase restores
     * 300 ms.
     */
    public void show_data_rate(){
    	rate_data_show++;
    	if(rate_data_show == 3)
    		rate_data_show = 0;
    	if(rate_data_show == 1){
    		rate_height = 1080;
    		sleep_time = 50;//动画
    	}else {
    		sleep_time = 300;
		}
    }
    
    /**
     * Draws the rating panel only after rtdata has succeeded and while rate_data_show equals the
     * panel phase, which is 1, or 2 when slave_num is above 1. Each call lifts it 200 units: from
     * 1080 the top goes to 880, 680, then 480, which is clamped to 600, and the ticker drops back
     * to 300 ms. The panel is laid out in three columns at x 20, 425 and 850. Each entry is a
     * black label with a teal value one 50-unit row below it.
     */
    private void draw_rate(){
    	Paint p = new Paint();
    	TextPaint pt = new TextPaint();
    	int w = 20;
    	int h = 130;
    	int wxx = 10;
    	int factory_row = 0;
    	String title = "";
    	
    	if(rate_data_enable != 0 && rate_data_show == (slave_num > 1 ? 1:0)+1){
    		rate_height -= 200;
    		if(rate_height < 600){
    			rate_height = 600;
    			sleep_time = 300;
    		}
    		h = rate_height;
    		
    		// restore at the end undoes only this translate; draw_all's rotation stays on the
    		// stack until draw_all's own restore.
    		cxt.save();
        	cxt.translate(100, h);
        	
        	p.setStyle(Paint.Style.FILL);
        	p.setStrokeWidth(5);
        	p.setColor(0xddeeeeee);
        	cxt.drawRect(0, 0, 1250, 500, p);
        	p.setColor(0xff008080);
        	cxt.drawRect(0, 0, 1250, 80, p);
        	
        	pt.setStyle(Paint.Style.FILL);
    		Typeface font = Typeface.create("Times New Roman", Typeface.BOLD);
    		pt.setTypeface(font);
    		pt.setStrokeWidth(6);  		
    		pt.setTextSize(64);
    		pt.setColor(Color.WHITE);
    		
    		title = context.getString(R.string.ups_rating_title);
    		Rect rect = new Rect();
    		pt.getTextBounds(title, 0, title.length(), rect);
    		w = rect.width();
    		h = rect.height();
    		// Centres the title in the 1250-wide header: x = (1250 - width)/2, with the baseline
    		// at 35 + height/2 inside the 80-unit teal strip.
    		cxt.drawText(title, (1250-w)/2, 35+h/2, pt);
    		
    		// w and h are reused as the drawing cursor for the first column, starting at x 20 and
    		// baseline 130.
    		w = 20;
    		h = 130;
    		
    		pt.setTextSize(48);
    		// The factory row is the only one with label and value on one line; the value starts
    		// 10 units past the measured label width, and factory_row records that the first line
    		// was used.
    		if(rate_factory.charAt(0) != '-'){
    			title = context.getString(R.string.ups_rating_factory);
        		title += " : ";
        		pt.setColor(Color.BLACK);
    			cxt.drawText(title, w, h, pt);
    			
    			Rect rect1 = new Rect();
    			pt.getTextBounds(title, 0, title.length(), rect1);
    			wxx = rect1.width();
    			
    			pt.setColor(0xff008080);
        		cxt.drawText(rate_factory, w+wxx+10, h, pt);
        		h += 50;
        		
        		factory_row = 1;
    		}
    		
    		if(rate_model.charAt(0) != '-'){
    			title = context.getString(R.string.ups_rating_model);
        		pt.setColor(Color.BLACK);
    			cxt.drawText(title, w, h, pt);
    			h += 50;
    			pt.setColor(0xff008080);
        		cxt.drawText(rate_model, w+50, h, pt);
        		h += 50;
    		}
    		
    		if(rate_va.charAt(0) != '-'){
        		title = context.getString(R.string.ups_rating_output_VA);
        		pt.setColor(Color.BLACK);
        		cxt.drawText(title, w, h, pt);
        		h += 50;
            	pt.setColor(0xff008080);
            	cxt.drawText(rate_va + " VA", w+50, h, pt);
            	h += 50;
        	}
    		
    		title = context.getString(R.string.ups_rating_io_phase);
    		pt.setColor(Color.BLACK);
    		cxt.drawText(title, w, h, pt);
    		h += 50;
    		title = "";
    		if(input_phase == 1){
        		title += context.getString(R.string.single_input);
        	}else{
        		title += context.getString(R.string.three_input);
        	}
    		title += "/";
    		if(output_phase == 1){
    			title += context.getString(R.string.single_output);
    		}else{
    			title += context.getString(R.string.three_output);
    		}
    		pt.setColor(0xff008080);
    		cxt.drawText(title, w+50, h, pt);
        	h += 50;
    		
    		// The second and third columns start at baseline 130, or at 180 when the factory row
    		// took the first line, so they line up with the first column's next row.
    		w = 425;
    		h = 130;
    		if(factory_row == 1)
    			h += 50;
    		
    		if(rate_input.charAt(0) != '-'){
        		title = context.getString(R.string.ups_rating_input);
        		pt.setColor(Color.BLACK);
        		cxt.drawText(title, w, h, pt);
            	h += 50;
            	pt.setColor(0xff008080);
            	cxt.drawText(rate_input + " V", w+50, h, pt);
            	h += 50;
        	}
    		
    		if(rate_input_freq.charAt(0) != '-'){
        		title = context.getString(R.string.ups_rating_input_freq);
        		pt.setColor(Color.BLACK);
        		cxt.drawText(title, w, h, pt);
        		h += 50;
            	pt.setColor(0xff008080);
            	cxt.drawText(rate_input_freq + " Hz", w+50, h, pt);
            	h += 50;
        	}
    		
    		if(rate_battery.charAt(0) != '-'){
        		title = context.getString(R.string.ups_rating_batt);
        		pt.setColor(Color.BLACK);
        		cxt.drawText(title, w, h, pt);
        		h += 50;
            	pt.setColor(0xff008080);
            	cxt.drawText(rate_battery + " V", w+50, h, pt);
            	h += 50;
        	}
    		
    		
    		w = 850;
    		h = 130;
    		if(factory_row == 1)
    			h += 50;
    		if(rate_output.charAt(0) != '-'){
        		title = context.getString(R.string.ups_rating_output);
        		pt.setColor(Color.BLACK);
        		cxt.drawText(title, w, h, pt);
            	h += 50;
            	pt.setColor(0xff008080);
            	cxt.drawText(rate_output + " V", w+50, h, pt);
            	h += 50;
        	}
    		
    		if(rate_output_freq.charAt(0) != '-'){
        		title = context.getString(R.string.ups_rating_output_freq);
        		pt.setColor(Color.BLACK);
        		cxt.drawText(title, w, h, pt);
        		h += 50;
            	pt.setColor(0xff008080);
            	cxt.drawText(rate_output_freq + " Hz", w+50, h, pt);
            	h += 50;
        	}
    		
    		if(rate_current.charAt(0) != '-'){
        		title = context.getString(R.string.ups_rating_output_current);
        		pt.setColor(Color.BLACK);
        		cxt.drawText(title, w, h, pt);
        		h += 50;
            	pt.setColor(0xff008080);
            	cxt.drawText(rate_current + " A", w+50, h, pt);
            	h += 50;
    		}
    		
    		cxt.restore();
    	}
    }
    
    /**
     * 显示额定参数
     * @param answer
     */
    public int rtdata(String answer){
    	String[] rt;
    	int step = 0;
    	// testRt is updated even when the reply is then rejected for having too few fields.
    	testRt = String.format("%s", answer);
    	rt = answer.substring(1).split(" ");
    	if(rt.length < 10)
    		return 0;
    	
		rate_factory = rt[0];
		rate_model = rt[2];
		rate_input = rt[3];
		rate_output = rt[4];
		rate_current = rt[5];
		rate_output_freq = rt[6];
		rate_battery = rt[7];
		
		if(rt[8].charAt(0) != '-'){
			// The phase counts are the digits at characters 0 and 2 of field 8; any value other
			// than 1 selects the three-phase layouts when drawing.
			input_phase = rt[8].charAt(0) - '0';
			output_phase = rt[8].charAt(2) - '0';
		}
		rate_va = rt[9];
		rate_input_freq = rt[6];
		rate_data_enable = 1;
		
		if(rate_battery.charAt(0) != '-'){
			step = Integer.parseInt(rate_battery)/12;
		}
		
		if(step == 0)
			step = 1;
		
		return step;
    }
    
    /**
     * 显示实时数据
     * @param answer
     */
    public void qadata(String answer){
    	String[] qad;
    	int i;
    	testString = String.format("%s", answer);
    	qad = answer.substring(1).split(" ");
    	if(qad.length < 23){
    		invalidate();
    		return;
    	}
    	
    	input_R = qad[0];
    	input_S = qad[1];
    	input_T = qad[2];
    	input_freq = qad[3];
    	output_R = qad[8];
    	output_S = qad[9];
    	output_T = qad[10];
    	output_freq = qad[11];
    	load_R = qad[15];
    	load_S = qad[16];
    	load_T = qad[17];
    	battery = qad[18];
    	// Capacity is clamped to 100 and a '-' value becomes "0"; parsing and reformatting drops
    	// leading zeros, so "085" is stored as "85".
    	if(qad[20].charAt(0) != '-'){
    		if(Integer.parseInt(qad[20]) > 100)
    			battery_capacity = "100";
    		else
    			battery_capacity = String.format("%d", Integer.parseInt(qad[20]));
    	}else
    		battery_capacity = "0";
    	
    	if(qad[21].charAt(0) != '-')
    		temperature = qad[21];
		else
			temperature = "25.0";
	    String status = qad[22];
	    // A status word of the wrong length is replaced by a default whose positions give
	    // ups_backup 0, online 0 and ups_mode 3.
	    if(status.length() != 16)
	    	status = "0000000000000011";
	    ups_backup = status.charAt(0) - '0';
	    ups_mode = 0;
	    // Reads characters 12-15 as a binary number, most significant first: "0110" gives 4 + 2 =
	    // 6, the fault mode, and "1010" gives 10. Any character other than '1' counts as 0.
	    for(i=0; i<4; i++){
	    	if(status.charAt(i+12) == '1')
	    		ups_mode += 0x01 << (3-i);
	    }
	    online = status.charAt(8) - '0';
	    if(qad.length < 24){
	    	invalidate();
	    	return;
	    }
	    // Clamped to 0..4, the arrays' length, so the loop below cannot index past them.
	    slave_num = Math.max(0, Math.min(Integer.parseInt(qad[23]), temper_name.length));
	    // Needs three fields per sensor after index 23, e.g. 30 fields for 2 sensors. If the reply
	    // is shorter, slave_num is already updated but the sensor arrays and show_temper are left
	    // as they were.
	    if(qad.length < slave_num*3 + 24){
	    	invalidate();
	    	return;
	    }
	    // Rotates the single sensor card: with 3 sensors show_temper goes 1, 2, 3, 1 on successive
	    // full replies.
	    if(slave_num > 0){
	    	show_temper ++;
	    	if(show_temper > slave_num)
	    		show_temper = 1;
	    }
    	for(i=0; i<slave_num; i++){
    		temper_name[i] = qad[i*3+24];
    		temper[i] = qad[i*3+25];
    		shidu[i] = qad[i*3+26];
    	}
    	invalidate();
    }
    
    /**
     * Paints the fixed block diagram under the arrows: a yellow bar, green blocks, a red bar and
     * pink blocks, named by the inline labels, at coordinates in the rotated 1450x1080 space.
     */
    private void draw_flow_chart(Canvas cxt){
    	Paint p = new Paint();
    	p.setStrokeWidth(5);
        p.setStyle(Paint.Style.FILL);
        
        p.setColor(Color.YELLOW);
        
        cxt.drawRect(500, 130, 950, 170, p);//input
        
        p.setColor(Color.GREEN);
        cxt.drawRect(450, 200, 490, 280, p);//input interface 1-1
        cxt.drawRect(450, 280, 530, 320, p);//filter
        cxt.drawRect(530, 320, 570, 450, p);//bps
        cxt.drawRect(530, 280, 700, 320, p);//inverter
        cxt.drawRect(530, 550, 570, 700, p);//charging
        
        p.setColor(Color.RED);
        cxt.drawRect(810, 700, 850, 350, p);//battery
        
        p.setColor(Color.rgb(255, 128, 128));
        cxt.drawRect(900, 280, 960, 320, p); //load
        cxt.drawRect(960, 200, 1000, 320, p);//output interface 1-2
    }
    
    /**
     * Redraws the block diagram, then adds arrows chosen by mode. Modes 2 and 10 share one arrow;
     * mode 3 draws that same arrow when ups_backup is 1 and a five-arrow route otherwise; modes 4
     * and 5 draw the same three arrows; mode 8 draws the mode 2 arrow plus four of mode 3's
     * arrows. Other modes draw none. online 0 adds four more arrows, and step advances once per
     * call so the arrows' phase changes every frame.
     */
    public void draw_flow(int status, int online){
    	if(cxt == null)
    		return;
    	draw_flow_chart(cxt);
		switch (status) {
		case 2:
		case 10:
			Draw.draw_arrow(500, 150, 450, 0, step, cxt);
			break;
			
		case 3:
			if(ups_backup == 1){
				Draw.draw_arrow(500, 150, 450, 0, step, cxt);
			}else{
				Draw.draw_arrow(470, 200, 100, 90, step, cxt);
				Draw.draw_arrow(470, 300, 80, 0, step, cxt);
				Draw.draw_arrow(550, 300, 150, 0, step, cxt);
				Draw.draw_arrow(900, 300, 80, 0, step, cxt);
				Draw.draw_arrow(980, 300, 100, -90, step, cxt);
			}
			break;
		case 5:
			Draw.draw_arrow(830, 700, 350, -90, step, cxt);
			Draw.draw_arrow(900, 300, 80, 0, step, cxt);
			Draw.draw_arrow(980, 300, 100, -90, step, cxt);					
			break;
		case 4:
			Draw.draw_arrow(830, 700, 350, -90, step, cxt);
			Draw.draw_arrow(900, 300, 80, 0, step, cxt);
			Draw.draw_arrow(980, 300, 100, -90, step, cxt);					
			break;
		case 8:
			Draw.draw_arrow(500, 150, 450, 0, step, cxt);
			Draw.draw_arrow(470, 200, 100, 90, step, cxt);
			Draw.draw_arrow(470, 300, 80, 0, step, cxt);
			Draw.draw_arrow(550, 300, 150, 0, step, cxt);
			break;
		default:
			break;
		}
		
		if(online == 0){
			Draw.draw_arrow(470, 200, 100, 90, step, cxt);
			Draw.draw_arrow(470, 300, 80, 0, step, cxt);
			Draw.draw_arrow(550, 300, 150, 90, step, cxt);
			Draw.draw_arrow(550, 550, 150, 90, step, cxt);
		}
    	
    	step += 5;
    	if(step > 25)
    		step = 5;
    }
    
    /**
     * Draws what both layouts share. The input and output titles are centred in 200-wide slots
     * starting at x 300 and 950. A bypass or avr label, chosen by ups_backup, is centred over the
     * 450-wide span from x 500. Then come the labelled blocks and the battery voltage and capacity
     * gauges, all drawn through Draw.
     */
    private void draw_public_mode(Canvas canvas){
    	int w1;
    	String title = "";
    	TextPaint pt = new TextPaint();
		pt.setStyle(Paint.Style.FILL);
		
  		pt.setColor(Color.WHITE);
		pt.setStrokeWidth(2);  
		Typeface font = Typeface.create("Times New Roman", Typeface.BOLD); 
		pt.setTypeface(font);
		
  		pt.setTextSize(54);
  		title = context.getString(R.string.input);
  		Rect rect = new Rect();
  		
  		pt.getTextBounds(title, 0, title.length(), rect);
		w1 = rect.width();
  		canvas.drawText(title, (200-w1)/2 + 300, 90, pt);

		//draw output text
  		pt.setTextSize(54);
		title = context.getString(R.string.output);
		Rect rect1 = new Rect();
		pt.getTextBounds(title, 0, title.length(), rect1);

		w1 = rect1.width();
		canvas.drawText(title, (200-w1)/2 + 950, 90, pt);
		
		if(ups_backup == 0){
			title = context.getString(R.string.bypass);
		}else{
			title = context.getString(R.string.avr);
		}
		Rect rect2 = new Rect();
		pt.getTextBounds(title, 0, title.length(), rect2);

		w1 = rect2.width();
		canvas.drawText(title, (450-w1)/2 + 500, 120, pt);		
		
		Draw.draw_sin(300, 100, 200, 100, canvas);
		title = context.getString(R.string.load);
		Draw.draw_wenzi(950, 100, 200, 100, title, canvas);
		title = context.getString(R.string.charge);
		Draw.draw_wenzi(520, 450, 200, 100, title, canvas);
		title = context.getString(R.string.inverter);
		Draw.draw_wenzi(700, 250, 200, 100, title, canvas);
				
		title = context.getString(R.string.battery);
		Draw.draw_batt_volts(520, 700, 350, 180, title, battery, canvas);
		
		title = context.getString(R.string.capacity);
		Draw.draw_batt_capa(500, 900, 400, 100, title, battery_capacity, canvas);    	
    }
    
    /**
     * Gauge layout. Single-phase input gets one 200-size voltage dial at (250, 400) with its
     * frequency dial and temperature gauge 100 and 200 below. Three-phase input gets three
     * 150-size dials at x 170, y 270, 420 and 570, with the frequency dial at (415, 415) and the
     * temperature gauge at (320, 600). Output mirrors this on the right: one load gauge for single
     * phase, or R/S/T load gauges 175 apart at y 750 for three phase.
     */
    public void show_graphical_mode(Canvas canvas){
    	int x;
    	int y;
    	String title = "";
    	draw_public_mode(canvas);
		title = context.getString(R.string.temperature);
    	if(input_phase == 1){    		
			x = 250;//left - top
			y = 400;
    		Draw.draw_pan_rule(x, y, 200, canvas);
    		Draw.draw_volts_pan(x, y, 200, input_R, canvas);
    		
    		y += 100;
    		Draw.draw_pan_freq(x, y, 100, input_freq, canvas);
    		
    		y += 100;
    		Draw.draw_temp(x, y, 150, 400, title, getContext().getString(R.string.temp_unit), temperature, canvas);
    	}
    	else{
    		y = 415;    		
    		Draw.draw_pan_freq(y, y, 100, input_freq, canvas);    		
    		x = 170;
    		y = 270;    		
    		Draw.draw_pan_rule(x, y, 150, canvas);
    		Draw.draw_volts_pan(x, y, 150, input_R, canvas);
    		
    		y += 150;    		
    		Draw.draw_pan_rule(x, y, 150, canvas);
    		Draw.draw_volts_pan(x, y, 150, input_S, canvas);
    		
    		y += 150;    		
    		Draw.draw_pan_rule(x, y, 150, canvas);
    		Draw.draw_volts_rule(x, y, 150, input_T, canvas);
    		
    		
    		x += 150;
    		y = 600;
    		Draw.draw_temp(x, y, 150, 400, title, getContext().getString(R.string.temp_unit), temperature, canvas);
    	}    	
    	
    	if(output_phase == 1){
    		x = 1200;//left - bottom
    		y = 400;
    		Draw.draw_pan_bar(x, y, 200, canvas);
    		Draw.draw_volts_pan(x, y, 200, output_R, canvas);
    		
    		y += 100;
    		Draw.draw_pan_freq(x, y, 100, output_freq, canvas);
    		
    		x -= 200;
    		y += 100;
    		title = context.getString(R.string.load_per);
    		
    		Draw.draw_load_percent(x, y, 150, 400,title, load_R, canvas);
    	}else{//show 3 phase x 3 -- output
    		x = 1030;    		
			y = 420;		
			//left - bottom
    		Draw.draw_pan_freq(x, y, 100, output_freq, canvas);
    		
    		x = 1280;
    		y = 270;
    		Draw.draw_pan_bar(x, y, 150, canvas);
    		Draw.draw_volts_pan(x, y, 150, output_R, canvas);
    		
    		y += 150;
    		Draw.draw_pan_bar(x, y, 150, canvas);
    		Draw.draw_volts_pan(x, y, 150, output_S, canvas);
    		
    		y += 150;
    		Draw.draw_pan_bar(x, y, 150, canvas);
    		Draw.draw_volts_rule(x, y, 150, output_T, canvas);
    		
    		title = context.getString(R.string.load);
    		x = 925;
    		y = 750;
    		Draw.draw_load_percent(x, y, 150, 250, title+"-R", load_R, canvas);
    		
    		x += 175; 
    		Draw.draw_load_percent(x, y, 150, 250, title+"-S", load_S, canvas);
    		
    		x += 175;
    		Draw.draw_load_percent(x, y, 150, 250, title+"-T", load_T, canvas);
    	}
    }
    
    /**
     * 文字模式显示界面 exp: input_freq output_freq temperature
     * @param canvas
     */
    public void show_txt_mode(Canvas canvas){
    	draw_public_mode(canvas);
    	
    	String title = "";
    	int y1;
    	int y2;
    	
    	TextPaint pt = new TextPaint();    	
    	title = context.getString(R.string.frequency);
		title += "(Hz)";
		Draw.draw_freq_bar(300, 330, 160, 80, title, input_freq, canvas);
		
		Draw.draw_freq_bar(990, 330, 160, 80, title, output_freq, canvas);		
		
		title = context.getString(R.string.temperature);
		Draw.draw_temp(250, 600, 150, 400, title, getContext().getString(R.string.temp_unit), temperature, canvas);  
    	if(input_phase == 1){    
    		y1 = 330;
    		Draw.draw_volts_bar(100, y1, 180, 80, "", input_R, canvas);
    	}else{ //phase 3
    		y1 = 110;
    		Draw.draw_volts_bar(80, y1, 200, 80, "R:", input_R, canvas);
    		y1 += 110;
    		Draw.draw_volts_bar(80, y1, 200, 80, "S:", input_S, canvas);
    		y1 += 110;
    		Draw.draw_volts_bar(80, y1, 200, 80, "T:", input_T, canvas);
    		y1 = 330;
    	}
    	
    	if(output_phase == 1){  
    		y2 = 330;
    		Draw.draw_volts_bar(1170, y2, 180, 80, "", output_R, canvas);
    		
    		title = context.getString(R.string.load_per);    		
    		Draw.draw_load_percent(1000, 600, 150, 400,title, load_R, canvas);    		
    	}else{
    		y2 = 110;    		
    		Draw.draw_volts_bar(1170, y2, 200, 80, "R:", output_R, canvas);
    		y2 += 110;
    		Draw.draw_volts_bar(1170, y2, 200, 80, "S:", output_S, canvas);
    		y2 += 110;
    		Draw.draw_volts_bar(1170, y2, 200, 80, "T:", output_T, canvas);    		
    		y2 = 330;
    		
    		title = context.getString(R.string.load);    		
    		Draw.draw_load_percent(925, 600, 150, 400,title+"-R", load_R, canvas);    		
    		Draw.draw_load_percent(1100, 600, 150, 400,title+"-S", load_S, canvas);    		
    		Draw.draw_load_percent(1275, 600, 150, 400,title+"-T", load_T, canvas);
    	}
		title = context.getString(R.string.voltage);
    	pt.setStyle(Paint.Style.FILL);
    	pt.setStrokeWidth(2);
		Typeface font = Typeface.create("Times New Roman", Typeface.BOLD);
    	pt.setTypeface(font);

		//draw voltage text
  		pt.setColor(Color.WHITE);
  		pt.setTextSize(36);
		title += "(V)";
  		Rect rect = new Rect();
  		pt.getTextBounds(title, 0, title.length(), rect);
		int w = rect.width();
		int h = rect.height();

  		// Each caption is centred in a 200-wide span starting at x 80 on the input side and x 1170
  		// on the output side.
  		cxt.drawText(title, (200-w)/2 + 80, y1+80+h, pt);

  		cxt.drawText(title, (200-w)/2 + 1170, y2+80+h, pt);
    }
    
    /**
     * Draws one sensor block for slot i at (x, y): the name at text size 48, then the temperature
     * and shidu labels and values at 36 in rows 50 units apart. It sets the text size itself on
     * every call, so the caller can pass the same pt repeatedly.
     */
    private void show_single_temperation(int x, int y, int i, TextPaint pt, Canvas canvas){
    	pt.setTextSize(48);
		canvas.drawText(temper_name[i], x, y, pt);
		
		pt.setTextSize(36);
		String title = context.getString(R.string.ws_temper);
		canvas.drawText(title, x+10, y+50, pt);
		String ttemp = String.format("%s °C", temper[i]);

		canvas.drawText(ttemp, x+30, y+100, pt);
		title = context.getString(R.string.ws_shidu);
		canvas.drawText(title, x+10, y+150, pt);
		String sshidu = String.format("%s ", shidu[i]);
		sshidu += "%RH";
		canvas.drawText(sshidu, x+30, y+200, pt);
    }
    
    /**
     * Overlay for several sensors: a translucent teal circle of radius 400 centred at (720, 520)
     * with one block per sensor. Two sensors go top and bottom and three go left, upper right and
     * lower right. It is called only with slave_num of 2 or more, which qadata caps at 4, so the
     * final branch runs only with exactly 4 sensors.
     */
    private void show_mutil_temperation(){
    	Paint p = new Paint();
    	TextPaint pt = new TextPaint();
    	int x, y;
    	p.setStyle(Paint.Style.FILL);
    	p.setStrokeWidth(5);
    	p.setColor(0xdd008888);
    	cxt.drawCircle(720, 520, 400, p);
    	
    	pt.setStyle(Paint.Style.FILL);
  		pt.setColor(Color.WHITE);
		pt.setStrokeWidth(2);  
		Typeface font = Typeface.create("Times New Roman", Typeface.BOLD); 
		pt.setTypeface(font);
		
  		pt.setTextSize(48);
  		
  		if(slave_num == 2){
  			x = 480;
			y = 290;
  			show_single_temperation(x, y, 0, pt, cxt);//top  			
  			x = 760;
  			y = 550;
  			show_single_temperation(x, y, 1, pt, cxt);//bottom 	
  		}else if(slave_num == 3){
  			x = 420;
  			y = 420;
  			show_single_temperation(x, y, 0, pt, cxt);//left  			
  			x = 780;
  			y = 250;
  			show_single_temperation(x, y, 1, pt, cxt);//right  			
  			y = 580;
  			show_single_temperation(x, y, 2, pt, cxt);//bottom  			
  		}else {
  			x = 620;
  			y = 200;
  			show_single_temperation(x, y, 0, pt, cxt);//top  			
  			x = 400; y = 420;
  			show_single_temperation(x, y, 1, pt, cxt);//left  			
  			x = 900;
  			show_single_temperation(x, y, 2, pt, cxt);//right  			
  			x = 620;
  			y = 650;
  			show_single_temperation(x, y, 3, pt, cxt);//bottom  			
  		}
    }
    
    /**
     * Nothing is drawn until qadata has counted at least one sensor. In phase 1 with two or more
     * sensors the circle overlay is used; otherwise a rounded box at (x, y) shows the slot that
     * show_temper points at.
     */
    private void show_temperature(int x,int y, int width, int height, Canvas canvas){
    	if(show_temper == 0)
    		return;
    	//如果显示模式为2，且连接数量大于1，两两对称显示，否则单个显示
    	if(rate_data_show == 1 && slave_num >= 2){
    		show_mutil_temperation();
    	}else{
    		Draw.draw_Rounded(x, y, x + width, y + height, 5, 10, 0xffeeeeee, 0xff0000ff, cxt);
        	TextPaint pt = new TextPaint();
        	pt.setStyle(Paint.Style.FILL);

      		pt.setColor(Color.WHITE);
    		pt.setStrokeWidth(2);  
    		Typeface font = Typeface.create("Times New Roman", Typeface.BOLD); 
    		pt.setTypeface(font);
    		
      		pt.setTextSize(48);
      		
    		canvas.drawText(temper_name[show_temper-1], x+10, y+300, pt);    		
    		pt.setTextSize(36);
    		
    		String title = context.getString(R.string.ws_temper);
    		canvas.drawText(title, x+10, y+50, pt);

    		String ttemp = String.format("%s °C", temper[show_temper-1]);
    		canvas.drawText(ttemp, x+30, y+100, pt);

    		title = context.getString(R.string.ws_shidu);
    		canvas.drawText(title, x+10, y+170, pt);    		
    		String sshidu = String.format("%s ", shidu[show_temper-1]);
    		sshidu += "%RH";
    		canvas.drawText(sshidu, x+30, y+220, pt);
    	}	
    }
    
  //更改背景透明或者其他颜色的话，改这里
    private void draw_all(){
		//clear the canvas to transparent
    	if(cxt != null){
    		// PorterDuff CLEAR wipes the whole bitmap to transparent, so nothing from the previous
    		// frame remains before the layers are repainted.
    		Paint paint = new Paint();
    		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    		cxt.drawPaint(paint);
    	}
    	
    	// translate(1080, 0) then rotate(90) maps a drawing point (x, y) to bitmap pixel (1080 -
    	// y, x); e.g. drawing point (0, 0) lands at the bitmap's top-right corner. Every layout
    	// below therefore works in a space 1450 wide and 1080 high while the bitmap stays
    	// portrait.
    	cxt.save();
    	cxt.translate(cxt.getWidth(),0);
    	cxt.rotate(90);
    	// The text layout is used once rate_data_show reaches 2 + (slave_num > 1 ? 1 : 0), that is
    	// 2 with at most one sensor and 3 otherwise.
    	if(rate_data_show < 1+(slave_num>1?1:0)+1)
    		show_graphical_mode(cxt);
    	else
    		show_txt_mode(cxt);
    	// Later calls paint over earlier ones: gauges, then the flow diagram, the alert, the
    	// sensor card and finally the rating panel on top.
    	draw_flow(ups_mode, online);
    	
    	draw_alerting();
    	
    	show_temperature(20, 750, 220, 250, cxt);
    	
    	draw_rate();
    	
    	cxt.restore();
    }
    
    private void draw_test(Canvas cxt){
    	String familyName ="Times New Roman";
		Typeface font = Typeface.create(familyName, Typeface.NORMAL);
		TextPaint pt = new TextPaint();
		pt.setStyle(Paint.Style.FILL);
		pt.setTypeface(font);
		pt.setStrokeWidth(2);
		int w = cxt.getHeight();
		
		pt.setColor(Color.YELLOW);
		cxt.drawRect(0, 10, w, 300, pt);
		pt.setColor(Color.BLUE);
		pt.setTextSize(48);
		int len = testString.length();
		String title = testString.substring(0, len/3);
		cxt.drawText("AA##" + title + "##BB", 50, 60, pt);
		title = testString.substring(len/3, len*2/3);
		cxt.drawText("AA##" + title + "##BB", 50, 120, pt);
		title = testString.substring(len*2/3, len);
		cxt.drawText("AA##" + title + "##BB", 50, 180, pt);
		
		cxt.drawText("RR##" + testRt + "##TT", 50, 280, pt);
    }
    
    /**
     * Each frame renders into the bitmap, then fits it to the view keeping its aspect ratio. The
     * smaller scale factor is used for both axes and the leftover space on the other axis is split
     * evenly. E.g. a 1080x1920 view gives factors 1.0 and about 1.32, so the scale is 1.0, ry =
     * (1920 - 1450)/2 = 235, and the bitmap fills (0, 235) to (1080, 1685).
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
    	        float scaleWight = 1, scaleHeight = 1;
    	        float xx,yy,rx,ry;
    	        xx = newWidth; yy=newHeight; rx=ry=0;
    	        scaleWight = (float)newWidth/width;  
        		scaleHeight = (float)newHeight/height;
    	        
    	        if(scaleWight < scaleHeight){
    	        	scaleHeight = scaleWight;
    	        	ry = (newHeight - height*scaleHeight)/2;
    	        	yy = height*scaleHeight;
    	        }else{
    	        	scaleWight = scaleHeight;
    	        	rx = (newWidth - width*scaleWight)/2;
    	        	xx = width * scaleWight;
    	        }
        		// 矩阵变化  
        		Matrix matrix = new Matrix();  
        		matrix.postScale(scaleWight, scaleHeight);  
        		// 修正输出位图  
        		Bitmap res = Bitmap.createBitmap(mBitmap, 0, 0, width, height, matrix, true);  
        		  
        		// res is a new scaled copy made on each frame, so the source rect is its full size
        		// and the destination rect is the same size offset by rx and ry.
        		Rect mSrcRect = new Rect(0, 0, res.getWidth(), res.getHeight());  
        		Rect mDestRect = new Rect((int)rx, (int)ry, (int)(rx+xx), (int)(ry+yy));
        		// 绘图  
        		canvas.drawBitmap(res, mSrcRect, mDestRect, paint);  
    		}
    	}
}
