/*
 * A view that draws text into an offscreen 1080x1450 bitmap in a frame rotated by 90 degrees, then
 * scales that bitmap to fit the view and centres it. Until qadata is first called it shows a
 * centred loading string. After that it shows testString split into thirds and testRt split into
 * halves on a yellow band. rtdata only stores its text, which appears at the next redraw.
 */
package com.drarovio.device.dcups;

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

public class ECO extends View {

	private Context context;
	private String testString;
	/**
	 * Set to 1 by the first qadata and never reset here, so every later draw uses draw_test.
	 */
	private int qad_readed;
	private Bitmap mBitmap = null;
	private Canvas cxt=null;
	private String testRt;
	public void show_data_rate()
	{
		
	}
	public ECO(Context context) {
		this(context, null);
	}
	
	public ECO(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Every constructor comes here, so the bitmap, its canvas and context are always set.
		mBitmap = Bitmap.createBitmap(1080,1450,Bitmap.Config.ARGB_8888);
		cxt=new Canvas(mBitmap);
		this.context=context;
		testString=" ";
		testRt=" ";
		qad_readed=0;
		testString="00";
	}

	public ECO(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}
	public int rtdata(String s)
	{
		// Always returns 1. Formatting with %s turns a null s into the text "null", so testRt is
		// never null.
		testRt=String.format("%s", s);
		return 1;
	}
	public void qadata(String data)
	{
		testString=String.format("%s", data);
		qad_readed=1;
		// invalidate schedules onDraw, and rtdata does not call it.
		invalidate();	
	}
	private void draw_all(Canvas canvas){
		 if (cxt != null) {
       	  Paint paint = new Paint();
       	  paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
       	  cxt.drawPaint(paint);
		 }
		 cxt.save();
		 // After translate(width, 0) and rotate(90), the frame's x axis runs down the bitmap's
		 // 1450-pixel height and its y axis runs across the 1080-pixel width. So center_x is 725
		 // and center_y is 540.
		 cxt.translate(cxt.getWidth(), 0);
		 cxt.rotate(90);
		 int center_x = cxt.getHeight()/2;
		 int center_y = cxt.getWidth()/2;
		if (qad_readed==1)
		{
			draw_test();
		}
		else
		{
		 TextPaint textPaint= new TextPaint();
		 Typeface typeface = Typeface.create("Times New Roman", Typeface.BOLD);  
		 textPaint.setTypeface(typeface);
		 textPaint.setStyle (Paint.Style.FILL);
		 textPaint.setTextSize(64);
		 String str_string=context.getString(R.string.readdata);
		 Rect rect=new Rect(); 
		 textPaint.getTextBounds(str_string, 0, str_string.length(), rect);  
		 int w = rect.width();  
		 int h = rect.height();  
		 textPaint.setColor(0xff008080);
		 textPaint.setStrokeWidth(2);
		 // Offsetting by half the text bounds puts the text's middle at (center_x,center_y) in the
		 // rotated frame.
		 cxt.drawText(str_string, center_x-w/2, center_y+h/2, textPaint);
		}
		 cxt.restore();
	}
	private void  draw_test()
	{
		Typeface typeface = Typeface.create("Times New Roman", Typeface.NORMAL);  
		TextPaint textPaint= new TextPaint();
		textPaint.setStyle (Paint.Style.FILL);
		textPaint.setTypeface(typeface);
		textPaint.setStrokeWidth(2);
		// The rotated frame is 1450 wide, so the yellow band spans its full length and is 300
		// high.
		int width = cxt.getHeight();
		textPaint.setColor(Color.YELLOW);
		cxt.drawRect(0, 0, width, 300, textPaint);	
		textPaint.setColor(Color.BLUE);
		textPaint.setTextSize(48);
		// Integer thirds give the last piece the remainder: for a length of 10 the pieces are
		// 0..3, 3..6 and 6..10. An empty string gives three empty pieces.
		int len=testString.length();
		String str1=testString.substring(0, len/3);
		cxt.drawText("AA##"+str1+"##BB",50,60,textPaint);
		String str2=testString.substring(len/3, 2*len/3);
		cxt.drawText("AA##"+str2+"##BB",50,120,textPaint);
		String str3=testString.substring(2*len/3, len);
		cxt.drawText("AA##"+str3+"##BB",50,180,textPaint);
	    len=testRt.length();
	    // For a length of 5, the first line takes 2 characters and the second takes the remaining
	    // 3.
	    cxt.drawText("RR#*"+testRt.substring(0,len/2)+"*#TT",50,240,textPaint);
	    cxt.drawText("RR##"+testRt.substring(len/2)+"##TT",50,280,textPaint);
	}
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		draw_all(canvas);
        if (mBitmap != null) {
            Paint mPaint = new Paint();
            mPaint.setColor(0xFFFFFFFF);    
            int mWidth = mBitmap.getWidth();
            int mHeight = mBitmap.getHeight();
            int canvasWidth = canvas.getWidth();
            int canvasHeight = canvas.getHeight();
            float startX = 0;
            float startY = 0;
            float scale = 1.0f;
            float width = canvasWidth;
            float height = canvasHeight;
            // The smaller ratio wins so that the whole bitmap fits. For a 540x960 canvas,
            // 540/1080=0.5 is below 960/1450, which is about 0.66, so height becomes 725 and
            // startY becomes 117.5.
            if (width/mWidth < height/mHeight) {
                scale = width/mWidth;
                height = mHeight*scale;
                startY = (canvasHeight-height)/2;
            } else {
                scale = height/mHeight;
                width = mWidth*scale;
                startX = (canvasWidth-width)/2;
            }
            Matrix m = new Matrix();
            m.postScale(scale, scale);
            // The scaled copy is as large as the destination rectangle, so drawBitmap copies it
            // without stretching it again.
            Bitmap acturalBitmap = Bitmap.createBitmap(mBitmap,0,0,mWidth,mHeight,m,true);
         canvas.drawBitmap(acturalBitmap,
                    new Rect(0,0,acturalBitmap.getWidth(),acturalBitmap.getHeight()),
                    new Rect((int)startX,(int)startY,(int)(startX+width),(int)(startY+height)), mPaint);
        }
	}
}
