/*
 * Renders gauge and status widgets onto an Android Canvas: round dials (a half-circle frequency
 * dial with a clamped needle, a 0–300 scale with coloured bands, voltage needles and readouts) and
 * rectangular panels (segmented load bar, thermometer, battery panels, a sine sketch, text boxes,
 * chevron rows). No state is kept between calls, and positions and sizes are in pixels. Each
 * method builds its own paints, except that draw_input draws with the TextPaint its caller passes.
 * Panel methods build on draw_Rounded for framed backgrounds and on draw_input for a bevelled,
 * centred text box. Numeric inputs arrive as strings: text starting with '-' reads as 0, and
 * anything else goes through Float.parseFloat. The voltage methods share one rule: 175–260 is
 * yellow, 198–235 is green and everything else is red.
 */
package com.drarovio;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;

public class Draw
{
	public 						Draw()
	{
	}


	// Outer rounded rect in oc, inner one inset by ws in ic; rc is the corner radius.
	public static void draw_Rounded(int left, int top, int right, int bottom, int ws, int rc, int oc, int ic, Canvas canvas)
	{
		// The save/restore pair brackets the two fills. The inner rect is drawn second, so it
		// covers all but a ws-wide band of the outer colour, and that band reads as a border; with
		// left 0, right 100 and ws 5, the inner rect spans 5..95.
		canvas.save();
		Paint p = new Paint();

		p.setColor(oc);
		p.setStrokeWidth(3);

		RectF rect = new RectF (left, top, right, bottom);
		canvas.drawRoundRect (rect, rc, rc, p);

		p.setColor(ic);

		rect = new RectF (left + ws, top + ws, right - ws, bottom - ws);
		canvas.drawRoundRect (rect, rc, rc, p);

		canvas.restore();
	}


