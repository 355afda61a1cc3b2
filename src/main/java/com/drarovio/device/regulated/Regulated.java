/*
 * Renders a regulator's live status into a fixed off-screen bitmap and scales that bitmap into the
 * view on every draw. rtdata and qadata parse JSON strings into fields that the drawing methods
 * read: model, rated power, phase counts, per-phase voltages and load currents, the running flag
 * and the alarm bits. onDraw calls draw_all, which clears the bitmap and then draws either a
 * centred status notice or the gauges, captions, flow dots and alarm grid. Gauges appear only
 * after both data setters have succeeded once, and the thread started in the constructor keeps the
 * redraws coming.
 */
package com.drarovio.device.regulated;

import android.content.Context;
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

import com.drarovio.Draw;
import com.drarovio.ups.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Regulated  extends View {
	
	private Bitmap mBitmap = null;
	private Canvas bitmapCanvas;
	private Context context;
	
	private String model;
	private int power;
	
	private int titleColor;
	private int valueColor;

	/**
	 * Kept as 0/1 ints; draw_all checks rs232_valid and then running, but only after both data
	 * flags are set.
	 */
	private int rs232_valid;
	private int running;
	
	/**
	 * Readings are stored as strings already formatted to one decimal, so the drawing code passes
	 * them straight to Draw.
	 */
	private String input_R;
	private String input_S;
	private String input_T;
	private String output_R;
	private String output_S;
	private String output_T;
	private String load_R;
	private String load_S;
	private String load_T;
	
	/**
	 * Phase counts from the rate packet; 1 selects the single-gauge layout, and any other value
	 * draws three gauges.
	 */
	private int input_phase;
	private int output_phase;

	private int alert;
	
	/**
	 * Each is set to 1 by the first successful rtdata or qadata call and never cleared; until both
	 * are 1, only the reading notice is drawn.
	 */
	private int rate_data_enable;
	private int qad_data_enable;
	
	/**
	 * step cycles 0, 1, 2 to pick the red flow dot; show_alert flips on each alarm redraw to make
	 * the alarm blink.
	 */
	private int step;
	private int show_alert;
	
	private int sleep_time;
	private Thread thread;
	
	public Regulated(Context context){
		this(context, null);
	}
	
	public Regulated(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public Regulated(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Everything is drawn at this fixed 1080x1626 resolution and scaled in onDraw, so all
		// coordinates in the draw methods are absolute bitmap pixels.
		mBitmap = Bitmap.createBitmap(1080, 1626, Bitmap.Config.ARGB_8888);
		bitmapCanvas = new Canvas(mBitmap);
		this.context = context;
		
		titleColor = 0xFF666666;
		valueColor = 0xFFFFFFFF;
		
		input_R = "0";
		input_S = "0";
		input_T = "0";
		output_R = "0";
		output_S = "0";
		output_T = "0";
		load_R = "0";
		load_S = "0";
		load_T = "0";
		step = 0;
		rs232_valid = 0;
		running = 0;
		input_phase = 3;
		output_phase = 3;
		rate_data_enable = 0;
		qad_data_enable = 0;
		show_alert = 0;
		sleep_time = 300;
		// Runs until onDetachedFromWindow interrupts it and asks for a redraw every sleep_time ms
		// (300). It uses postInvalidate because it is not on the UI thread. Each redraw advances
		// the flow dots and toggles the alert blink, so the animation speed follows this period.
		thread = new Thread(new Runnable(){
			@Override
			public void run() {
				while (!Thread.currentThread().isInterrupted()) {
					try {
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
		// Stops the redraw thread; it is started only in the constructor, so re-attaching the view
		// does not restart it.
		thread.interrupt();
	}
	
	/**
	 * A JSONException leaves the earlier values and rate_data_enable untouched; no invalidate is
	 * issued here, so the timer thread supplies the next redraw.
	 */
	public void rtdata(String data) {
		// model
		// rate = [power, phase]
		
		if ("noReady".equals(data))
			return;
		
		try {
			JSONObject obj = new JSONObject(data);
			model = obj.getString("model");
			
			JSONArray rate = obj.getJSONArray("rate");
			power = rate.getInt(0); //K
			int phase = rate.getInt(1);
			// The phase byte packs the input count in its high nibble and the output count in its
			// low nibble: 0x31 gives input_phase 3 and output_phase 1.
			input_phase = 0xF & (phase >> 4);
			output_phase = 0xF & phase;
			 
			rate_data_enable = 1;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void qadata(String data) {
		// rs232_valid = 0 or 1
		// data = [
		//    R S T,
		//    (unused),
		//    R_out S_out T_out,
		//    (unused),
		//    R_load S_load T_load,
		//    device_status
		//] device_status: bit 15 = running, low 12 bits = alarm

		if ("noReady".equals(data))
			return;
		
		// Fields are overwritten as parsing proceeds, so a packet that fails partway leaves some
		// readings updated and qad_data_enable unchanged.
		try {
			JSONObject obj = new JSONObject(data);
			rs232_valid = obj.getInt("rs232_valid");
			
			JSONArray val = obj.getJSONArray("data");
			// Indices 3 and 7 are skipped; each value is formatted with one decimal in the default
			// locale, so 229.96 becomes 230.0.
			input_R = String.format("%.1f", val.getDouble(0));
			input_S = String.format("%.1f", val.getDouble(1));
			input_T = String.format("%.1f", val.getDouble(2));
			output_R = String.format("%.1f", val.getDouble(4));
			output_S = String.format("%.1f", val.getDouble(5));
			output_T = String.format("%.1f", val.getDouble(6));
			load_R = String.format("%.1f", val.getDouble(8));
			load_S = String.format("%.1f", val.getDouble(9));
			load_T = String.format("%.1f", val.getDouble(10));
			
			int sflag = val.getInt(11);
			// Example: sflag 0x8005 gives running 1 and alert 0x005, which means bits 0 and 2 are
			// set.
			running = (sflag >> 15) & 0x1;
			alert = sflag & 0xFFF;
			
			qad_data_enable = 1;
			
			// Redraws at once instead of waiting for the next timer tick.
			this.invalidate();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each call flips show_alert. On alternate redraws it outlines the view canvas in red and
	 * draws the title in yellow; on the others it draws the title in red with no outline.
	 */
	private void draw_alerting(Canvas canvas) {
		int width = canvas.getWidth();
		int height = canvas.getHeight();

		Paint paint = new Paint();
	    paint.setStyle(Paint.Style.FILL);
		
	    show_alert ^= 1;
	    int color = 0xffff0000;
	    if(show_alert == 1) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(10);
			paint.setColor(0xffff0000);
			canvas.drawRect(20, 0, width-40, height, paint);
			color = 0xffffff00;
	    } 
	    
		Typeface typeface = Typeface.create("Times New Roman", Typeface.NORMAL);
		paint.setTypeface(typeface);
		paint.setStrokeWidth(2);
		paint.setTextSize(64);
		paint.setColor(color);
		
		paint.setStyle(Paint.Style.FILL);	
		String text = context.getString(R.string.reg_alert_title);
		// Centring uses the bitmap's size, not the view canvas size read above, because the text
		// goes into the bitmap, horizontally centred with its baseline one text height above the
		// bottom edge.
		int cw = bitmapCanvas.getWidth();
		int ch = bitmapCanvas.getHeight();
		Rect rect = new Rect();
		paint.getTextBounds(text, 0, text.length(), rect);
		int tw = rect.width();
		int th = rect.height();
		bitmapCanvas.drawText(text, (cw - tw)/2, ch-th, paint);
	}
	
	/**
	 * Draws a 30 px radial dot at (x, y) under whatever translation is active. The centre is
	 * green, or red when isAlert is 1, and it fades to black, then white, then a dark blue rim.
	 */
	private void draw_alert_dot(int x, int y, int isAlert) {
		final int[] colors = {0xFF00FF00, 0xFF000000, 0xFFFFFFFF, 0xFF004080};
		final float[] stops = {0.0f, 0.8f, 0.9f, 1.0f};
		if(isAlert == 1)
			colors[0] = 0xFFFF0000;
        RadialGradient radialGradient = new RadialGradient(x,y,30, colors, stops, Shader.TileMode.CLAMP);
        Paint ringPaint = new Paint();
        ringPaint.setShader(radialGradient);
        bitmapCanvas.drawCircle(x, y, 30, ringPaint);		
	}
	
	private void draw_alert(Canvas canvas) {
		// With no alarm bit set, nothing is drawn, not even the blinking title.
		if(alert == 0)
			return;
		
		draw_alerting(canvas);
		
		int width = bitmapCanvas.getWidth();
		int height = bitmapCanvas.getHeight() - 700;		
		
		bitmapCanvas.save();
		// Offsets every following draw by (50, height) until restore, so panel coordinates start
		// at the panel's top-left corner, 700 px above the bitmap bottom.
		bitmapCanvas.translate(50, height);
		
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(5);
		paint.setColor(0xDDEEEEEE);
		paint.setShadowLayer(10, 10, 10, 0xFFCCCCCC);
		bitmapCanvas.drawRect(0, 0,  width-100, 500, paint);
		
		paint.setShadowLayer(0, 0, 0, 0xFF888888);
		paint.setColor(0xFF008080);
		bitmapCanvas.drawRect(0, 0, width-100, 100, paint);
		
		paint.setColor(0x0F004080);
		bitmapCanvas.drawRect(0, 0, 300, 500, paint);
		
		TextPaint tPaint = new TextPaint();
		Typeface typeface = Typeface.create("Times New Roman", Typeface.NORMAL);
		tPaint.setTypeface(typeface);
		tPaint.setStrokeWidth(1);
		tPaint.setTextSize(48);
		tPaint.setStyle(Paint.Style.FILL);
		
		int title_width = width - 100;
		// With the 1080 px bitmap, title_width is 980 and col_width is (980-300)/3 = 226, which
		// leaves a 300 px label column.
		int col_width = (title_width-300)/3;
		
		tPaint.setColor(0xFFFF0000);
		String alert_title = context.getString(R.string.reg_alert_title);
		Rect r_rect = new Rect();
		tPaint.getTextBounds(alert_title, 0, alert_title.length(), r_rect);
		int r_tw = r_rect.width();
		int r_th = r_rect.height();
		// Right-aligns the text at x 280 and centres it vertically within the 100 px header row.
		bitmapCanvas.drawText(alert_title, 280-r_tw, 100-(100-r_th)/2, tPaint);
	
		tPaint.setColor(0xFF008080);
		String[] title = getResources().getStringArray(R.array.reg_alert);
		// Reads four entries from reg_alert and places them as rows between y 100 and 500, each
		// right-aligned at x 280.
		for(int i = 0; i < 4; i++) {
			String text = title[i];
			r_rect = new Rect();
			tPaint.getTextBounds(text, 0, text.length(), r_rect);
			r_tw = r_rect.width();
			r_th = r_rect.height();
			bitmapCanvas.drawText(text, 280-r_tw, 100*(i+1)+100-(100-r_th)/2, tPaint);
		}
		
		tPaint.setColor(0xFFFFFFFF);
		
		String[] r_title = {"A", "B", "C"};
		for(int i = 0; i < 3; i++) {
			String text = r_title[i];
			r_rect = new Rect();
			tPaint.getTextBounds(text, 0, text.length(), r_rect);
			r_tw = r_rect.width();
			r_th = r_rect.height();
			bitmapCanvas.drawText(text, 
					300+col_width*i+(col_width-r_tw)/2,
					100-(100-r_th)/2, tPaint);
		}
		
		// The bit index is column*4+row, so bits 0-3 belong to phase A, 4-7 to B and 8-11 to C.
		// For example, alert 0x010 lights row 0 of column B, whose dot x is 300+226+113 = 639.
		for(int i = 0; i < 3; i++) {
			int x = 300+col_width*i + col_width/2;
			for(int j = 0; j < 4; j++) {
				int y = 100+100*j+50;
				int shift = i * 4 + j;
				if(((alert >> shift) & 0x1) == 1) {
					draw_alert_dot(x, y, 1);
				} else {
					draw_alert_dot(x, y, 0);
				}
			}
		}
		
		bitmapCanvas.restore();
	}
	
	/**
	 * Draws the flow line at y 525 and three dots along it; step advances once per call, so the
	 * red dot moves one place each redraw and wraps after three.
	 */
	private void draw_input_output() { 
		Paint paint = new Paint();

		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(5);
		paint.setColor(0xEEEEEEEE);
		bitmapCanvas.drawLine(200, 525, 880, 525, paint);

		step++;
		if(step == 3)
			step = 0;
		
		final int[] colors = {0xFF00FF00, 0xFF000000, 0xFFFFFFFF, 0xFF004080};
		final float[] stops = {0.0f, 0.8f, 0.9f, 1.0f};
		for(int i = 0; i < 3; i++) {
			if(i == step)
				colors[0] = 0xFFFF0000;
			else
				colors[0] = 0xFF00FF00;
			// Dot centres fall at x 370, 540 and 710.
			int x = (i+1) * 170 + 200;
	        RadialGradient radialGradient = new RadialGradient(x,525,20, colors, stops, Shader.TileMode.CLAMP);
	        Paint ringPaint = new Paint();
	        ringPaint.setShader(radialGradient);
	        bitmapCanvas.drawCircle(x, 525, 20, ringPaint);
		}
	}
	
	/**
	 * Draws the flow line and then the input, output and current captions in the title colour at x
	 * 80, with baselines at y 80, 630 and 1100.
	 */
	public void draw_flow_regulated() {
		if(bitmapCanvas == null)
			return;

		draw_input_output();
		
		TextPaint paint = new TextPaint();
    	paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(2);
		Typeface typeface = Typeface.create("Times New Roman", Typeface.BOLD);
		paint.setTypeface(typeface);
		paint.setTextSize(54);
		paint.setColor(titleColor);
		String strInput = context.getString(R.string.input);
		strInput = String.format("%s :", strInput);
		Rect rect = new Rect();
		paint.getTextBounds(strInput, 0, strInput.length(), rect);
		Canvas canvas = bitmapCanvas;
		
		// input
		canvas.drawText(strInput, 80, 80, paint);
		
		String strOuput = context.getString(R.string.output);
		strOuput = String.format("%s :", strOuput);
		rect = new Rect();
		paint.getTextBounds(strOuput, 0, strOuput.length(), rect);
		canvas.drawText(strOuput, 80, 630, paint);
		
		String strLoad = context.getString(R.string.current);
		strLoad = String.format("%s :", strLoad);
		rect = new Rect();
		paint.getTextBounds(strLoad, 0, strLoad.length(), rect);
		canvas.drawText(strLoad, 80, 1100, paint);
	}
	
	/**
	 * Appends the ampere unit and centres the text horizontally on x, with y as the baseline.
	 */
	private void show_load_current(int x, int y, String text){
		if(bitmapCanvas == null)
			return;
		
		Canvas canvas = bitmapCanvas;
		TextPaint paint = new TextPaint();
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(2);
		Typeface typeface = Typeface.create("Times New Roman", Typeface.BOLD);
		paint.setTypeface(typeface);
		paint.setTextSize(54);
		paint.setColor(valueColor);
		text = String.format("%s A", text);
		Rect rect = new Rect();
		paint.getTextBounds(text, 0, text.length(), rect);
		int text_width = rect.width();
		canvas.drawText(text, x - (text_width/2), y, paint);		
	}
	
	/**
	 * Draws the model line and then the rated power line, such as 10K, 80 px lower when a model
	 * was shown. Each value starts 15 px after its measured caption, and a line is skipped when
	 * its model is empty or its power is not positive.
	 */
	private void show_model(int x, int y) {
		TextPaint paint = new TextPaint();
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(2);
		Typeface typeface = Typeface.create("Times New Roman", Typeface.BOLD);
		paint.setTypeface(typeface);

		String powStr = "";
		if(model.length() > 0) {
			paint.setTextSize(54);
			paint.setColor(titleColor);
			
			powStr = context.getString(R.string.model_title);
			powStr = String.format("%s : ", powStr);
			Rect rect = new Rect();
			paint.getTextBounds(powStr, 0, powStr.length(), rect);
			int title_width = rect.width();
			
			bitmapCanvas.drawText(powStr, x, y, paint);
			
			paint.setColor(valueColor);
			powStr = model;
			paint.setTextSize(48);
			bitmapCanvas.drawText(powStr, x + title_width + 15, y, paint);
			y+=80;
		}
		if(power > 0) {
			paint.setColor(titleColor);
			paint.setTextSize(54);
			powStr = context.getString(R.string.power_title);
			powStr = String.format("%s : ", powStr);
			Rect rect = new Rect();
			paint.getTextBounds(powStr, 0, powStr.length(), rect);
			int title_width = rect.width();
			
			bitmapCanvas.drawText(powStr, x, y, paint);
			
			paint.setColor(valueColor);
			powStr = String.format("%dK", power);
			paint.setTextSize(48);
			bitmapCanvas.drawText(powStr, x + title_width + 15, y, paint);
		}
	}
	
	/**
	 * Input gauges sit at y 250 and output gauges at y 800: one gauge centred at x 540 for a
	 * single phase, otherwise three at x 230, 540 and 850. Load currents appear only in the
	 * three-phase output case, and the model block always follows.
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
		
        show_model(80, 1450);        
	}
	
	/**
	 * Centres the message horizontally; the y passed is a baseline, so the text sits just above
	 * the vertical centre.
	 */
	private void draw_notify(String text, int color) {
		Typeface typeface = Typeface.create("Times New Roman", Typeface.NORMAL);
		Paint paint = new Paint();
		paint.setTypeface(typeface);
		paint.setStrokeWidth(2);
		paint.setTextSize(64);
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);	
		Rect rect = new Rect();
		paint.getTextBounds(text, 0, text.length(), rect);
		int tw = rect.width();
		int th = rect.height();
		int cw = bitmapCanvas.getWidth();
		int ch = bitmapCanvas.getHeight();
		bitmapCanvas.drawText(text, (cw - tw)/2, (ch-th)/2, paint);
	}
	
	/**
	 * Checks for missing data, a lost serial link and a stopped device, in that order; the first
	 * that applies draws its notice and returns, so alarms show only while the device is running.
	 */
	private void draw_all(Canvas canvas) {

		if(bitmapCanvas != null) {
			Paint paint = new Paint();
			// CLEAR mode wipes the bitmap to transparent so the previous frame does not show
			// through.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			bitmapCanvas.drawPaint(paint);
		}
		
		bitmapCanvas.save();
		
		if(rate_data_enable == 0 || qad_data_enable == 0) {
			draw_notify(context.getString(R.string.readdata), 0xFF008080);
			bitmapCanvas.restore();
			return;
		}
		
		if(rs232_valid == 0) {
			draw_notify(context.getString(R.string.reg_disconnect), 0xFFFFFF00);
			bitmapCanvas.restore();
			return;
		}
		
		if(running == 0) {
			draw_notify(context.getString(R.string.device_stop), 0xFFFF0000);
			bitmapCanvas.restore();
			return;
		}
		
		show_graphical_regulated(bitmapCanvas);
		draw_flow_regulated();
		// Drawn last so the alarm panel covers any gauges behind it.
		draw_alert(canvas);
		
		bitmapCanvas.restore();
	}

	/**
	 * Scales the bitmap uniformly by the smaller of the width and height ratios and centres it on
	 * the other axis. Example: a 540x1000 view gives scale_w 0.5 and scale_h about 0.615, so the
	 * scale is 0.5, the image is 540x813 and sy is about 93.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		draw_all(canvas);
		
		if (mBitmap != null) {
			Paint paint = new Paint();
			paint.setColor(0xFFFFFFFF);
			final int bw = mBitmap.getWidth();
			final int bh = mBitmap.getHeight();
			final int cw = canvas.getWidth();
			final int ch = canvas.getHeight();
			
			final float scale_w = (float) cw / (float) bw;
			final float scale_h = (float) ch / (float) bh;
			float ret_scale;
			float sx = 0;
			float sy = 0;
			float sw, sh;
			
			if(scale_w  < scale_h) {
				ret_scale = scale_w;
				sw = cw;
				sh = bh * ret_scale;
				sy = (ch - sh) / 2.0f;
			} else {
				ret_scale = scale_h;
				sw = bw * ret_scale;
				sh = ch;
				sx = (cw - sw) / 2.0f;
			}
			
			Matrix matrix = new Matrix();
			matrix.postScale(ret_scale, ret_scale);
			// A new scaled bitmap is built on every draw and then drawn at its own size into dst.
			Bitmap dstbmp = Bitmap.createBitmap(mBitmap, 0, 0, bw, bh, matrix, true);
			Rect src = new Rect(0, 0, dstbmp.getWidth(), dstbmp.getHeight());
			Rect dst = new Rect((int)sx, (int)sy, (int)(sx+sw), (int)(sy+sh));			
			
			canvas.drawBitmap(dstbmp, src, dst, paint);
		}
	}
}
