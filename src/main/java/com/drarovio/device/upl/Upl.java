/*
 * Renders a UPS monitoring dashboard into a fixed 1080x1450 offscreen bitmap and then scales that
 * bitmap into the view. Callers push text records in through two entry points. rtdata parses the
 * rating and configuration record and sets config_readed. qadata parses live readings plus up to
 * four battery-pack records, sets qad_readed and invalidates. Both entry points probe one field
 * with gdf to choose the gdf or json reader, and the two parser variants fill the same fields in
 * the same way. Each onDraw clears the bitmap, draws the power-flow ring, readings and battery
 * table when live data exists, overlays the sliding rating panel, and copies the result to the
 * screen.
 */
package com.drarovio.device.upl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import android.util.Log;
import android.view.View;

import com.drarovio.Draw;
import com.drarovio.gdf;
import com.drarovio.json;
import com.drarovio.ups.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Upl extends View
{
	private Context context;
	private int step = 5;
	private int titleColor;
    private int valueColor;
	/**
	 * Holds a copy of the last pack record string read by qadata.
	 */
	public String testString;
	private String testRt;
	
    /**
     * Every draw_* helper paints into this bitmap through cxt, and onDraw then scales it to the
     * view. Its size fixes the coordinate space that all hard-coded positions assume.
     */
    private Bitmap mBitmap = null;
    private Canvas cxt;
    /**
     * Screen density, used only to size the icon bitmaps in draw_public_mode.
     */
    private float density;
	
	// rtdata
	public int ups_yes;
	/**
	 * ups_yes, ups_ready and rs232_error hold the integer flags last parsed. A record counts as
	 * valid only when ups and upsReady are non-zero and rs232Error is not 1.
	 */
	public int ups_ready;
	public int rs232_error;
	/**
	 * The rating strings stay null until the first rtdata call. After that, a leading '-' in any
	 * of them means the value is absent, and draw_rate skips it.
	 */
	private String rate_factory;
	private String rate_model;
	private String rate_input;
	private String rate_input_freq;
	private String rate_va;
	private String rate_output;
	private String rate_output_freq;
	private String rate_current;
	private String rate_battery;
	public int rate_batt_num;
	
	// qadata
	private String input_freq;
	/**
	 * Frequencies, voltages and loads are kept as the raw integer strings of the record, in
	 * tenths. The draw helpers divide by ten when they format them.
	 */
	private String output_freq;
	private String[] inputValue;
	private String[] outputValue;
	private String[] loadValue;
	public String battery;
	private String battery_capacity;
	private String temperature;
	/**
	 * Status word from index 22 of upsData. Bit 15 is the AVR flag, bit 10 is the discharge flag,
	 * bit 8 is tested together with bit 10, and the low four bits are the run mode read by
	 * draw_status and draw_public_mode.
	 */
	public int ups_status;
	/**
	 * Phase counts taken from the nibbles of the rating record. draw_input and draw_output draw
	 * one row per phase and show L1..L3 labels only when the count is 3.
	 */
	private int input_phase;
	private int output_phase;
	/**
	 * When non-zero, draw_rs485 hides the pack status and every pack value except voltage and SOC.
	 */
	private int speci;

	// readed tag
	private int config_readed;
	private int qad_readed;
	
	// RS485
	private int Rs485Num;
	/**
	 * Four Battery slots, created once in the constructor and overwritten in place by qadata.
	 */
	private Battery Rs485[];
	
	// rs485
	private String Rs485Type;

	// rate data show
	private int rate_data_show;
	private int rate_height;

    // alert
	private int show_alert;
    
    // sleep delay.
    private int sleep_time;
    
	/**
	 * Delegates through the two-argument constructor to the three-argument one, with no attributes
	 * and defStyle 0.
	 */
	public Upl(Context context)
	{
		this(context, null);
	}

	/**
	 * Every constructor comes here: it creates the bitmap, its canvas, the value arrays and the
	 * four pack slots.
	 */
	public Upl(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		density = getResources().getDisplayMetrics().density;
	
		// The size is fixed and does not depend on the view. Every hard-coded coordinate in the
		// draw helpers is in this 1080x1450 space.
		mBitmap = Bitmap.createBitmap(1080, 1450,  Bitmap.Config.ARGB_8888);
		cxt = new Canvas(mBitmap);
		this.context = context;
		titleColor = 0xff666666;
		valueColor = 0xffffffff;
		testString = " ";
		testRt = " ";

		// qadata
		input_freq = "0";
		output_freq = "0";
		speci = 0;
		// One slot per phase. Each starts as "0" so the draw helpers can parse it before the first
		// qadata call.
		inputValue = new String[3];
		outputValue = new String[3];
		loadValue = new String[3];
		for(int c = 0; c < 3; c ++) {
			inputValue[c] = "0";
			outputValue[c] = "0";
			loadValue[c] = "0";
		}
		
		battery = "0";
		battery_capacity = "--";
		temperature = "0";
		input_phase = 1;
		output_phase = 1;
		config_readed = 0;
		qad_readed = 0;
		ups_yes = 0;
		ups_ready = 0;
		rs232_error = 0;
		Rs485Num = 0;
		Rs485 = new Battery[4];
		for(int c = 0; c < 4; c ++) {
			Rs485[c] = new Battery();
		}

		// rate data
		rate_data_show = 0;
		// A top offset of 1080 places the panel near the bottom of the bitmap. show_data_rate
		// resets it to this value each time the panel is opened.
		rate_height = 1080;

        // alert
		show_alert  = 0;
        
        sleep_time = 300;
	}

	public Upl(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
    
    /**
     * Advances rate_data_show from 0 to 1 to 2 and back to 0, so the panel is shown on every third
     * call and hidden otherwise. Entering state 1 resets rate_height to 1080 and sleep_time to 50;
     * every other state sets sleep_time to 300. invalidate schedules the redraw that starts the
     * slide.
     */
    public void show_data_rate() {
        rate_data_show ++;
		if(rate_data_show == 3) {
            rate_data_show = 0;
        }
		if(rate_data_show == 1) {
			rate_height = 1080;
            sleep_time = 50;
		} else {
            sleep_time = 300;
        }
        invalidate();
    }

    /**
     * Draws the 500 px tall rating overlay, but only when rating data exists and rate_data_show is
     * 1. Each call lifts the panel 200 px and clamps it at 600, so starting from 1080 successive
     * draws place it at 880, 680 and then 600, where it stays. When the clamp is reached,
     * sleep_time returns to 300. Nothing here schedules another redraw, so the slide advances only
     * when the view is redrawn for some other reason.
     */
    private void draw_rate() {
        if(config_readed == 0) return;
        if(rate_data_show != 1) return;
        if((rate_height -= 200) < 600) {
            rate_height = 600;
            sleep_time = 300;
        }
        cxt.save();
        cxt.translate(0, rate_height);
        Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(5);

		// A translucent light background covers the whole panel, then a teal 80 px title band is
		// drawn on top.
		paint.setColor(0xddeeeeee);
        cxt.drawRect(0, 0, 1080, 500, paint);

        paint.setColor(0xff008080);
        cxt.drawRect(0, 0, 1080, 80, paint);

		TextPaint p1 = new TextPaint();
		p1.setTypeface(Typeface.create("Times New Roman", android.graphics.Typeface.BOLD));
		p1.setStrokeWidth(6);
		p1.setTextSize(64);

		p1.setColor(0xffffffff);
		p1.setStyle(Paint.Style.FILL);
		String ups_rate = context.getString(R.string.ups_rating_title);
		Rect bounds=new Rect();
		p1.getTextBounds(ups_rate, 0, ups_rate.length(), bounds);
		int tx1 = bounds.width();
		int ty1 = bounds.height();
        // The title is centred across the 1080 px panel width.
        cxt.drawText(ups_rate, (1080-tx1)/2, ty1/2+35, p1);

		// Three columns sit at x 20, 425 and 850, with values indented 50 px, and sy moves down 50
		// px per line. Factory is drawn as a single "label : value" line; every other item is a
		// label line followed by a value line.
		int sy = 130;
		p1.setTextSize(48);
		int factory_shown = 0;
		
		// factory
		if(rate_factory.charAt(0) != '-')  {
			ups_rate = context.getString(R.string.ups_rating_factory) + " : ";
			p1.setColor(0xff000000);
			cxt.drawText(ups_rate, 20, sy, p1);
			bounds=new Rect();
			p1.getTextBounds(ups_rate, 0, ups_rate.length(), bounds);
            // The factory value is placed 10 px after the measured width of its label.
            tx1 = bounds.width();
			p1.setColor(0xff008080);
			ups_rate = rate_factory;
			cxt.drawText(ups_rate, 20+tx1+10, sy, p1);
			sy += 50;
			factory_shown ++;
		}
		
		// model
		if(rate_model.charAt(0) != '-')  {
			ups_rate = context.getString(R.string.ups_rating_model);
			p1.setColor(0xff000000);
			cxt.drawText(ups_rate, 20, sy, p1);
			sy += 50;
			p1.setColor(0xff008080);
			ups_rate = rate_model;
			cxt.drawText(ups_rate, 70, sy, p1);
			sy += 50;
		}
		
		// VA
		if(rate_va.charAt(0) != '-')  {
			ups_rate = context.getString(R.string.ups_rating_output_VA);
			p1.setColor(0xff000000);
			cxt.drawText(ups_rate, 20, sy, p1);
			sy += 50;
			p1.setColor(0xff008080);
			ups_rate = rate_va + " VA";
			cxt.drawText(ups_rate, 70, sy, p1);
			sy += 50;
		}

		// IO Phase
		ups_rate = context.getString(R.string.ups_rating_io_phase);
		p1.setColor(0xff000000);
		cxt.drawText(ups_rate, 20, sy, p1);
		sy += 50;
		ups_rate = "";
		if(input_phase == 1) {
			ups_rate += context.getString(R.string.single_input);
		} else {
			ups_rate += context.getString(R.string.three_input);
		}
		ups_rate += "/";
		if(output_phase == 1) {
			ups_rate += context.getString(R.string.single_output);
		} else {
			ups_rate += context.getString(R.string.three_output);
		}
		p1.setColor(0xff008080);
		cxt.drawText(ups_rate, 70, sy, p1);

		// The middle and right columns restart at the top. When the factory line is present they
		// move down one line, so they start level with the left column's second line.
		sy = 130;
		if(factory_shown == 1)  sy = 180;
		if(rate_input.charAt(0) != '-')  {
			ups_rate = context.getString(R.string.ups_rating_input);
			p1.setColor(0xff000000);
			cxt.drawText(ups_rate, 425, sy, p1);
			sy += 50;
			p1.setColor(0xff008080);
			ups_rate = rate_input + " V";
			cxt.drawText(ups_rate, 475, sy, p1);
			sy += 50;
		}
		if(rate_input_freq.charAt(0) != '-')  {
			ups_rate = context.getString(R.string.ups_rating_input_freq);
			p1.setColor(0xff000000);
			cxt.drawText(ups_rate, 425, sy, p1);
			sy += 50;
			p1.setColor(0xff008080);
			ups_rate = rate_input_freq + " Hz";
			cxt.drawText(ups_rate, 475, sy, p1);
			sy += 50;
		}

		if(rate_battery.charAt(0) != '-')  {
			ups_rate = context.getString(R.string.ups_rating_batt);
			p1.setColor(0xff000000);
			cxt.drawText(ups_rate, 425, sy, p1);
			sy += 50;
			p1.setColor(0xff008080);
			ups_rate = rate_battery + " V";
			cxt.drawText(ups_rate, 475, sy, p1);
		}

		sy = 130;
		if(factory_shown == 1)  sy = 180;
		if(rate_output.charAt(0) != '-')  {
			ups_rate = context.getString(R.string.ups_rating_output);
			p1.setColor(0xff000000);
			cxt.drawText(ups_rate, 850, sy, p1);
			sy += 50;
			p1.setColor(0xff008080);
			ups_rate = rate_output + " V";
			cxt.drawText(ups_rate, 900, sy, p1);
			sy += 50;
		}
		if(rate_output_freq.charAt(0) != '-')  {
			ups_rate = context.getString(R.string.ups_rating_output_freq);
			p1.setColor(0xff000000);
			cxt.drawText(ups_rate, 850, sy, p1);
			sy += 50;
			p1.setColor(0xff008080);
			ups_rate = rate_output_freq + " Hz";
			cxt.drawText(ups_rate, 900, sy, p1);
			sy += 50;
		}
		if(rate_current.charAt(0) != '-')  {
			ups_rate = context.getString(R.string.ups_rating_output_current);
			p1.setColor(0xff000000);
			cxt.drawText(ups_rate, 850, sy, p1);
			sy += 50;
			p1.setColor(0xff008080);
			ups_rate = rate_current + " A";
			cxt.drawText(ups_rate, 900, sy, p1);
		}

		cxt.restore();
    }

	/**
	 * Parses the rating record with the json reader. ups, upsReady, rs232Error, factory and
	 * dev_model are stored before validation, so they change even when the call fails. If rate is
	 * empty, there is no UPS, the UPS is not ready or rs232Error is 1, it clears config_readed and
	 * returns 0. Otherwise it splits rate into eight positional values, reads num485 and type485,
	 * sets config_readed and returns 1. Any integer field that is not numeric makes parseInt throw
	 * NumberFormatException.
	 */
	public int rtdata_json(String data)
	{
Log.v("UPL",  "416 " + data);
		ups_yes = Integer.parseInt(json.get_field(data, "ups"));
		ups_ready = Integer.parseInt(json.get_field(data, "upsReady"));
		rs232_error = Integer.parseInt(json.get_field(data, "rs232Error"));
		rate_factory = json.get_field(data, "factory");
		rate_model = json.get_field(data, "dev_model");
		
		String rs485_rate = json.get_field(data, "rate");
		if((rs485_rate.isEmpty()) ||
                (ups_yes == 0) ||
                (ups_ready == 0) || 
                (rs232_error == 1))
		{
			config_readed = 0;
			return 0;
		}

		rate_va = json.get_sequence(rs485_rate, 0);                  // 0
		
		// Both phase counts are packed into one decimal integer: the high nibble is input and the
		// low nibble is output. For example "49" is 0x31, giving input_phase 3 and output_phase 1,
		// and "17" is 0x11, giving 1 and 1.
		int phases = Integer.parseInt(json.get_sequence(rs485_rate, 1));         // 1
		input_phase = (phases >> 4) & 0x0F;
		output_phase = phases & 0x0F;
		rate_input = json.get_sequence(rs485_rate, 2);                 // 2
		rate_output = json.get_sequence(rs485_rate, 3);                // 3
		rate_current = json.get_sequence(rs485_rate, 4);               // 4
		rate_output_freq = json.get_sequence(rs485_rate, 5);           // 5
		rate_battery = json.get_sequence(rs485_rate, 6);               // 6
		rate_batt_num = Integer.parseInt(json.get_sequence(rs485_rate, 7));         // 7
		// The input frequency rating is a copy of the index-5 output frequency value.
		rate_input_freq = String.format("%s", rate_output_freq);

		// Every successful qadata call overwrites this count and clamps it to four.
		Rs485Num = Integer.parseInt(json.get_field(data, "num485"));
		Rs485Type = json.get_field(data, "type485");
		config_readed = 1;

		return 1;
	}
	/**********************************************************************************
	 * return value : 
	 * 0 : fail.
	 * 1 : success.
	 **********************************************************************************/
	private int rtdata_gdf(String data)
	{
Log.v("UPL",  "416" + data);
		// Same steps and field layout as rtdata_json, but read through gdf. Rate indices 0 to 7
		// are VA, packed phases, input volts, output volts, output current, output frequency,
		// battery volts and battery count.
		ups_yes = Integer.parseInt(gdf.get_field(data, "ups"));
		ups_ready = Integer.parseInt(gdf.get_field(data, "upsReady"));
		rs232_error = Integer.parseInt(gdf.get_field(data, "rs232Error"));
		rate_factory = gdf.get_field(data, "factory");
		rate_model = gdf.get_field(data, "dev_model");
		
		String rs485_rate = gdf.get_field(data, "rate");
		if((rs485_rate.isEmpty()) ||
                (ups_yes == 0) ||
                (ups_ready == 0) || 
                (rs232_error == 1))
		{
			config_readed = 0;
			return 0;
		}

		rate_va = gdf.get_sequence(rs485_rate, 0);                  // 0
		
		int phases = Integer.parseInt(gdf.get_sequence(rs485_rate, 1));         // 1
		input_phase = (phases >> 4) & 0x0F;
		output_phase = phases & 0x0F;
		rate_input = gdf.get_sequence(rs485_rate, 2);                 // 2
		rate_output = gdf.get_sequence(rs485_rate, 3);                // 3
		rate_current = gdf.get_sequence(rs485_rate, 4);               // 4
		rate_output_freq = gdf.get_sequence(rs485_rate, 5);           // 5
		rate_battery = gdf.get_sequence(rs485_rate, 6);               // 6
		rate_batt_num = Integer.parseInt(gdf.get_sequence(rs485_rate, 7));         // 7
		rate_input_freq = String.format("%s", rate_output_freq);

		Rs485Num = Integer.parseInt(gdf.get_field(data, "num485"));
		Rs485Type = gdf.get_field(data, "type485");
		config_readed = 1;

		return 1;
	}
	
	/**********************************************************************************
	 * return value : 
	 * 0 : fail.
	 * 1 : success.
	 **********************************************************************************/
	public int rtdata(String data) {
Log.v("UPL",  "416" + data);
		// Chooses the reader by probing the ups field with gdf. A null result sends the whole
		// record to the json parser; anything else goes to the gdf parser. Unlike qadata this does
		// not invalidate, so the rating panel shows the new values on the next redraw.
		if(gdf.get_field(data, "ups") == null) {
			return rtdata_json(data);
		} else {
			return rtdata_gdf(data);
		}
	}
	
	/**
	 * Copies live readings out of the positional upsData sequence. Indices 0 to 2 are input volts
	 * per phase, 3 is input frequency, 8 to 10 are output volts, 11 is output frequency, 15 to 17
	 * are load per phase, 18 is battery, 20 is battery capacity, 21 is temperature and 22 is the
	 * status word. The indices in between are not read.
	 */
	private void build_ups_data_gdf(String data)
	{
		inputValue[0] = gdf.get_sequence(data, 0);
		inputValue[1] = gdf.get_sequence(data, 1);
		inputValue[2] = gdf.get_sequence(data, 2);
		input_freq = gdf.get_sequence(data, 3);
		outputValue[0] = gdf.get_sequence(data, 8);
		outputValue[1] = gdf.get_sequence(data, 9);
		outputValue[2] = gdf.get_sequence(data, 10);
		output_freq = gdf.get_sequence(data, 11);
		loadValue[0] = gdf.get_sequence(data, 15);
		loadValue[1] = gdf.get_sequence(data, 16);
		loadValue[2] = gdf.get_sequence(data, 17);
		battery = gdf.get_sequence(data, 18);
		battery_capacity = gdf.get_sequence(data, 20);
		
		int i = Integer.parseInt(gdf.get_sequence(data, 21));
		// Temperature arrives in tenths of a degree, so 253 becomes "25.3". Locale.US keeps a
		// decimal point whatever the device locale is.
		temperature = String.format(Locale.US, "%.1f", ((float)i/10));
		
		// ups_status.
		ups_status = Integer.parseInt(gdf.get_sequence(data, 22));
	}
	
	/**
	 * Same index layout as build_ups_data_gdf, read through json instead.
	 */
	private void build_ups_data_json(String data)
	{
		inputValue[0] = json.get_sequence(data, 0);
		inputValue[1] = json.get_sequence(data, 1);
		inputValue[2] = json.get_sequence(data, 2);
		input_freq = json.get_sequence(data, 3);
		outputValue[0] = json.get_sequence(data, 8);
		outputValue[1] = json.get_sequence(data, 9);
		outputValue[2] = json.get_sequence(data, 10);
		output_freq = json.get_sequence(data, 11);
		loadValue[0] = json.get_sequence(data, 15);
		loadValue[1] = json.get_sequence(data, 16);
		loadValue[2] = json.get_sequence(data, 17);
		battery = json.get_sequence(data, 18);
		battery_capacity = json.get_sequence(data, 20);
		
		int i = Integer.parseInt(json.get_sequence(data, 21));
		temperature = String.format(Locale.US, "%.1f", ((float)i/10));
		
		// ups_status.
		ups_status = Integer.parseInt(json.get_sequence(data, 22));
	}
	
	/**
	 * Parses one live record read through gdf. If the UPS is not ready or rs232Error is 1, it
	 * clears qad_readed and redraws, so the waiting message replaces the dashboard while the old
	 * values stay in the fields. Otherwise it fills the readings from upsData, reads up to four
	 * pack records and the optional speci flag, sets qad_readed and redraws.
	 */
	private void qadata_gdf(String data)
	{
		Log.v("UPL", "495" + data);
		
		ups_ready = Integer.parseInt(gdf.get_field(data, "upsReady"));
		rs232_error = Integer.parseInt(gdf.get_field(data, "rs232Error"));
		if((ups_ready == 0) || (rs232_error == 1)) {
			qad_readed = 0;
			invalidate();
			return;
		}
		
		String upsData = gdf.get_field(data, "upsData");
		build_ups_data_gdf(upsData);
		Rs485Num = Integer.parseInt(gdf.get_field(data, "num485"));
		
		// Clamping keeps the index inside the four Rs485 slots. For example, num485 of 6 reads and
		// draws only packs 1 to 4.
		if(Rs485Num > Rs485.length)  Rs485Num = Rs485.length;
		
		for(int c = 0; c < Rs485Num; c ++) {
			// Pack records are keyed from 1, so slot c reads rs485_(c+1).
			String s = gdf.get_field(data, String.format("rs485_%d", c+1));
			testString = String.format("%s", s);
			// "-1" marks a pack with no data. Only its ok flag is cleared, and its earlier
			// readings are left in place.
			if("-1".equals(s)) {
				Rs485[c].ok = 0;
			} else {
				// Ten positional values, in order: status, volts, charge current, discharge
				// current, capacity, SOC, discharge time, remaining time, SOH and temperature.
				Rs485[c].BatteryStatus = Integer.parseInt(gdf.get_sequence(s, 0));
				Rs485[c].BatteryVolts = gdf.get_sequence(s, 1);
				Rs485[c].BatteryChrgCurrent = gdf.get_sequence(s, 2);
				Rs485[c].BatteryDischrgCurrent = gdf.get_sequence(s, 3);
				Rs485[c].BatteryCapacity = gdf.get_sequence(s, 4);
				Rs485[c].BatterySoc = gdf.get_sequence(s, 5);
				Rs485[c].BatteryDischrgTime = gdf.get_sequence(s, 6);
				Rs485[c].BatteryRemainTime = gdf.get_sequence(s, 7);
				Rs485[c].BatterySOH = gdf.get_sequence(s, 8);
				Rs485[c].BatteryTemperature = gdf.get_sequence(s, 9);
			}
		}
		
		// When the reader returns null for speci, the previous value is kept.
		String speci_str = gdf.get_field(data, "speci");
		if(speci_str != null) {
			speci = Integer.parseInt(speci_str);
		}

		qad_readed = 1;
		invalidate();
	}
	
	/**
	 * Same checks and steps as qadata_gdf, read through json instead.
	 */
	private void qadata_json(String data)
	{
		ups_ready = Integer.parseInt(json.get_field(data, "upsReady"));
		rs232_error = Integer.parseInt(json.get_field(data, "rs232Error"));
		if((ups_ready == 0) || (rs232_error == 1)) {
			qad_readed = 0;
			invalidate();
			return;
		}
		
		String upsData = json.get_field(data, "upsData");
		build_ups_data_json(upsData);
		Rs485Num = Integer.parseInt(json.get_field(data, "num485"));
		
		if(Rs485Num > Rs485.length)  Rs485Num = Rs485.length;
		
		for(int c = 0; c < Rs485Num; c ++) {
			String s = json.get_field(data, String.format("rs485_%d", c+1));
			testString = String.format("%s", s);
			if("-1".equals(s)) {
				Rs485[c].ok = 0;
			} else {
				Rs485[c].BatteryStatus = Integer.parseInt(json.get_sequence(s, 0));
				Rs485[c].BatteryVolts = json.get_sequence(s, 1);
				Rs485[c].BatteryChrgCurrent = json.get_sequence(s, 2);
				Rs485[c].BatteryDischrgCurrent = json.get_sequence(s, 3);
				Rs485[c].BatteryCapacity = json.get_sequence(s, 4);
				Rs485[c].BatterySoc = json.get_sequence(s, 5);
				Rs485[c].BatteryDischrgTime = json.get_sequence(s, 6);
				Rs485[c].BatteryRemainTime = json.get_sequence(s, 7);
				Rs485[c].BatterySOH = json.get_sequence(s, 8);
				Rs485[c].BatteryTemperature = json.get_sequence(s, 9);
			}
		}
		
		String speci_str = json.get_field(data, "speci");
		if(speci_str != null) {
			speci = Integer.parseInt(speci_str);
		}

		qad_readed = 1;
		invalidate();
	}
	
	// Parses with gdf when it finds the field, else as json.
	public void qadata(String data)
	{
		Log.v("UPL", "495" + data);
		
		// The probe field here is upsReady, whereas rtdata probes ups.
		if(gdf.get_field(data, "upsReady") == null) {
			qadata_json(data);
		} else {
			qadata_gdf(data);
		}
	}
	
	/**
	 * Maps a formatted voltage to a colour band. The value is red outside 175 to 260, yellow from
	 * 175 up to just below 198 and from just above 235 up to 260, and green from 198 to 235. For
	 * example, "230.0" is green, "240.5" is yellow and "170.2" is red.
	 */
	private int get_data_color(String str)
	{
		float v = 0;
		// A leading '-' means no reading and is treated as 0, which falls in the red band. The
		// text was formatted in the default locale, so a decimal comma is read as a point.
		if(str.charAt(0) != '-') {
			v = Float.parseFloat(str.replace(',', '.'));
		}
		
		if(v < 175 || v > 260) return 0xffff0000;  // red
		if(v < 198 || v > 235) return 0xffffff00;  // yellow
		return 0xff00ff00;  // green.
	}
	
	/**
	 * Draws a short bar pointing outward from the ring centre at angle degrees, where 0 is to the
	 * right and positive angles turn clockwise on the canvas. x1 = r*sin(acos(w/2r)) is where a
	 * band of half-width w/2 meets the circle of radius r; for r 180 and w 50 that is about 178.2,
	 * so the outlined bar spans 178.2 to 253.2 and y -25 to 25. With fill 1 the bar is narrowed to
	 * w-10 and pulled 45 px inward, to span 133.2 to 248.2. That makes it reach into the ring
	 * band, where it joins the arcs.
	 */
	private void draw_status_rect(int x, int y, int r, int w, int angle, int c, int fill)
	{
		TextPaint p1 = new TextPaint();
		p1.setStyle(Paint.Style.STROKE);
		p1.setColor(c);
		p1.setStrokeWidth(2);
		cxt.save();
		cxt.translate(x, y);
		cxt.rotate(angle);
		int w1 = (w * 3)/2;
		double a1 = Math.acos((double)w/2/r);
		a1 = Math.sin(a1);

		double x1 = r*a1;
		if(fill == 1) {
			x1 = x1 - (w - 5);
			w1 = w1 + (w-10);
			w = w-10;
			p1.setStyle(Paint.Style.FILL);
		}
		cxt.drawRect((float)x1, -(w/2), (float)(x1+w1), (w/2), p1);

		cxt.restore();
	}
	/**
	 * Draws the frequency caption with y as its top, then the output frequency on the line below,
	 * 10 px further left. output_freq is in tenths, so "500" shows as "50.0 (Hz)".
	 */
	private void draw_output_freq(int x, int y)
	{
		Typeface font = Typeface.create("Times New Roman", android.graphics.Typeface.BOLD);
		TextPaint p1 = new TextPaint();
		p1.setTypeface(font);
		p1.setStyle(Paint.Style.FILL);
		
		p1.setColor(titleColor);
		p1.setStrokeWidth(2);
		p1.setTextSize(48);
		String s1 = context.getString(R.string.freq);
		Rect bounds=new Rect();
		p1.getTextBounds(s1, 0, s1.length(), bounds);
		int title_h = bounds.height();
		cxt.drawText(s1, x, y+title_h, p1);

		p1.setColor(valueColor);
		s1 = String.format("%.1f (Hz)", ((float)Integer.parseInt(output_freq)/10));
		bounds=new Rect();
		p1.getTextBounds(s1, 0, s1.length(), bounds);
		int value_h = bounds.height();
		cxt.drawText(s1, x-10, y+(title_h+5)+value_h, p1); 
	}
	
	/**
	 * Draws one output row per phase below the column headers. Each row shows the voltage coloured
	 * by get_data_color and, when present, the load percentage to its right; the headers and a
	 * yellow leader line follow. Three-phase rows get L1..L3 labels, while single phase moves the
	 * column 50 px right instead. The headers come after the loop because they align to max_w, the
	 * width of the last row.
	 */
	private void draw_output(int x, int y)
	{
		Typeface font = Typeface.create("Times New Roman", android.graphics.Typeface.BOLD);
		TextPaint p1 = new TextPaint();
		p1.setTypeface(font);
		p1.setStyle(Paint.Style.FILL);
		p1.setStrokeWidth(2);
		p1.setTextSize(48);

		String title = context.getString(R.string.volts) + "(V)";
		Rect bounds=new Rect();
		p1.getTextBounds(title, 0, title.length(), bounds);
		int w1 = bounds.width();
		int h1 = bounds.height();

		int max_w = 0;
		int row_h = 0;
		int y0 = y + 30;
		int y1 = y0 + h1;
		int x1 = x;
		if(output_phase == 1)  {
			x1 += 50;
		}
		for(int c = 0; c < output_phase; c ++) {
			String s1;
			int label_w = 0;
			if(output_phase == 3) {
				s1 = String.format("L%d: ", c+1);
				bounds=new Rect();
				p1.getTextBounds(s1, 0, s1.length(), bounds);
				label_w = bounds.width();
				row_h = bounds.height();
				p1.setColor(titleColor);
				cxt.drawText(s1, x1, row_h+y1, p1);
			}
			
			// Values are in tenths, so "2301" shows as "230.1".
			s1 = String.format("%.1f", ((float)Integer.parseInt(outputValue[c])/10));
			bounds=new Rect();
			p1.getTextBounds(s1, 0, s1.length(), bounds);
			int value_w = bounds.width();
			row_h = bounds.height();
			p1.setColor(get_data_color(s1));
			cxt.drawText(s1, x1+label_w+10, row_h+y1, p1);
			max_w = label_w + value_w + 10;
			if(loadValue[c].charAt(0) != '-') {
				// Load is in tenths of a percent and integer division drops the fraction, so "853"
				// shows as "85%".
				s1 = String.format("%d%c", (Integer.parseInt(loadValue[c]))/10, '%');
				p1.setColor(valueColor);
				cxt.drawText(s1, x1+max_w+30, row_h+y1, p1);
			}
			y1 += 30 + row_h;
		}
		p1.setColor(titleColor);
		// The volts caption ends where the last row's value ends, and the load caption sits above
		// the load column.
		cxt.drawText(title, x1+max_w-w1, y+h1, p1);
		String s1 = context.getString(R.string.load);
		cxt.drawText(s1, x1+max_w+30, y+h1, p1);
		
		p1.setStrokeWidth(5);
		p1.setColor(0xffffff00);
		// The leader runs from the last row's baseline up to y0, then diagonally up and to the
		// right towards the ring.
		cxt.drawLine(x-20, y1, x-20, y0, p1);
		cxt.drawLine(x-20, y0, x+80, y-50, p1);
	}
	
	/**
	 * Draws one line: the caption, then the input frequency placed right after the caption's
	 * measured width. The frequency is in tenths, so "500" gives " 50.0 (Hz)".
	 */
	private void draw_input_freq(int x, int y)
	{
		Typeface font = Typeface.create("Times New Roman", android.graphics.Typeface.BOLD);
		TextPaint p1 = new TextPaint();
		p1.setTypeface(font);
		p1.setStyle(Paint.Style.FILL);
		p1.setStrokeWidth(2);
		p1.setTextSize(48);

		String s1 = context.getString(R.string.freq) + ": ";
		Rect bounds=new Rect();
		p1.getTextBounds(s1, 0, s1.length(), bounds);
		int w1 = bounds.width();

		p1.setColor(titleColor);
		cxt.drawText(s1, x, y, p1);

		s1 = String.format(" %.1f (Hz)", ((float)Integer.parseInt(input_freq)/10));
		p1.setColor(valueColor);
		cxt.drawText(s1, x+w1, y, p1);
	}
	
	/**
	 * Draws input rows upward from y. The loop runs from the highest phase down, so with three
	 * phases L3 is on the bottom line, and each row moves y up by 30 px plus the text height. The
	 * volts caption lands above the top row. The yellow leader runs from 30 px above the caption
	 * down to the first row's baseline, then 60 px to the left.
	 */
	private void draw_input(int x, int y)
	{
		Typeface font = Typeface.create("Times New Roman", android.graphics.Typeface.BOLD);
		TextPaint p1 = new TextPaint();
		p1.setTypeface(font);
		p1.setStyle(Paint.Style.FILL);
		p1.setStrokeWidth(2);
		p1.setTextSize(48);

		int y0 = y;
		for(int c = input_phase; c > 0; c --) {
			String s1;
			int w1 = 0;
			if(input_phase == 3) {
				s1 = String.format("L%d: ", c);
				Rect bounds=new Rect();
				p1.getTextBounds(s1, 0, s1.length(), bounds);
				w1 = bounds.width();
				p1.setColor(titleColor);
				cxt.drawText(s1, x, y, p1);
			}
			
			s1 = String.format("%.1f", ((float)Integer.parseInt(inputValue[c-1])/10));
			Rect bounds=new Rect();
			p1.getTextBounds(s1, 0, s1.length(), bounds);
			int h2 = bounds.height();
			
			p1.setColor(get_data_color(s1));
			cxt.drawText(s1, x+w1+10, y, p1);
			y -= 30+h2;
		}

		p1.setColor(titleColor);
		String s1 = context.getString(R.string.volts) + "(V): ";
		
		cxt.drawText(s1, x, y, p1);

		p1.setStrokeWidth(5);
		p1.setColor(0xffffff00);
		cxt.drawLine(x-20, y-30, x-20, y0, p1);
		cxt.drawLine(x-20, y0, x-80, y0, p1);
	}
	
	private String strtotime(String s, int unit_seconds)
	{
		// unit_seconds scales the count to seconds: 1 for seconds, 60 for minutes. For "1500" minutes that
		// is 90000 s, which gives "1 Day,01:00:00".
		int i = Integer.parseInt(s) * unit_seconds;
		int n1 = 0;
		// Whole days are split off first because HH:mm:ss wraps at 24 hours. The GMT time zone
		// keeps the formatter from adding the device's offset to the remainder.
		if(i >= 86400) {
			n1 = i/86400;
			i = i - n1*86400;
		}
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		String hms = formatter.format(new Date((long)i*1000));
		if(n1 == 1) {
			s = String.format("1 Day,%s", hms);
		} else if(n1 > 1){
			s = String.format("%d Days,%s", n1, hms);
		}  else {
			// Under one day only the clock part is returned; for example, 3725 s gives "01:02:05".
			s = String.format("%s", hms);
		}
		return s;
	}
	
	/**
	 * Mode 1 draws a value: " s1 s2" in white, starting at x. Any other mode draws s1 alone as a
	 * grey label, right-aligned to end at x, so labels and values meet at the same x.
	 */
	private void draw_batt_value(int x, int y, String s1, String s2, int text_size, int mode)
	{
		Typeface font = Typeface.create("Times New Roman", android.graphics.Typeface.NORMAL);
		TextPaint p1 = new TextPaint();
		p1.setTypeface(font);
		p1.setStyle(Paint.Style.FILL);
		p1.setStrokeWidth(2);
		p1.setTextSize(text_size);
		p1.setColor(0xff888888);  // battery labels.
		
		if(mode == 1) {
			s1 = String.format(" %s %s", s1, s2);
		} else {
			s1 = String.format("%s", s1);
		}
		
		Rect bounds=new Rect();
		p1.getTextBounds(s1, 0, s1.length(), bounds);
		int w1 = bounds.width();
		int h1 = bounds.height();
		
		if(mode == 1) {
			p1.setColor(0xffffffff);  // battery values.
		} else {
			x -= w1;  // right-align labels.
		}
		cxt.drawText(s1, x, y, p1);
	}
	
	/**
	 * Lays out the battery table: a column of ten right-aligned titles ending at x1, and one 200
	 * px wide value column per pack starting at x1. Rows are n = text_size + 10 apart, which is 46
	 * px for the 36 px text that draw_batt passes. With more than one pack, a PACK#k header row
	 * comes first and the rest of the table moves down one row.
	 */
	private void draw_rs485(int x, int y, int text_size)
	{
		int step = 5;  // space.
		int n = text_size+step+step;
		int x1 = x+10;
		int y1 = (y+10)-n-step;
		if(Rs485Num > 1) {
			for(int c = 0; c < Rs485Num; c ++) {
				String s1;
				s1 = String.format("PACK#%d", c+1);
				draw_batt_value(x1, y1, "", "", text_size, 0);
				draw_batt_value(x1+c*200, y1, s1, "", text_size, 1);
			}
			y1 += n;
		}

		Resources res = getResources();
		String[] status_names;
		status_names = res.getStringArray(R.array.rs485_batt_status);
		String[] titles;
		titles = res.getStringArray(R.array.rs485_batt_title);
		int y2 = y1;
		// The title array must hold at least ten entries, one for each row drawn.
		for(int c = 0; c < 10; c ++) {
			draw_batt_value(x1, y2, titles[c], "", text_size, 0);
			y2 += n;
		}
		for(int c = 0; c < Rs485Num; c ++) {
			// status indexes the status-name array directly, so it must be within that array's
			// bounds. A status of 0 draws only the status row.
			int status = Rs485[c].BatteryStatus;
			String s2 = "";
			// With speci non-zero, only voltage and SOC are drawn for each pack, and the status
			// row and the other cells stay blank.
			if(speci == 0) {
				s2 = status_names[status]; 
				draw_batt_value(x1+(c*200), y1, s2, "", text_size, 1);
			}
			
			// each pack's rows start again below its status row.
			int y3 = y1 + n;
			if(status != 0) {
				// y3 advances after every row even when a value is skipped, so each value stays
				// level with its title.
				s2 = String.format("%.1f", ((float)Integer.parseInt(Rs485[c].BatteryVolts)/10));
				draw_batt_value(x1+(c*200), y3, s2, " Vdc", text_size, 1);
				y3 += n;
				
				if((Rs485[c].BatteryChrgCurrent.charAt(0) != '-') && (speci == 0)) {
					s2 = String.format("%.1f", ((float)Integer.parseInt(Rs485[c].BatteryChrgCurrent)/10));
					draw_batt_value(x1+(c*200), y3, s2, " A", text_size, 1);
				}
				y3 += n;
				
				if((Rs485[c].BatteryDischrgCurrent.charAt(0) != '-') && (speci == 0)) {
					s2 = String.format("%.1f", ((float)Integer.parseInt(Rs485[c].BatteryDischrgCurrent)/10));
					draw_batt_value(x1+(c*200), y3, s2, " A", text_size, 1);
				}
				y3 += n;
				
				// Capacity is in thousandths, so "50000" shows as "50.000" Ah.
				s2 = String.format("%.3f", ((float)Integer.parseInt(Rs485[c].BatteryCapacity)/1000));
				if(speci == 0) {
					draw_batt_value(x1+(c*200), y3, s2, "Ah", text_size, 1);
				}
				y3 += n;
				
				s2 = String.format("%s", Rs485[c].BatterySoc);
				draw_batt_value(x1+(c*200), y3, s2, " %", text_size, 1);
				
				y3 += n;
				if((Rs485[c].BatteryDischrgTime.charAt(0) != '-') && (speci == 0)) {
					// strtotime receives discharge time as seconds here, and remaining time below
					// as minutes (unit 60).
					s2 = strtotime(Rs485[c].BatteryDischrgTime, 1);
					draw_batt_value(x1+(c*200), y3, s2, "", text_size, 1);
				}
				y3 += n;

				if((Rs485[c].BatteryRemainTime.charAt(0) != '-') && (speci == 0)) {
					s2 = strtotime(Rs485[c].BatteryRemainTime, 60);
					draw_batt_value(x1+(c*200), y3, s2, "", text_size, 1);
				}
				y3 += n;
				
				s2 = String.format("%s", Rs485[c].BatterySOH);
				if(speci == 0) {
					draw_batt_value(x1+(c*200), y3, s2, " %", text_size, 1);
				}
				y3 += n;
				
				// Temperature is in tenths and is skipped when the field is exactly "--".
				if(!"--".equals(Rs485[c].BatteryTemperature) && (speci == 0)) {
					s2 = String.format("%.1f", ((float)Integer.parseInt(Rs485[c].BatteryTemperature)/10));
					draw_batt_value(x1+(c*200), y3, s2, context.getString(R.string.temp_unit), text_size, 1);
				}
			}
		}
	}
	
	/**
	 * Places the battery table 150 px right of and 100 px below (x, y). It then draws the yellow
	 * connector: a 450 px horizontal line starting at x-10, with a 30 px upward peak at its
	 * middle.
	 */
	private void draw_batt(int x, int y)
	{
		Typeface font = Typeface.create("Times New Roman", android.graphics.Typeface.BOLD);
		TextPaint p1 = new TextPaint();
		p1.setTypeface(font);
		p1.setStyle(Paint.Style.FILL);
		p1.setStrokeWidth(2);
		p1.setTextSize(48);
		
		draw_rs485(x+150, y+100, 36);
		
		int v = 225;
		x -= 10;
		p1.setStrokeWidth(5);
		p1.setColor(0xffffff00);
		cxt.drawLine(x, y, x+v-15, y, p1);
		cxt.drawLine(x+v-15, y, x+v, y-30, p1);
		cxt.drawLine(x+v, y-30, x+v+15, y, p1);
		cxt.drawLine(x+v+15, y, x+v+225, y, p1);
	}
	
	/**
	 * Strokes an arc centred in the ring band. The radius moves in by w/2 and the stroke is w-6
	 * wide, so with r 180 and w 50 the arc is drawn at radius 155 with width 44, inside the 130 to
	 * 180 band. Angles follow Canvas.drawArc: degrees clockwise from the right.
	 */
	private void draw_public_arc(int x, int y, int r, int w, int start, int sweep, int color)
	{
		TextPaint p1 = new TextPaint();
		p1.setStyle(Paint.Style.STROKE);

		r -= (w/2);
		RectF rec = new RectF(x-r, y-r, x+r, y+r);

		p1.setStrokeWidth(w-6);
		p1.setColor(color);
		cxt.drawArc(rec, start, sweep, false, p1);
	}
	
	/**
	 * Colours the ring paths from the status word, fills the centre disc and writes the mode name
	 * on it. The stub angles match draw_public_mode: 0 is the output side, 120 is the battery side
	 * and -120 (240) is the input side. For example, 0x8003 has AVR set and run mode 3. All three
	 * stubs turn green, the arcs from 120 to 240 and from 0 back to -120 are drawn, and the centre
	 * shows the mode_avr string.
	 */
	private void draw_status(int x, int y, int r, int w)
	{
		int sector = 120;
		int status = ups_status;

		int avr = (status >> 15) & 0x01;  // AVR
		int discharge = (status >> 10) & 0x01;
		int y2 = (status >> 8) & 0x01;
		int run_mode = status & 0x0f;
		int m_color;
		String m_str;
		// Unless bit 10 or bit 8 is set, the input stub is lit. When the run mode is not 5, the
		// arc from 120 to 240 and the battery stub are lit as well.
		if((discharge != 1) && (y2 != 1)) {
			draw_status_rect(x, y, r, w, -sector, 0xff00ff00, 1);
			if(run_mode != 5) {
				draw_public_arc(x, y, r, w, sector, sector, 0xff00ff00);
				draw_status_rect(x, y, r, w, sector, 0xff00ff00, 1);
			}
		}
		
		// Modes 2 and 10 use yellow with the mode_bypass text, and mode 8 uses green with
		// mode_eco. All three light the upper arc that joins input (-120) to output (0).
		if((run_mode == 2) || (run_mode == 10) || (run_mode == 8)) {
			int temp_c;
			m_str = context.getString(R.string.mode_bypass);
			if(run_mode == 8) {
				m_str = context.getString(R.string.mode_eco);
				temp_c = 0xff00ff00;
			} else {
				temp_c = 0xffffff00;
			}
			draw_status_rect(x, y, r, w, -sector, temp_c, 1);
			draw_public_arc(x, y, r, w, 0, -sector, temp_c);
			draw_status_rect(x, y, r, w, 0, temp_c, 1);
			m_color = temp_c;
		} else if(run_mode == 3) {
			m_color = 0xff00ff00;
			m_str = context.getString(R.string.mode_line);
			draw_status_rect(x, y, r, w, sector, m_color, 1);
			if(avr == 1) {
				m_str = context.getString(R.string.mode_avr);
				draw_public_arc(x, y, r, w, 0, -sector, m_color);
			} else {
				draw_public_arc(x, y, r, w, 0, sector, m_color);
				draw_public_arc(x, y, r, w, sector, -sector, m_color);
			}
			draw_status_rect(x, y, r, w, 0, m_color, 1);
		} else if((run_mode == 4) || (run_mode == 5)) {
			m_color = 0xff008888;
			draw_status_rect(x, y, r, w, sector, m_color, 1);
			draw_public_arc(x, y, r, w, 0, sector, m_color);
			draw_status_rect(x, y, r, w, 0, m_color, 1);
			
			if(run_mode == 5) {
				if(discharge == 1) {
					m_str = context.getString(R.string.mode_discharge);
				} else {
					m_str = context.getString(R.string.mode_test);
				}
			} else {
				m_str = context.getString(R.string.mode_batt);
			}
		} else if(run_mode == 6) {
			// Mode 6 only sets red and the fault text; this branch draws no path.
			m_color = 0xffff0000;
			m_str = context.getString(R.string.mode_fault);
		} else {
			m_str = context.getString(R.string.mode_standby);
			m_color = 0xffffffff;
		}
		
		TextPaint p1 = new TextPaint();
		p1.setTypeface(Typeface.create("Times New Roman", android.graphics.Typeface.BOLD));
		p1.setStrokeWidth(5);
		p1.setStyle(Paint.Style.FILL);
		p1.setColor(m_color);
		// The centre disc radius is r minus 1.5 ring widths, which is 180 - 75 = 105 with the
		// sizes used by draw_public_mode.
		cxt.drawCircle(x, y, (r)-(w*3/2), p1);

		// text.
		p1.setStyle(Paint.Style.STROKE);
		p1.setColor(0xff000000);
		p1.setTextSize(80);
		Rect bounds=new Rect();
		p1.getTextBounds(m_str, 0, m_str.length(), bounds);
		int w1 = bounds.width();
		int h1 = bounds.height();
		cxt.drawText(m_str, x-(w1/2), (h1/2)+y, p1);
	}

	/**
	 * Draws the static ring diagram 75 px left of (cx, cy). It draws outer and inner circles 50 px
	 * apart and outlined stubs at 0, 120 and 240 degrees. It adds the input, output and battery
	 * icons with captions, and the REC, INVT and bypass labels on the ring. draw_status then
	 * paints the live state over all of this.
	 */
	private void draw_public_mode(Canvas canvas, int cx, int cy)
	{
		TextPaint p = new TextPaint();
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(2);
		p.setTypeface(Typeface.create("Times New Roman", android.graphics.Typeface.BOLD));
		
		int r = 180;
		int sub = 50;
		cx -= 75;
		p.setColor(titleColor);
		canvas.drawCircle(cx, cy, r, p);
		canvas.drawCircle(cx, cy, r-50, p);
		draw_status_rect(cx, cy, r, sub, 0, titleColor, 0);
		draw_status_rect(cx, cy, r, sub, 120, titleColor, 0);
		draw_status_rect(cx, cy, r, sub, 240, titleColor, 0);

		p.setTextSize(54);
		String s = "";
		Rect bounds = new Rect();
		Drawable icon = context.getDrawable(R.drawable.online);
		Bitmap bmp = ((BitmapDrawable) icon).getBitmap();
		Paint paint = new Paint();
		int x, y, w, h;
		// Dividing the decoded bitmap size by density gives its size in dp; multiplying by three
		// maps each dp to three bitmap pixels, whatever the screen density.
		w = (int)((bmp.getWidth()*3)/density);
		h = (int)((bmp.getHeight()*3)/density);
		// The input icon sits above the ring, left of centre, with its caption 10 px above it.
		x = cx-((w*3)/2);
		y = cy-r-sub-h;
		canvas.drawBitmap(bmp, null, new Rect(x, y, x+w, y+h), paint);
		
		s = context.getString(R.string.input);
		p.getTextBounds(s, 0, s.length(), bounds);
		int tx = bounds.width();
		int ty = bounds.height();
		canvas.drawText(s, x+(w-tx)/2, y-10, p);
		
		icon = context.getDrawable(R.drawable.load);
		bmp = ((BitmapDrawable) icon).getBitmap();
		w = (int)((bmp.getWidth()*3)/density);
		h = (int)((bmp.getHeight()*3)/density);
		// The output icon sits right of the ring at cx + r + sub, raised by two thirds of its
		// height.
		x = cx+r+sub;
		y = cy-((h*2)/3);
		canvas.drawBitmap(bmp, null, new Rect(x, y, x+w, y+h), paint);
		
		s = context.getString(R.string.output);
		p.getTextBounds(s, 0, s.length(), bounds);
		tx = bounds.width();
		ty = bounds.height();
		canvas.drawText(s, x+(w-tx)/2, y-10, p);

		icon = context.getDrawable(R.drawable.batt);
		bmp = ((BitmapDrawable) icon).getBitmap();
		w = (int)((bmp.getWidth()*3)/density);
		h = (int)((bmp.getHeight()*3)/density);
		// The battery icon sits below and to the left of the ring, overlapping its lower edge by
		// 20 px.
		x = cx-((w*3)/2)-50;
		y = cy + r - 20;
		canvas.drawBitmap(bmp, null, new Rect(x, y, x+w, y+h), paint);
		
		s = context.getString(R.string.battery);
		p.getTextBounds(s, 0, s.length(), bounds);
		tx = bounds.width();
		ty = bounds.height();
		canvas.drawText(s, x+(w-tx)/2, y-10, p);

		p.setStyle(Paint.Style.FILL);
		p.setTextSize(36);
		p.setColor(0xff888888);

		canvas.save();  // save for ups rec point.
		// REC is written down the left edge of the outer ring, rotated 90 degrees.
		canvas.translate(cx-r, cy);
		canvas.rotate(90);
		s = "REC";
		p.getTextBounds(s, 0, s.length(), bounds);
		tx = bounds.width();
		ty = bounds.height();
		canvas.drawText(s, -tx/2, ty+10, p);
		canvas.restore();

		canvas.save();  // save for ups inv point.
		canvas.translate(cx, cy);
		// Rotating by -30 turns the downward offset (0, r) to the right. INVT therefore sits on
		// the outer ring at 60 degrees, between the output and battery stubs.
		canvas.rotate(-30);
		canvas.translate(0, r);
		s = "INVT";
		p.getTextBounds(s, 0, s.length(), bounds);
		tx = bounds.width();
		ty = bounds.height();
		canvas.drawText(s, -tx/2, ty+10, p);
		canvas.restore();

		// The upper-right label at 300 degrees shows AVR when bit 15 is set, else ECO for run mode
		// 8, else BYP.
		int run_mode = ups_status & 0x0f;
		s = "BYP";
		if(((ups_status>>15)&0x01) == 1) {
			s = "AVR";
		} else if(run_mode == 8) {
			s = "ECO";
		}
		
		canvas.save();  // bypass.
		canvas.translate(cx, cy);
		canvas.rotate(30);
		canvas.translate(0, -r);
		p.getTextBounds(s, 0, s.length(), bounds);
		tx = bounds.width();
		ty = bounds.height();
		canvas.drawText(s, -tx/2, -10, p);
		canvas.restore();

		draw_status(cx, cy, r, sub);
	}
	
	/**
	 * Draws the model name in a teal-bordered rounded box sized from the text. The box is the text
	 * width plus 100 wide and twice the text height tall, with a 5 px light inset and the text 50
	 * px in. Nothing is drawn when no model was read or when it starts with '-'.
	 */
	private void draw_model(Canvas canvas, int x, int y)
	{
		if((rate_model == null) ||
				(rate_model.charAt(0) == '-')) return;
		
		Typeface font = Typeface.create("Times New Roman", android.graphics.Typeface.BOLD);
		TextPaint textPaint = new TextPaint();
		textPaint.setTypeface(font);
		textPaint.setTextSize(64);
		String m_str = rate_model;

		Rect bounds=new Rect();
		textPaint.getTextBounds(m_str, 0, m_str.length(), bounds);
		int w1 = bounds.width();
		int h1 = bounds.height();
		
		textPaint.setStrokeWidth(3);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(0xff008080);
		canvas.drawRoundRect(new RectF(x, y, x+w1+100, y+h1+h1), 10, 10, textPaint);
		textPaint.setColor(0xffeeeeee);
		canvas.drawRoundRect(new RectF(x+5, y+5, x+w1+100-5, y+h1+h1-5), 10, 10, textPaint);

		textPaint.setColor(0xff008080);
		textPaint.setStrokeWidth(2);
		canvas.drawText(m_str, x+50, y+h1+h1-h1/2, textPaint);
	}
	
	/**
	 * Clears the bitmap, shifts everything up 120 px and takes the bitmap centre (540, 725 before
	 * the shift) as the anchor. With live data it draws temperature, model, ring, output, input
	 * and battery table around that anchor; otherwise it draws only the centred waiting text.
	 * draw_rate runs last so the rating panel covers whatever lies beneath it.
	 */
	private void draw_all()
	{
        if(cxt != null)
        {
		    Paint paint = new Paint();
		    // CLEAR mode sets every pixel to transparent, so nothing from the previous frame
		    // remains.
		    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		    cxt.drawPaint(paint);
        }
        
        cxt.save();
        cxt.translate(0, -120);
		int x = cxt.getWidth()/2;
		int y = cxt.getHeight()/2;

		if(qad_readed == 1) {
			// Passes the temperature caption, the unit string and the formatted temperature,
			// together with cxt, to Draw.draw_temp.
			Draw.draw_temp(800, y+450, 150, 300, context.getString(R.string.temperature), context.getString(R.string.temp_unit), temperature, cxt);
			draw_model(cxt, 700, 200);
			draw_public_mode(cxt, x, y);
			draw_output(x+150, y+120);
			draw_output_freq(x+300, y-20);
			draw_input(x-100, y-320);
			draw_input_freq(x-150, y-260);

			// The battery table is anchored 450 px left of and 300 px below the centre.
			x = x - 450;
			y = y + 300;
			draw_batt(x, y);
		} else {
			TextPaint p1 = new TextPaint();
			p1.setTypeface(Typeface.create("Times New Roman", android.graphics.Typeface.BOLD));
			p1.setStyle(Paint.Style.FILL);
			p1.setTextSize(64);
			String s = context.getString(R.string.readdata);

			Rect bounds=new Rect();
			p1.getTextBounds(s, 0, s.length(), bounds);
			int w1 = bounds.width();
			int h1 = bounds.height();
			p1.setColor(0xff008080);
			p1.setStrokeWidth(2);
			cxt.drawText(s, (x-w1/2), (y+h1/2), p1);
		}
        draw_rate();
        cxt.restore();
	}
	
	private void draw_test()
	{
		Typeface font = Typeface.create("Times New Roman", android.graphics.Typeface.NORMAL);
		TextPaint p1 = new TextPaint();
		p1.setStyle(Paint.Style.FILL);
		p1.setTypeface(font);
		p1.setStrokeWidth(2);

		int y1 = cxt.getWidth();
		p1.setColor(0xffffff00);
		cxt.drawRect(0, 150, y1, 450, p1);

		p1.setColor(0xff0000ff);
		p1.setTextSize(48);
		int n = testString.length();
		String s1 = testString.substring(0, n/3);
		cxt.drawText("AA##" + s1 + "##BB", 50, 210, p1);
		s1 = testString.substring(n/3, (n*2)/3);
		cxt.drawText("AA##" + s1 + "##BB", 50, 270, p1);
		s1 = testString.substring((n*2)/3, n);
		cxt.drawText("AA##" + s1 + "##BB", 50, 330, p1);

		n = testRt.length();
		cxt.drawText("RR#*" + testRt.substring(0, n/2) + "*#TT", 50, 390, p1);
		cxt.drawText("RR##" + testRt.substring(n/2) + "##TT", 50, 430, p1);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The whole bitmap is rebuilt on every pass before it is copied to the view. The scale for
		// each axis is rounded to two decimals, and the smaller scale is used for both axes so the
		// image fits. For a 1080x1920 view, sx is 1.00 and sy is 1.32, so the bitmap is drawn at
		// 1080x1450 starting at ty 235.
		super.onDraw(canvas);
        
        // draw all.
        draw_all();
        
        if (mBitmap != null)
        {
            Paint mPaint = new Paint();
            mPaint.setColor(0xffffffff);
            
            int BitWidth = mBitmap.getWidth();
            int BitHeight = mBitmap.getHeight();
            int ViewWidth = canvas.getWidth();
            int ViewHeight = canvas.getHeight();
            
            // scale the bitmap to fit the view, keeping its aspect ratio.
            float sx = new BigDecimal(Double.toString(ViewWidth)).divide(new BigDecimal
                (Double.toString(BitWidth)), 2, BigDecimal.ROUND_HALF_UP).floatValue();
            float sy = new BigDecimal(Double.toString(ViewHeight)).divide(new BigDecimal
                (Double.toString(BitHeight)), 2, BigDecimal.ROUND_HALF_UP).floatValue();

            float tx=0,ty=0;
            float BitmapWidth=0,BitmapHeight=0;
            if(sx<sy)
            {
                tx = 0;
                ty = new BigDecimal(Double.toString(ViewHeight-(sx*BitHeight))).divide(new BigDecimal(Double.toString(2)), 2, BigDecimal.ROUND_HALF_UP).floatValue();
                BitmapWidth = ViewWidth;
                BitmapHeight = sx*BitHeight;
            }
            else
            {
                // Height-limited case: the bitmap fills the view height and is centred
                // horizontally. For example, a 2000x1450 view gives sx 1.85 and sy 1.00, so the
                // width is 1080 and tx is 460.
                tx = new BigDecimal(Double.toString(ViewWidth-(sy*BitWidth))).divide(new BigDecimal(Double.toString(2)), 2, BigDecimal.ROUND_HALF_UP).floatValue();
                ty = 0;
                BitmapWidth = sy*BitWidth;
                BitmapHeight = ViewHeight;
            }
            
            // The null source means the whole bitmap is drawn into this rectangle on the view.
            Rect RectDst = new Rect((int)tx,(int)ty,(int)(BitmapWidth+tx),(int)(BitmapHeight+ty));

            canvas.drawBitmap(mBitmap, null, RectDst, mPaint);
        }
	}
}