	public static void draw_pan_freq(int cx, int cy, int ds, String freq, Canvas canvas)
	{
		// Black fills the dial up to 92% of the radius, then a light-to-dark ring from 92% to 100%
		// forms the bezel.
		int [] 						colors = { 0xff000000, 0xff000000, 0xffcccccc, 0xff444444 };
		float []					pos = {0f, 0.92f, 0.96f, 1.0f};
		RadialGradient 				grad = new RadialGradient(cx, cy, ds, colors, pos, Shader.TileMode.CLAMP);

		Paint p = new Paint();
		p.setAntiAlias(true);

		p.setShader(grad);
		canvas.drawCircle(cx, cy, ds, p);


		int			tdia = (int)(ds * 0.05);
		p = new Paint();

		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(tdia);
		p.setColor(0xffffffff);

		int 		val2 = (int) (ds * 0.9);
		RectF rect = new RectF(cx - val2, cy - val2, cx + val2, cy + val2);
		// The arc at 0.9 × ds starts at 180° (nine o'clock) and sweeps clockwise over the top to
		// 0°, the half-circle the needle travels over.
		canvas.drawArc(rect, 180, 180, false, p);


		TextPaint 	tpain = new TextPaint();
		Typeface	font = Typeface.create("Times New Roman", Typeface.NORMAL);

		tpain.setColor(0xffffffff);
		tpain.setTypeface(font);
		tpain.setTextSize(ds / 5);
		tpain.setStrokeWidth(ds / 40);


		p.setStrokeWidth(tdia);

		// Four major ticks sit 60° apart, starting at -90° (left), so each 10 Hz step is 60°. That
		// puts 40 at the left, 50 and 60 at ±30° from the top and 70 at the right, matching the
		// 6°-per-Hz needle mapping below.
		for(int a=0; a<4; a++)
		{
			canvas.save();
			canvas.translate(cx, cy);
			canvas.rotate(-90 + 60 * a);

			// The tick runs from just outside the arc (its radius plus half the stroke) inward to
			// 0.8 × ds. The label baseline sits 1.1 text heights further in and turns with the
			// tick.
			double dds = ds * 0.9 + tdia / 2;
			double dd2 = ds * 0.8;

			canvas.drawLine(0, (float)(-dds), 0, (float)(-dd2), p);

			String s = String.format("%d", 40 + a * 10);
			Rect bb = new Rect();
			tpain.getTextBounds(s, 0, s.length(), bb);

			int w = bb.width();
			int h = bb.height();
			float x = -w / 2;
			float y = (float)(-dd2 + h * 1.1);

			canvas.drawText(s, x, y, tpain);
			canvas.restore();
		}

		p.setStrokeWidth(tdia / 3);

		int 		num;
		int 		degs;

		// Minor ticks cover the same 180°: 15 ticks every 12° (2 Hz) on dials under 80 px,
		// otherwise 30 every 6° (1 Hz). The last one falls at 168° or 174°, so the 70 end is
		// marked only by its major tick.
		if(ds < 80)
		{
			num = 15;
			degs = 12;
		}
		else
		{
			num = 30;
			degs = 6;
		}

		for(int a=0; a<num; a++)
		{
			canvas.save();
			canvas.translate(cx, cy);
			canvas.rotate(degs * a);

			double d1 = ds * 0.9;
			double d2 = ds * 0.83;

			// Unrotated, this line lies along -x, to the left, so tick 0 lands on the 40 mark and
			// the rest step clockwise over the top.
			canvas.drawLine((float)-d1, 0, (float)-d2, 0, p);
			canvas.restore();
		}


		p.setColor(0xffff0000);
		p.setStyle(Paint.Style.FILL);

		float ffrq = 0;

		// A leading '-' leaves 0, which the clamp below raises to 40, parking the needle at the
		// left end. An empty string makes charAt throw, and other non-numeric text makes
		// parseFloat throw NumberFormatException.
		if(freq.charAt(0) != '-')
			ffrq = Float.parseFloat(freq);

		if(ffrq < 40)
			ffrq = 40;

		if(ffrq > 70)
			ffrq = 70;

		// 40..70 Hz maps onto 0..180 degrees of the dial
		ffrq = (ffrq - 40) * 6;

		// Example: 55 Hz gives (55 − 40) × 6 = 90°. That turns the left-pointing needle straight
		// up, halfway between the 50 and 60 marks.
		canvas.save();
		canvas.translate(cx, cy);
		canvas.rotate((int)ffrq);

		// The needle is a kite with its long point 0.78 × ds along -x and a short tail 0.2 × ds
		// along +x, so at 0° it points at the 40 label.
		Path 		path = new Path();

		path.moveTo((float)(ds * 0.2), 0);
		path.lineTo(0, (float)(ds * 0.08));
		path.lineTo((float)(-ds * 0.78), 0);
		path.lineTo(0, (float)(-ds * 0.08));
		path.close();
		canvas.drawPath(path, p);
		canvas.restore();

		// The white hub is drawn after the needle so that it covers the pivot.
		p.setColor(0xffffffff);
		canvas.save();
		canvas.translate(cx, cy);
		p.setColor(0xffffffff);
		canvas.drawCircle(0, 0, (float)(ds * 0.1), p);
		canvas.restore();



		tpain.setStyle(Paint.Style.STROKE);
		tpain.setStrokeWidth(3);
		tpain.setColor(0xffffffff);
		tpain.setTextSize((float)((float)ds / 1.8));

		// The readout prints freq exactly as passed, so a value outside 40–70 shows unclamped even
		// though the needle stops at the end of the scale.
		String s = freq;
		Rect bb = new Rect();

		tpain.getTextBounds(s, 0, s.length(), bb);

		int w = bb.width();
		int h = bb.height();
		float x = cx - w / 2;
		// The readout is centred on cx with its baseline 1.5 text heights below the centre. "Hz"
		// goes a further 1.5 of its own heights below that.
		float y = (float)(cy + h * 1.5);

		canvas.drawText(s, x, y, tpain);
		tpain.setStyle(Paint.Style.FILL);

		tpain.setTextSize((float)(ds / 4));
		s = "Hz";

		bb = new Rect();
		tpain.getTextBounds(s, 0, s.length(), bb);
		w = bb.width();
		h = bb.height();
		x = cx - w / 2;
		y = (float)(y + h * 1.5);

		canvas.drawText(s, x, y, tpain);
	}

	public static void draw_pan_bar(int cx, int cy, int ds, Canvas canvas)
	{
		// Black fills up to 95% of the radius, then a blue ring fades to a white rim.
		int [] 						colors = { 0xff000000, 0xff000000, 0xff004080, 0xffffffff };
		float []					pos = {0f, 0.95f, 0.97f, 1.0f};
		RadialGradient 				grad = new RadialGradient(cx, cy, ds, colors, pos, Shader.TileMode.CLAMP);

		Paint p = new Paint();

		p.setShader(grad);
		canvas.drawCircle(cx, cy, ds, p);


		int			tdia = (int)(ds * 0.15);
		p = new Paint();

		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(tdia);

		int 		val1 = (int) (ds * 0.875);
		// The band is 0.15 × ds thick and centred on 0.875 × ds, so it spans 0.8 to 0.95 of the
		// radius. The three arcs stack: red covers the whole 240° sweep from 150°, yellow lies
		// over it from 290° to 358°, and green lies on top from 308.4° to 338°.
		RectF rect = new RectF(cx - val1, cy - val1, cx + val1, cy + val1);

		p.setColor(0xffff0000);
		canvas.drawArc(rect, 150, 240, false, p);

		p.setColor(0xffffff00);
		canvas.drawArc(rect, 290, 68, false, p);

		p.setColor(0xff00ff00);
		canvas.drawArc(rect, 290 + 18.4f, 29.6f, false, p);


		TextPaint 	tpain = new TextPaint();
		Typeface	font = Typeface.create("Times New Roman", Typeface.NORMAL);

		tpain.setColor(0xffffffff);
		tpain.setTypeface(font);
		tpain.setTextSize(ds / 5);
		tpain.setStrokeWidth(ds / 40);


		p.setStrokeWidth((float)(ds * 0.05));
		p.setColor(0xffffffff);

		// Seven labels run from 0 to 300 in steps of 50, placed 40° apart from -120° to +120°
		// about the top, which is 0.8° per unit. Zero falls at canvas angle 150°, the start of the
		// red arc, so the yellow arc covers 175–260 and the green one 198–235; for example, (290 −
		// 150) / 0.8 = 175.
		for(int a=0; a<7; a++)
		{
			canvas.save();
			canvas.translate(cx, cy);
			canvas.rotate(-120 + 40 * a);

			double d1 = -ds;
			double dd2 = d1 * 0.8;

			// d1 is negative, so the tick points up before the rotation. It runs from 0.95 × ds to
			// 0.83 × ds (0.8 × ds plus 0.2 × tdia), across the outer part of the band, and the
			// label sits just inside it.
			canvas.drawLine(0, (float)(d1 * 0.95), 0, (float)(dd2 - tdia * 0.2), p);

			String s = String.format("%d", a * 50);
			Rect bb = new Rect();

			tpain.getTextBounds(s, 0, s.length(), bb);

			int w = bb.width();
			int h = bb.height();
			float x = -w / 2;
			float y = (float)(dd2 + h * 1.1);

			canvas.drawText(s, x, y, tpain);
			canvas.restore();
		}

		p.setStrokeWidth((float)(ds * 0.01));

		int 		num;
		double		degs;

		// Minor ticks come every 10 units (8°) on dials under 80 px, otherwise every 5 units (4°).
		// They start at -120° and stop short of +120°, where the 300 major tick closes the scale.
		if(ds < 80)
		{
			degs = 8.0f;
			num  = 30;
		}
		else
		{
			degs = 4.0f;
			num  = 60;
		}

		for(int a=0; a<num; a++)
		{
			canvas.save();
			canvas.translate(cx, cy);
			canvas.rotate((float)(-120 + a * degs));

			double d1 = -ds;

			canvas.drawLine(0, (float)(0.9 * d1), 0, (float)(d1 * 0.8 - tdia * 0.2), p);
			canvas.restore();
		}
	}


	public static void draw_pan_rule(int cx, int cy, int ds, Canvas canvas)
	{
		// The layout matches draw_pan_bar but uses a white ring and a blue rim, and it shows the
		// bands through tick colours instead of arcs.
		int [] 						colors = { 0xff000000, 0xff000000, 0xffffffff, 0xff004080 };
		float []					pos = {0f, 0.95f, 0.97f, 1.0f};
		RadialGradient 				grad = new RadialGradient(cx, cy, ds, colors, pos, Shader.TileMode.CLAMP);

		Paint p = new Paint();

		p.setShader(grad);
		canvas.drawCircle(cx, cy, ds, p);

		TextPaint tpain = new TextPaint();
		Typeface font = Typeface.create("Times New Roman", Typeface.NORMAL);

		tpain.setColor(0xffffffff);
		tpain.setTypeface(font);
		tpain.setTextSize(ds / 5);
		tpain.setStrokeWidth(ds / 40);


		Paint tp = new Paint();
		tp.setStrokeWidth((float)(ds * 0.05));
		tp.setColor(0xffffffff);

		for(int a=0; a<7; a++)
		{
			canvas.save();
			canvas.translate(cx, cy);
			canvas.rotate(-120 + 40 * a);

			String s = String.format("%d", a * 50);
			Rect bb = new Rect();

			tpain.getTextBounds(s, 0, s.length(), bb);

			int w = bb.width();
			int h = bb.height();
			float x = -w / 2;
			// The label hangs just inside 0.95 × ds, and its tick runs from the label baseline
			// inward to 0.85 × ds. Both are offset by the text height, so they stay together at
			// any size.
			float y = (float)((-ds) * 0.95 + h);

			canvas.drawText(s, x, y, tpain);
			canvas.drawLine(0, y, 0, (float)(-ds * 0.85 + h), tp);
			canvas.restore();
		}

		tp.setStrokeWidth((float)(ds * 0.01));
		tp.setColor(0xffff0000);

		int degs;
		int num;

		if(ds < 80)
		{
			degs = 8;
			num  = 30;
		}
		else
		{
			degs = 4;
			num  = 60;
		}

		for(int a=0; a<num; a++)
		{
			canvas.save();
			canvas.translate(cx, cy);
			canvas.rotate(-120 + a * degs);

			// red outside the yellow band, green inside its inner part
			tp.setColor(0xffff0000);

			// degs × a is the angle from the 0 mark, which is 0.8 × the value. So 140–208° means
			// 175–260 and 158.4–188° means 198–235, the same bands as draw_pan_bar. With 4° steps,
			// a = 35 (140°) is the first yellow tick, a = 40 (160°) the first green one, and a =
			// 53 (212°) is red again.
			if((degs * a >= 140) && (degs * a <= 208))
				tp.setColor(0xffffff00);

			if((degs * a >= 140 + 18.4f) && (degs * a <= 208 - 20))
				tp.setColor(0xff00ff00);

			// Minor ticks sit between 0.75 and 0.8 of the radius, inside the labels.
			canvas.drawLine(0, (float)(-ds * 0.75), 0, (float)(-ds * 0.8), tp);
			canvas.restore();
		}
	}

	public static void draw_volts_rule(int cx, int cy, int ds, String volt, Canvas canvas)
	{
		TextPaint tpain = new TextPaint();
		Typeface font = Typeface.create("Times New Roman", Typeface.BOLD);

		tpain.setColor(0xff008000);
		tpain.setTypeface(font);
		tpain.setTextSize(ds / 4);
		tpain.setStrokeWidth(ds / 40);

		Rect bb = new Rect();
		tpain.getTextBounds("Volts", 0, 5, bb);

		int w = bb.width();
		// The title sits a third of the radius above the centre; ds / 3 is integer division.
		float y = cy - ds / 3;
		float x = cx - w / 2;
		canvas.drawText("Volts", x, y, tpain);



		Paint p = new Paint();
		p.setStyle(Paint.Style.FILL);
		p.setStrokeWidth((float)(ds * 0.05));
		p.setColor(0xffff0000);

		float a = 0;

		if(volt.charAt(0) != '-')
			a = Float.parseFloat(volt);

		canvas.save();
		canvas.translate(cx, cy);
		// The needle path points along +y, which is down or canvas angle 90°. Adding 60° puts 0 V
		// at 150°, and each volt turns a further 0.8°, the same scale as draw_pan_bar and
		// draw_pan_rule; 218 V lands at 150 + 174.4 = 324.4°, inside the green band.
		canvas.rotate((float)(60.0f + a * 0.8));

		Path path = new Path();
		path.moveTo((float)(ds * 0.1), 0);
		path.lineTo(0,  (float)(ds * 0.75));
		path.lineTo((float)(-ds * 0.1),  0);
		path.close();
		canvas.drawPath(path, p);
		canvas.restore();


		p.setColor(0xff00ff00);

		canvas.save();
		canvas.translate(cx, cy);
		canvas.drawCircle(0, 0, (float)(ds * 0.1), p);
		canvas.restore();

		int ww = ds / 2;

		int c =	 0xffffff00;

		// The fill is green for 198–235, red below 175 or above 260, and yellow otherwise. The red
		// test runs second but cannot undo green, because its ranges lie outside the green one.
		if((a >= 218.0f - 20.0f) && (a <= 218.0f + 17.0f))
			c = 0xff00ff00;

		if((a < 218.0f - 43.0f) || (a > 218.0f + 42.0f))
			c = 0xffff0000;

		// The box spans 0.2 to 0.8 of the radius below the centre and sits 5 px left of centre,
		// filled with the band colour. The value text below is shifted by the same 5 px.
		draw_Rounded(cx - ww - 5, cy + ds / 5, cx + ww - 5, cy + ds * 4 / 5, 5, 10, 0xffaaaaaa, c, canvas);

		tpain.setStyle(Paint.Style.STROKE);
		tpain.setStrokeWidth(3);
		tpain.setColor(0xff000000);
		tpain.setTextSize(ds / 3);

		bb = new Rect();
		tpain.getTextBounds(volt, 0, volt.length(), bb);

		w = bb.width();
		y = cy + ds * 2 / 3;
		x = cx - w / 2 - 5;

		canvas.drawText(volt, x, y, tpain);
	}

	public static void draw_volts_pan(int cx, int cy, int ds, String volt, Canvas canvas)
	{
		Paint p = new Paint();
		p.setStyle(Paint.Style.FILL);
		p.setStrokeWidth((float)(ds * 0.05));
		p.setColor(0xffff0000);

		float a = 0;

		if(volt.charAt(0) != '-')
			a = Float.parseFloat(volt);

		canvas.save();
		canvas.translate(cx, cy);
		// This uses the same 150° + 0.8° per volt mapping as draw_volts_rule, but draws only a 24
		// px-wide arrowhead between 0.55 and 0.75 of the radius.
		canvas.rotate((float)(60.0f + a * 0.8));

		Path path = new Path();
		path.moveTo(12,  (float)(ds * 0.55));
		path.lineTo(0, (float)(ds * 0.75));
		path.lineTo(-12,  (float)(ds * 0.55));
		path.close();
		canvas.drawPath(path, p);
		canvas.restore();


		// The disc of radius 0.6 × ds is painted after the needle and hides its inner part,
		// leaving only the tip from 0.6 to 0.75 of the radius visible. Painting the disc first
		// would leave the whole arrowhead showing.
		int [] colors = { 0xff000000, 0xff000000, 0xff004080, 0xffffffff };
		float []pos = {0f, 0.9f, 0.95f, 1.0f};
		RadialGradient grad = new RadialGradient(cx, cy, (float)(ds * 0.6), colors, pos, Shader.TileMode.CLAMP);

		Paint p2 = new Paint();
		p2.setShader(grad);
		canvas.drawCircle(cx, cy, (float)(ds * 0.6), p2);

		TextPaint tpain = new TextPaint();
		Typeface font = Typeface.create("Times New Roman", Typeface.BOLD);

		tpain.setColor(0xff008000);
		tpain.setTypeface(font);
		tpain.setTextSize(ds / 4);
		tpain.setStrokeWidth(ds / 40);

		Rect bb = new Rect();
		tpain.getTextBounds("Volts", 0, 5, bb);

		int w = bb.width();
		float y = cy - ds / 3;
		float x = cx - w / 2;
		canvas.drawText("Volts", x, y, tpain);


		tpain.setStyle(Paint.Style.STROKE);
		tpain.setStrokeWidth(3);
		tpain.setTextSize((float)(ds / 2.5));

		int c =	 0xffff0000;

		// These are the same three bands as draw_volts_rule, written as nested tests: outside
		// 175–260 stays red, inside it turns yellow, and 198–235 turns green.
		if((a >= 218.0f - 43.0f) && (a <= 218.0f + 42.0f))
		{
			c =	 0xffffff00;

			if((a >= 218.0f - 20.0f) && (a <= 218.0f + 17.0f))
				c = 0xff00ff00;
		}

		tpain.setColor(c);

		bb = new Rect();
		tpain.getTextBounds(volt, 0, volt.length(), bb);

		w = bb.width();
		// The value is drawn as an outline, centred horizontally, with its baseline on the dial
		// centre.
		y = cy;
		x = cx - w / 2;

		canvas.drawText(volt, x, y, tpain);
	}


	/**
	 * Here right and bottom act as the box's width and height, since every far edge is drawn at
	 * left + right and top + bottom. Dark top and left edges with light bottom and right edges
	 * give the box a sunken bevel.
	 */
	public static void draw_input(int left, int top, int right, int bottom, String text, TextPaint tpain, Canvas canvas)
	{
		Paint p = new Paint();
		p.setStrokeWidth(3);
		p.setStyle(Paint.Style.STROKE);
		p.setColor(0xff000000);
		canvas.drawLine(left, top, left, top + bottom, p);
		canvas.drawLine(left, top, left + right, top, p);

		p.setColor(0xffcccccc);
		canvas.drawLine(left + right, top, left + right, top + bottom, p);
		canvas.drawLine(left, top + bottom, left + right, top + bottom, p);


		Rect bb = new Rect();
		tpain.getTextBounds(text, 0, text.length(), bb);

		int w = bb.width();
		int h = bb.height();

		// The text bounds are centred, so the baseline goes half a text height below the box's
		// middle. Example: top 100, height 50 and text height 30 give a baseline of 140, so the
		// glyphs fill 110–140.
		int x = left + (right - w) / 2;
		int y = top + (bottom + h) / 2;

		canvas.drawText(text, x, y, tpain);
	}


	public static void draw_load_percent(int left, int top, int width, int height, String name, String percent, Canvas canvas)
	{
		int right = left + width;
		int bottom = top + height;

		draw_Rounded(left, top, right, bottom, 5, 10, 0xff008888, 0xffeeeeee, canvas);

		Paint p = new Paint();
		p.setStrokeWidth(3);
		p.setStyle(Paint.Style.FILL);
		p.setColor(0xffffffff);

		Rect bb;
		int w;
		int h;
		int x;
		int y;
		int prc = 0;

		// The value is truncated to an int, so "72.9" counts as 72.
		if(percent.charAt(0) != '-')
			prc = (int) Float.parseFloat(percent);

		// The bars start 5% down the box. Twenty bars and the gaps between them, each yinc tall,
		// fill 0.95 × height − 70 px, which leaves room for the 50 px readout box at bottom − 60.
		float ystart = (float)(top + height * 0.05);
		float yinc = (float)(height * 0.95 - 70.f) / 40;

		int rest = 100 - prc;

		for(int a=0; a<20; a++)
		{
			// Bars are white from the top down until (a + 1) × 5 exceeds the unused share; after
			// that the paint stays teal, so the lower bars show the load. Example: 30% gives rest
			// 70, bar 14 is the first with 75 > 70, and bars 14–19 (six bars, 30%) are teal; 33%
			// lights seven bars, rounding up to the next 5%.
			if((a + 1) * 5 > rest)
				p.setColor(0xff008888);

			// Each bar is a third of the box width and sits in the middle third.
			int wl = width / 3;

			int xl = left + wl;

			float yy = ystart + a * 2 * yinc;

			canvas.drawRect(xl, yy, xl + wl, yy + yinc, p);
		}

		TextPaint tpain = new TextPaint();

		tpain.setStyle(Paint.Style.FILL);
		tpain.setColor(0xff000000);
		tpain.setStrokeWidth(2);
		tpain.setTypeface(Typeface.create("Times New Roman", Typeface.BOLD));
		tpain.setTextSize(40);

		x = left + 10;
		y = bottom - 60;
		w = width - 20;
		h = 50;

		String fs = String.format("%d%%", prc);

		draw_input(x, y, w, h, fs, tpain, canvas);

		tpain.setColor(0xffffffff);
		tpain.setTextSize(36);

		bb = new Rect();
		tpain.getTextBounds(name, 0, name.length(), bb);

		w = bb.width();
		h = bb.height();

		// The name goes below the frame, its baseline one text height under bottom.
		y = bottom + h;
		x = left + (width - w) / 2;

		canvas.drawText(name, x, y, tpain);
	}

	public static void draw_temp(int left, int top, int width, int height, String name, String temp_units, String t, Canvas canvas)
	{
		int right = left + width;
		int bottom = top + height;

		int tw = 30;

		draw_Rounded(left, top, right, bottom, 5, 10, 0xff008888, 0xffeeeeee, canvas);

		Paint p = new Paint();
		p.setStrokeWidth(3);
		p.setStyle(Paint.Style.FILL);
		p.setColor(0xffffffff);

		Rect bb;
		int w;
		int h;
		int x;
		int y;


		// The tube runs from 5% down the box to ybot, 0.95 × height − 70 px lower, the same span
		// as the bars in draw_load_percent. tw is the tube's width, and xc centres it.
		int ytop = (int)(top + height * 0.05);
		int ybot = ytop + (int)(height * 0.95 - 70);
		int th_w = ybot - ytop;
		int w_tw = tw / 2;
		int xc = (width - tw) / 2;

		draw_Rounded(left + xc, ytop, left + xc + tw, ybot, 3, 5, 0xff666666, 0xffffffff, canvas);

		// div comes from integer division: with th_w 410, div is 20, and the 20 graduations at
		// 0..380 stop 30 px above ybot.
		int div = th_w / 20;

		p.setColor(0xff666666);

		for(int a=0; a<20; a++)
			canvas.drawLine(left + xc + w_tw - 7, ytop + a * div, left + xc + w_tw + 7, ytop + a * div, p);


		int xa = left + width / 2;
		int ya = ybot - 15;

		// A gray disc of radius 22 under a green one of radius 20 gives the bulb a 2 px rim. The
		// green paint stays set for the column drawn next.
		canvas.drawCircle(xa, ya, 22, p);

		p.setColor(Color.rgb(190, 245, 100));
		canvas.drawCircle(xa, ya, 20, p);


		float f = 0;

		if(t.charAt(0) != '-')
			f = Float.parseFloat(t);

		// column top for a 0..100 scale over the tube height
		float hh = ytop + (100.0f - f) * (th_w / 100.0f);
		// Example: th_w 400 and f 25 put the column top at ytop + 300, f 100 reaches ytop, and 0
		// leaves an empty column. Nothing is clamped, so f above 100 draws above the tube, while
		// any text starting with '-', a negative number included, reads as 0.
		canvas.drawRect(left + xc + 2, hh, left + xc + tw - 2, ybot, p);


		TextPaint tpain = new TextPaint();

		tpain.setStyle(Paint.Style.FILL);
		tpain.setColor(0xff000000);
		tpain.setStrokeWidth(2);
		tpain.setTypeface(Typeface.create("Times New Roman", Typeface.BOLD));
		tpain.setTextSize(40);

		x = left + 10;
		y = bottom - 60;
		w = width - 20;
		h = 50;

		// The readout shows the parsed value to one decimal place, followed by the units text.
		String fs = String.format("%.1f%s", f, temp_units);

		draw_input(x, y, w, h, fs, tpain, canvas);

		tpain.setColor(0xffffffff);
		tpain.setTextSize(36);

		bb = new Rect();
		tpain.getTextBounds(name, 0, name.length(), bb);

		w = bb.width();
		h = bb.height();

		y = bottom + h;
		x = left + (width - w) / 2;

		canvas.drawText(name, x, y, tpain);
	}


	public static void draw_batt_capa(int left, int top, int width, int height, String text, String percent, Canvas canvas)
	{
		int right = left + width;
		int bottom = top + height;

		draw_Rounded(left, top, right, bottom, 5, 10, 0xff008888, 0xffd0d0d0, canvas);

		Paint p = new Paint();
		p.setStrokeWidth(3);
		p.setStyle(Paint.Style.FILL);
		p.setColor(0xffffffff);

		// The white track is inset 20 px on every side, so its width is width − 40, the span the
		// fill uses.
		int l = left + 20;
		int t = top + 20;
		int r = right - 20;
		int b = bottom - 20;
		canvas.drawRect(l, t, r, b, p);

		p.setColor(0xff008888);

		float per = 0;

		if(percent.charAt(0) != '-')
			per = Float.parseFloat(percent);

		// The fill grows from the left by per percent of the track, with no clamp; width 440 and
		// per 25 give 100 px.
		canvas.drawRect(l, t, l + (width - 40) * per / 100, b, p);

		TextPaint tpain = new TextPaint();

		tpain.setStyle(Paint.Style.FILL);
		tpain.setColor(0xff000000);
		tpain.setStrokeWidth(2);
		tpain.setTypeface(Typeface.create("Times New Roman", Typeface.BOLD));
		tpain.setTextSize(40);

		String ds = "";

		// Nothing is printed for a zero or '-' reading, because the empty string measures and
		// draws nothing. Otherwise the caption shows text, then the percent string as passed, then
		// a percent sign.
		if(per != 0)
			ds = String.format("%s %s%c", text, percent, '%');

		tpain.setTextSize(40);

		Rect bb = new Rect();
		tpain.getTextBounds(ds, 0, ds.length(), bb);

		int w = bb.width();
		int h = bb.height();

		int x = left + (width - w) / 2;
		int y = top + height / 2 + h / 2;

		canvas.drawText(ds, x, y, tpain);
	}


	public static void draw_sin(int left, int top, int width, int height, Canvas canvas)
	{
		draw_Rounded(left, top, left + width, top + height, 5, 10, 0xffa0a0a0, 0xff008080, canvas);

		Paint p = new Paint();

		p.setStrokeWidth(3);
		p.setStyle(Paint.Style.STROKE);
		p.setColor(0xffffffff);

		Path path = new Path();

		float a = 0;

		// a is the angle in radians. Each radian moves the curve 10 px right from left + 20, so
		// one full wave is about 63 px wide.
		int last_x = left + 20;

		while(a < width)
		{
			// height * 3 / 10 is integer arithmetic, giving an amplitude of 30% of the height
			// around the vertical middle. Positive sine values go down on the canvas.
			float y = (float)((height * 3 / 10) * Math.sin(a)) + top + height / 2;

			// a is exactly 0 only on the first pass, and that pass starts the path.
			if(a == 0) path.moveTo(last_x, y);
			else
			{
				// The break at width − 40 keeps the curve 20 px inside the right edge and ends the
				// loop long before the a < width bound does. Width 200 stops at a ≈ 16, after
				// about 80 points.
				if(a * 10 < width - 40)
					path.lineTo(last_x + a * 10, y);
				else
					break;
			}

			a += 0.2;
		}

		canvas.drawPath(path, p);
	}

	public static void draw_wenzi(int l, int t, int w, int h, String text, Canvas canvas)
	{
		// The text is centred on its bounds, the same way draw_input centres its text, and drawn
		// as a 48 px white outline.
		draw_Rounded(l, t, l + w, t + h, 5, 10, 0xffa0a0a0, 0xff008080, canvas);

		TextPaint tpain = new TextPaint();

		tpain.setStyle(Paint.Style.STROKE);
		tpain.setColor(0xffffffff);
		tpain.setStrokeWidth(2);
		tpain.setTypeface(Typeface.create("Times New Roman", Typeface.BOLD));
		tpain.setTextSize(48);

		Rect bb = new Rect();
		tpain.getTextBounds(text, 0, text.length(), bb);

		int x = l + (w - bb.width()) / 2;
		int y = t + h / 2 + bb.height() / 2;

		canvas.drawText(text, x, y, tpain);
	}

	public static void draw_batt_volts(int left, int top, int width, int height, String name, String value, Canvas canvas)
	{
		int right = left + width;
		int bottom = top + height;

		draw_Rounded(left, top, right, bottom, 10, 10, 0xffa0a0a0, 0xff008080, canvas);

		Paint p = new Paint();
		p.setStrokeWidth(5);
		p.setStyle(Paint.Style.FILL);
		p.setColor(0xff008080);

		// Two terminal blocks, each 40 px wide and 80 px in from a side, span the 20 px above the
		// frame's top.
		int l = left + 80;
		int w = 40;
		int t = top;
		int b = top - 20;

		canvas.drawRect(l, t, l + w, b, p);
		canvas.drawRect(right - 80, t, right - 80 - w, b, p);

		// From here on the paint is white. A plus sign centred at left + 100 and a minus sign from
		// right − 120 to right − 80 both sit on y = top + 30 and use the paint's 5 px stroke.
		p.setColor(0xffffffff);

		int y = top + 30;
		int x1 = left + 80;
		int x2 = left + 120;
		canvas.drawLine(x1, y, x2, y, p);

		x1 = left + 100;
		canvas.drawLine(x1, top + 10, x1, top + 50, p);

		x1 = right - 120;
		x2 = right - 80;
		canvas.drawLine(x1, y, x2, y, p);


		// A white panel, inset 20 px and 60 px tall above the bottom edge, holds the value.
		l = left + 20;
		t = bottom - 80;
		int r = right - 20;
		b = bottom - 20;
		canvas.drawRect(l, t, r, b, p);

		TextPaint tpain = new TextPaint();

		tpain.setStyle(Paint.Style.STROKE);
		tpain.setColor(0xffffffff);
		tpain.setStrokeWidth(2);
		tpain.setTypeface(Typeface.create("Times New Roman", Typeface.BOLD));
		tpain.setTextSize(54);

		Rect bb = new Rect();
		tpain.getTextBounds(name, 0, name.length(), bb);

		int w_ = bb.width();
		int h = bb.height();

		int x = left + (width - w_) / 2;

		// The name's baseline is one text height below top + 30, the y still held from the plus
		// sign.
		canvas.drawText(name, x, y + h, tpain);


		String s = String.format("%s V", value);

		tpain.setStyle(Paint.Style.FILL);
		tpain.setColor(0xff000000);
		tpain.setTextSize(54);

		bb = new Rect();
		tpain.getTextBounds(s, 0, s.length(), bb);

		w = bb.width();
		h = bb.height();

		x = left + (width - w) / 2;
		// bottom − 50 is the middle of the panel, so the value is centred in it.
		y = bottom - 50 + h / 2;

		canvas.drawText(s, x, y, tpain);
	}


	public static void draw_volts_bar(int left, int top, int width, int height, String name, String volts, Canvas canvas)
	{
		int cc = 0;
		float a = 0;

		if(volts.charAt(0) != '-')
			a = Float.parseFloat(volts);

		cc = 0xffff0000;

		// These are the same bands as the dial readers: 198–235 green, otherwise 175–260 yellow,
		// otherwise red. The box fill shows which band the value is in.
		if((a >= 198) && (a <= 235))
		{
			cc = 0xff00ff00;
		}

		else if((a >= 175) && (a <= 260))
			cc = 0xffffff00;


		draw_Rounded(left, top, left + width, top + height, 5, 10, 0xffa0a0a0, cc, canvas);

		TextPaint tpain = new TextPaint();

		tpain.setStyle(Paint.Style.FILL);
		tpain.setColor(0xff000000);
		tpain.setStrokeWidth(2);
		tpain.setTypeface(Typeface.create("Times New Roman", Typeface.BOLD));
		tpain.setTextSize(40);

		// Name and value are joined with no separator, so any spacing must already be part of
		// name.
		draw_input(left + 10, top + 10, width - 20, height - 20, String.format("%s%s", name, volts), tpain, canvas);
	}


	public static void draw_freq_bar(int left, int top, int width, int height, String name, String freq, Canvas canvas)
	{
		int right = left + width;
		int bottom = top + height;

		draw_Rounded(left, top, right, bottom, 5, 10, 0xffa0a0a0, 0xffffffff, canvas);

		TextPaint tpain = new TextPaint();

		tpain.setStyle(Paint.Style.FILL);
		tpain.setColor(0xff000000);
		tpain.setStrokeWidth(2);
		tpain.setTypeface(Typeface.create("Times New Roman", Typeface.BOLD));
		tpain.setTextSize(40);

		// Only freq goes inside the box; name is printed below the frame, as in draw_load_percent.
		draw_input(left + 10, top + 10, width - 20, height - 20, String.format("%s", freq), tpain, canvas);

		tpain.setColor(0xffffffff);
		tpain.setTextSize(36);

		Rect bb = new Rect();
		tpain.getTextBounds(name, 0, name.length(), bb);

		int w = bb.width();
		int h = bb.height();

		int x = left + (width - w) / 2;
		int y = bottom + h;

		canvas.drawText(name, x, y, tpain);
	}

	// Row of chevrons from start towards end along the rotated x axis around (cx, cy).
	public static void draw_arrow(int cx, int cy, int end, float angle, int start, Canvas canvas)
	{
		Paint p = new Paint();
		p.setStrokeWidth(5);
		p.setStyle(Paint.Style.FILL);
		p.setColor(0xff000000);

		canvas.save();
		canvas.translate(cx, cy);
		// angle is in degrees clockwise; after the rotate, x runs along the arrow's direction.
		canvas.rotate(angle);

		int offh = 10;

		// Each chevron is two strokes from (start, ±10) meeting at (start + 20, 0), pointing along
		// +x, and the next one starts 30 px on. A chevron is drawn only while start + 30 < end, so
		// start 0 and end 100 give chevrons at 0, 30 and 60.
		while(start + offh * 3 < end)
		{
			float x1 = start;
			float x2 = start + offh * 2;
			float x3 = start + offh * 2;

			canvas.drawLine(x1, -offh, x2, 0, p);
			canvas.drawLine(x1,  offh, x3, 0, p);

			start += offh * 3;
		}

		canvas.restore();
	}
}
