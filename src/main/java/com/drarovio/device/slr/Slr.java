/*
 * A custom Android view that turns device readings, received as strings, into a dashboard. The
 * dashboard is drawn on a fixed 1080x1450 offscreen bitmap, which is then scaled into the view.
 * rtdata reads the configuration and rating fields, and qadata reads the live measurements and
 * calls invalidate. onDraw then calls draw_all, which clears the bitmap and either shows a status
 * message or runs the drawing helpers in a fixed order. show_image must run before the text and
 * status helpers, because it sets the icon sizes they use for layout. The full dashboard appears
 * only after both parsers have set their read flags.
 */
package com.drarovio.device.slr;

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
import android.view.View;

import com.drarovio.Draw;
import com.drarovio.json;
import com.drarovio.ups.R;

/**
 * Parsed values are kept as raw strings and formatted only when drawn. The int flags below control
 * which parts of the dashboard appear.
 */
public class Slr extends View
{
	private Context context;
	/**
	 * Paint colour for the icon captions in show_image. The later captions in that method can
	 * switch it to red.
	 */
	private int titleColor;
	private int valueColor;

	// 3相输入电压
	private String		InputVolts[] = new String[3];

	// 3相输出电压
	private String		OutputVolts[] = new String[3];

	// 3相输出功率
	private String		OutputPower[] = new String[3];


    private String      InputFreq;
    private String      OutputFreq;


	// 3相输出负载
	private String		OutputLoad[] = new String[3];

	private String		Temperature;

	private String		BatteryVolts;
	private String		BatterySoc;
	private String		BatteryRemainTime;
	private String		RateBatteryVolts;


	private String		testString;
	private String		testRt;

	private String		PvPower;
	private String		PvVolts;
	private String		PvCurrent;
	private String		PvWH;

	private String		OutputDCPower;
	private String		OutputDCCurrent;

	private String		PvPriority;
	private String		PvBh;
	private String		PvBl;

	private String RateInput;
	private String RateInputFreq;

	private String RateOutput;
	private String RateOutputCurrent;
	private String RateOutputPower;
	private String RateOutputFreq;

	private String RatePVPower;
	private String RatePVCurrent;
    private String RatePV;
    private String RateOutputDC;
    private String RateOutputDCPower;
    private String RateOutputDCCurrent;
	/**
	 * Two characters: the first gives the input phase count and the second gives the output phase
	 * count. A '3' switches a section to its three-line form. The constructor default "11" lets
	 * charAt(0) and charAt(1) run before rtdata has filled it.
	 */
	private String RateIOPhase;
	/**
	 * At least five '0'/'1' flags are read by position. Index 0 draws an "X" in the battery. Index
	 * 1 draws "Fail". Index 2 lights the charge path. Index 3 lights the inverter path. Index 4
	 * marks a low battery voltage.
	 */
	public String BatteryStatus;

	private String brand;
	private String factory;
	private String model;
	private String firmwareVersion;
	private String softwareVersion;
	private String protocolVersion;
	private String faultCode;

	/**
	 * Multiplied by 12 to give the 60-pixel gap between an icon's bottom and the first text line
	 * under it.
	 */
	private int step = 5;



    private int    sleep_time;

    /**
     * Set to 1 by either parser once any reply other than "noReady" arrives. Only qadata sets it
     * back to 0.
     */
    public  int    ready;

	public  int mode;
	/**
	 * Bit mask built from the status string in qadata. draw_real_data, show_image and show_alert
	 * test bits 0x10, 0x20 and 0x40 of it.
	 */
	public  int status;
	public  int OutputDCEnable;
	public  int PvStatus;
	/**
	 * Bit mask built from the rating string in rtdata. Bits 1 and 2 are swapped, and 0x20 is added
	 * when a DC output rating exists.
	 */
	public  int RateFunc;


	/**
	 * Every drawing helper writes into this bitmap through cxt. onDraw only copies the finished
	 * bitmap onto the view's canvas.
	 */
	private Bitmap mBitmap = null;
	private float density;

	/**
	 * Canvas that wraps mBitmap. Its coordinates are bitmap pixels, not view pixels.
	 */
	private Canvas cxt;


    public Slr(Context context)
	{
        this(context, null);
	}

    public Slr(Context context, AttributeSet attrs)
	{
        this(context, attrs, 0);
	}

	/**
	 * The other constructors chain to this one, which creates the bitmap and canvas and sets the
	 * defaults that the drawing code reads.
	 */
	public Slr(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

        density = getResources().getDisplayMetrics().density;


		// The hard-coded coordinates in the drawing helpers, such as the centre x of 540 and the
		// right edges of 1020 and 1030, assume this 1080-pixel width.
		mBitmap = Bitmap.createBitmap(1080,1450, Bitmap.Config.ARGB_8888);
		cxt = new Canvas(mBitmap);

		this.context = context;
		titleColor = 0xff666666;
		valueColor = 0xffffffff;

		testString = " ";
		testRt = " ";

		mode = 0;
		status = 0;
		OutputDCEnable = 0;
		// These defaults let the drawing code index BatteryStatus and RateIOPhase by character
		// before any data has been parsed.
		BatteryStatus = "00000";
		config_readed = 0;
		qad_readed = 0;
		RateIOPhase = "11";
		RateFunc = 0;
		rs232_valid = 0;
		ready = 0;

		pvWidth = 0;
		pvHeight = 0;
		onlineWidth = 0;
		onlineHeight = 0;
		loadWidth = 0;
		loadHeight = 0;


		show_alert = 0;
		sleep_time = 300;

     testString = "00";
	}

	/**
	 * Set by rtdata and qadata when a parse completes. draw_all draws the dashboard only when both
	 * are 1.
	 */
	private int config_readed;
	private int qad_readed;

	// 获取实时数据
	public int		rtdata(String rdat)
	{
		// Unlike qadata, this does not clear ready or call invalidate. It only marks the
		// configuration as unread.
		if("noReady".equals(rdat)) {
			config_readed = 0;
			return 0;
		}

		ready = 1;
		// A serial error clears the config flag here but leaves rs232_valid as it was. Only qadata
		// sets rs232_valid to 0.
		if("rs232Error".equals(rdat)) {
			config_readed = 0;
			return 0;
		}

		rs232_valid = 1;

		String rds = json.get_field(rdat,"rds");

		// The %.10s and %.15s precisions truncate the string. For example, a 12-character rds
		// gives the whole string plus "11", that is 14 characters, as factory.
		brand = String.format("%.10s",rds);
		factory = String.format("%.15s",rds+"11");

		// The comma-separated model and version fields are taken from character 27 of rds onward.
		String  fds = rds.substring(27);

		String[] fdsStr = fds.split(",");
		// If there are fewer than four fields, the method returns 0 without setting config_readed.
		// brand and factory stay updated.
		if(fdsStr.length < 4) return 0;
		model = fdsStr[0];
		firmwareVersion = fdsStr[1];
		softwareVersion = fdsStr[2];
		protocolVersion = fdsStr[3];

		String rts = json.get_field(rdat,"rts");
		// Fields 2, 7, 10 and 14 of the rts sequence hold the phase pair, the DC output rating,
		// the PV rating and the function bits. An empty PV or DC rating hides that part of the
		// dashboard.
		RateIOPhase = json.get_sequence(rts,2);


		RateOutputDC	= json.get_sequence(rts,7);

		RatePV	= json.get_sequence(rts,10);

		String funcBits   = json.get_sequence(rts,14);
		testRt = funcBits;

		int len = funcBits.length();

		// Reads the '0'/'1' string with the most significant bit first. For example, "0010" has
		// len 4, and i=2 sets bit 4-1-2=1, giving 2.
		RateFunc = 0;
		for(int i = 0;i < len;i ++) {
			if(funcBits.charAt(i) == '1') {
				RateFunc |= (1 << (len - 1 - i));
			}
		}

		// 交换位1和位2
		int fb = RateFunc;
		// 0xf9 clears bits 1 and 2, and also every bit above bit 7. The next two lines move the
		// old bit 1 to bit 2 and the old bit 2 to bit 1. So 2 becomes 4, and 6 stays 6.
		RateFunc &= 0xf9; // 1111 1001 清除位1和位2
		RateFunc |= ( (fb & 0x02) >> 1) << 2; // 10 -> 100
		RateFunc |= ( (fb & 0x04) >> 2) << 1; // 100 -> 10

		// Any DC rating that does not start with '0' adds the 0x20 flag.
		if(RateOutputDC.isEmpty() == false) {
			if(RateOutputDC.charAt(0) != '0') {
				RateFunc |= 0x20;
			}
		}

		// Set only after every field has parsed, so draw_all never shows a half-read
		// configuration.
		config_readed = 1;

		return 1;
	}

	private int show_alert;
	/**
	 * Cleared on a serial error reply in qadata. While it is 0 with ready at 1, draw_all shows the
	 * disconnect message.
	 */
	public int rs232_valid;

	// 获取实时数据
	public void		qadata(String qdat)
	{
		// "noReady" clears both ready and the data flag, so the next draw shows the "reading data"
		// text instead of stale values.
		if("noReady".equals(qdat)) {
			qad_readed = 0;
			ready = 0;
			// invalidate schedules onDraw, which redraws the bitmap from the current fields.
			this.invalidate();
			return;
		}

		ready = 1;
		if("rs232Error".equals(qdat)) {
			qad_readed = 0;
			rs232_valid = 0;
			this.invalidate();
			return;
		}

		rs232_valid = 1;

		// The q6 sequence is read by fixed position. Indexes 0-2 are the input voltages, 3 the
		// input frequency, 4-6 the output voltages, 7 the output frequency, 8-10 the output power,
		// 11-13 the load, 14 the temperature, 15 the mode, 16 the fault code and 17 the status
		// bits.
		String q6 = json.get_field(qdat,"q6");

		InputVolts[0] = json.get_sequence(q6,0);
		InputVolts[1] = json.get_sequence(q6,1);
		InputVolts[2] = json.get_sequence(q6,2);

		InputFreq = json.get_sequence(q6,3);

		OutputVolts[0] = json.get_sequence(q6,4);
		OutputVolts[1] = json.get_sequence(q6,5);
		OutputVolts[2] = json.get_sequence(q6,6);
        OutputFreq = json.get_sequence(q6,7);
		OutputPower[0] = json.get_sequence(q6,8);
		OutputPower[1] = json.get_sequence(q6,9);
		OutputPower[2] = json.get_sequence(q6,10);

		OutputLoad[0] = json.get_sequence(q6,11);
		OutputLoad[1] = json.get_sequence(q6,12);
		OutputLoad[2] = json.get_sequence(q6,13);

		Temperature = json.get_sequence(q6,14);

		// Integer.parseInt needs a numeric string. Only a null value falls back to mode 0.
		String modeStr = json.get_sequence(q6,15);
		if ( null!=modeStr ) {
			this.mode = Integer.parseInt(modeStr);
		}else{
			this.mode = 0;
		}

		faultCode = json.get_sequence(q6,16);

		// Parsed the same way as the function bits in rtdata, with the first character as the
		// highest bit. For example, "1000000" gives 0x40, which makes show_alert draw the fault
		// text.
		String statusBits   = json.get_sequence(q6,17);
		int len = statusBits.length();

		this.status = 0;
		for(int i = 0;i < len;i ++) {
			if(statusBits.charAt(i) == '1') {
				this.status |= (1 << (len - 1 - i));
			}
		}

		// The four qbt fields are the battery voltage, charge percentage, remaining minutes and
		// the status flag string read by show_batt and draw_status.
		String qbt = json.get_field(qdat , "qbt");
		BatteryVolts = json.get_sequence(qbt, 0);
		BatterySoc = json.get_sequence(qbt, 1);
		BatteryRemainTime = json.get_sequence(qbt, 2);
		BatteryStatus = json.get_sequence(qbt, 3);


		String qdc = json.get_field(qdat , "qdc");
		OutputDCCurrent = json.get_sequence(qdc , 0);
		OutputDCPower = json.get_sequence(qdc , 1);
		String tempString = json.get_sequence(qdc , 2);
		// The third qdc field turns the DC output indicator on when its first character is not
		// '0'.
		if ( null!=tempString && tempString.charAt(0) != '0') {
			OutputDCEnable = 1;
		}else{
			OutputDCEnable = 0;
		}


		String qpv = json.get_field(qdat , "qpv");
		PvCurrent = json.get_sequence(qpv , 0);
		PvVolts = json.get_sequence(qpv , 1);
		PvPower = json.get_sequence(qpv , 2);

		PvWH = json.get_sequence(qpv , 3);

		tempString = json.get_sequence(qpv , 4);
		// The fifth qpv field sets PvStatus the same way. draw_status then fills the PV bar and
		// adds the "Charge" label.
		if ( null!=tempString && tempString.charAt(0) != '0') {
			PvStatus  = 1;
		}else{
			PvStatus  = 0;
		}


		String qpf = json.get_field(qdat , "qpf");
		PvPriority = json.get_sequence(qpf , 0);
		PvBh = json.get_sequence(qpf , 1);
		PvBl = json.get_sequence(qpf , 2);

		// The flag is set last, so a parse that throws earlier leaves the dashboard hidden.
		qad_readed = 1;
		this.invalidate();
	}


	/**
	 * Paints a yellow band 300 pixels high at the top of the bitmap. It prints testString in
	 * thirds and testRt in halves between marker strings.
	 */
	private void	draw_test()
	{
		Typeface	typeface = Typeface.create("Times New Roman",Typeface.NORMAL);

		TextPaint textPaint = new TextPaint();
		textPaint.setStyle(Paint.Style.FILL);
		//　设置西文字体
		textPaint.setTypeface(typeface);
		textPaint.setStrokeWidth(2);

		int width = cxt.getWidth();
		textPaint.setColor(Color.YELLOW);
		cxt.drawRect(0,0,width,300,textPaint);

		textPaint.setColor(Color.BLUE);
		textPaint.setTextSize(48);

		// Integer division splits the string. For the constructor value "00", i=2 gives the pieces
		// "", "0" and "0".
		int i = testString.length();
		String  str = testString.substring(0,i/3);
		cxt.drawText("AA##"+str + "##BB",50,60,textPaint);

		str = testString.substring(i/3,i*2/3);
		cxt.drawText("AA##"+str + "##BB" , 50 , 120 , textPaint);

		str = testString.substring(i*2/3 , i);
		cxt.drawText("AA##"+str + "##BB" , 50 , 180 , textPaint);

		int j = testRt.length();
		cxt.drawText("RR#*"+testRt.substring(0,j/2) +"*#TT" , 50 , 240 , textPaint);
		cxt.drawText("RR##"+testRt.substring(j/2) +"##TT" , 50 , 280 , textPaint);
	}


	// 显示警报信息
	private void	show_alert()
	{
		// Draws nothing unless status bit 0x40 is set.
		if((status & 0x40) == 0) return;

		Typeface	typeface = Typeface.create("Times New Roman",Typeface.BOLD);
		TextPaint 	textPaint = new TextPaint();

		String str;

		// 常规
		textPaint.setTypeface(typeface);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setStrokeWidth(2);
		textPaint.setColor(Color.RED);
		textPaint.setTextSize(64);

		// The code is appended only when its first character is not '0'. Otherwise the text is
		// just "Fault".
		if(faultCode != null && faultCode.charAt(0) != '0') {
			str = String.format("Fault, code: %s" , faultCode);
		}else {
			str = "Fault";
		}

		Rect rect = new Rect();
		textPaint.getTextBounds(str,0,str.length(),rect);
		int wid = rect.width();
		int hgt = rect.height();
		// The baseline at y=1190 sits just above the power cards, which start at y=1200.
		cxt.drawText(str, 150, 1240 - 50, textPaint);

	}


    /**
     * Icon sizes in bitmap pixels, written by show_image each frame. draw_status and
     * draw_real_data read them, so they must run after it.
     */
    private int pvWidth;
    private int pvHeight;
    private int onlineWidth;
    private int onlineHeight;
    private int loadWidth;
    private int loadHeight;
// 优先级
	private void	show_priority()
	{

	}

	// 显示状态信息
	private void	draw_status()
	{

		// A single paint is reused across all sections. Each section resets its colour and style,
		// and the arcs put the stroke width back to 2.
		Typeface	typeface = Typeface.create("Times New Roman",Typeface.NORMAL);
		TextPaint 	textPaint = new TextPaint();


		// 常规
		textPaint.setTypeface(typeface);
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setStrokeWidth(2);
		textPaint.setTextSize(36);

		// 绘制PV状态信息
        if ( RatePV!=null && !RatePV.isEmpty()) {
            textPaint.setColor(Color.LTGRAY);

			textPaint.setStyle(Paint.Style.STROKE);

			// The PV bar starts just right of the solar icon and runs to x=430, centred on the
			// icon's vertical middle.
			int leftx = 50 + pvWidth;
			int lefty = 100 + pvHeight/2;
			int style_height = 30;

			cxt.drawRect(leftx+5,lefty-style_height/2,430,lefty+style_height/2,textPaint);

			if(PvStatus == 1)
			{
				textPaint.setStyle(Paint.Style.FILL);
				textPaint.setColor(Color.LTGRAY);
				String str = "Charge";
				Rect rec = new Rect();
				textPaint.getTextBounds(str,0,str.length(),rec);

				int wid = rec.width();
				int het = rec.height();

				// The text is centred between leftx and x=440, and its baseline sits 10 pixels
				// above the bar outline.
				cxt.drawText(str, (440 - leftx - wid)/2 + leftx, lefty - style_height/2 - 10, textPaint);

                textPaint.setColor(Color.GREEN);
                cxt.drawRect(leftx+10,lefty - 10,425,lefty + 10,textPaint);
            }


		}

		// DC输出状态
        if ( RateOutputDC!=null && !RateOutputDC.isEmpty()) {
			textPaint.setColor(Color.LTGRAY);
			textPaint.setStyle(Paint.Style.STROKE);

			// The DC bar is a fixed 200-pixel slot from x=645 to 845, at the same height as the PV
			// bar.
			int lefty = 100 + pvHeight/2;
			int leftx = 645;
			int style_width= 200;
			int style_height = 30;

			cxt.drawRect(leftx,lefty-style_height/2,leftx+style_width,lefty+style_height/2,textPaint);

			// 直流输出开启
			if(OutputDCEnable == 1)
			{
			    textPaint.setStyle(Paint.Style.FILL);
			    textPaint.setColor(Color.LTGRAY);
			    String str = "DC/DC";
			    Rect rec = new Rect();
			    textPaint.getTextBounds(str,0,str.length(),rec);
			    int wid = rec.width();
			    int het = rec.height();
			    // (210 - wid)/2 + 640 centres the label over the 640-850 span around the bar.
			    cxt.drawText(str, (210 - wid)/2 + 640, lefty - style_height/2 - 5, textPaint);

			    textPaint.setColor(Color.GREEN);
                cxt.drawRect(leftx + 5,lefty - 10,leftx+style_width-5,lefty + 10,textPaint);
            }

		}

		// 充电状态
		{
			textPaint.setColor(Color.LTGRAY);
			textPaint.setStyle(Paint.Style.STROKE);
			 // The charge path starts at the horizontal middle of the input icon and rises from
			 // y=595+105 up toward the battery.
			 int leftx = 50 + onlineWidth/2;

			int leftLineHeight = 105;
			int arcRadiusWWidth = 120;
			int arcRadiusWHeight = 60;
			int arcCenterY = 595;

			cxt.drawRect(leftx,arcCenterY,leftx + 30,arcCenterY + leftLineHeight,textPaint);

			RectF rectF;
			int start ;
			int sweep ;
			// Android measures angles clockwise from 3 o'clock, so start 180 with sweep 90 draws
			// the upper-left quarter. The outer arc has radius 60 and the inner one radius 30,
			// forming a bend 30 pixels wide.
			rectF = new RectF(leftx,arcCenterY - arcRadiusWWidth/2,leftx + arcRadiusWWidth,arcCenterY + arcRadiusWWidth/2);
			start = 180;
			sweep = 90;
			cxt.drawArc(rectF,start,sweep,false,textPaint);

			rectF = new RectF(leftx + 30,arcCenterY - arcRadiusWHeight/2,leftx + 30 + arcRadiusWHeight,arcCenterY + arcRadiusWHeight/2);
			start = 180;
			sweep = 90;
			cxt.drawArc(rectF,start,sweep,false,textPaint);


			cxt.drawRect(leftx + 60,arcCenterY - arcRadiusWWidth/2,435,arcCenterY - arcRadiusWHeight/2,textPaint);

            // Battery status index 2 lights the charge path. Green fills go into the straight
            // parts, and a thick arc follows the bend.
            if ( BatteryStatus.charAt(2) == '1') {
                textPaint.setStyle(Paint.Style.FILL);
                String str = "Charge";
                Rect rec = new Rect();
                textPaint.getTextBounds(str, 0, str.length(), rec);

                int wid = rec.width();
                int het = rec.height();

                cxt.drawText(str, leftx + 60 + (380 - leftx - wid)/2, arcCenterY - arcRadiusWWidth/2 - 5, textPaint);


				textPaint.setColor(Color.GREEN);
				cxt.drawRect(leftx+5,arcCenterY,leftx+25,arcCenterY + leftLineHeight - 5,textPaint);
				cxt.drawRect(leftx + 60,arcCenterY - arcRadiusWWidth/2 + 5,430,arcCenterY - arcRadiusWHeight/2 - 5,textPaint);
				textPaint.setStyle(Paint.Style.STROKE);
				textPaint.setStrokeWidth(20);
				int tmpLeft = leftx+15;
				// This arc has radius 3*120/8 = 45 and a stroke of 20, so it covers 35 to 55. That
				// sits inside the 30 to 60 channel drawn above.
				rectF = new RectF(tmpLeft,arcCenterY - 3*arcRadiusWWidth/8,tmpLeft + 3*arcRadiusWWidth/4,arcCenterY + 3*arcRadiusWWidth/8);
				start = 180;
				sweep = 90;
				cxt.drawArc(rectF,start,sweep,false,textPaint);
				textPaint.setStrokeWidth(2);
            }
		}


		// 逆变状态
		{
			textPaint.setColor(Color.LTGRAY);
			textPaint.setStyle(Paint.Style.STROKE);
			 // Mirrors the charge path. The inverter path drops from the top bar at x=645 toward
			 // the middle of the load icon.
			 int rightx = 1030 - onlineWidth/2;

			int rightLineHeight = 105;
			int arcRadiusWWidth = 120;
			int arcRadiusWHeight = 60;
			int arcCenterY = 595;

			cxt.drawRect(645,arcCenterY - arcRadiusWWidth/2,rightx-60,arcCenterY - arcRadiusWHeight/2,textPaint);

			RectF rectF;
			int start ;
			int sweep ;
			rectF = new RectF(rightx - arcRadiusWWidth,arcCenterY - arcRadiusWWidth/2,rightx,arcCenterY + arcRadiusWWidth/2);
			// Start 270 with sweep 90 draws the upper-right quarter, from 12 o'clock to 3 o'clock,
			// which mirrors the charge bend.
			start = 270;
			sweep = 90;
			cxt.drawArc(rectF,start,sweep,false,textPaint);

			rectF = new RectF(rightx - 30 - arcRadiusWHeight,arcCenterY - arcRadiusWHeight/2,rightx - 30,arcCenterY + arcRadiusWHeight/2);
			start = 270;
			sweep = 90;
			cxt.drawArc(rectF,start,sweep,false,textPaint);

			cxt.drawRect(rightx - 30,arcCenterY,rightx,arcCenterY + rightLineHeight,textPaint);

            // Battery status index 3 lights this path in red instead of green.
            if ( BatteryStatus.charAt(3) == '1') {
                textPaint.setStyle(Paint.Style.FILL);
                String str = "Inverter";
                Rect rec = new Rect();
                textPaint.getTextBounds(str, 0, str.length(), rec);

                int wid = rec.width();
                int het = rec.height();


                cxt.drawText(str, 640 + (rightx - 640 - 60 - wid)/2,  arcCenterY - arcRadiusWWidth/2 - 5, textPaint);


				textPaint.setColor(Color.RED);
				cxt.drawRect(650,arcCenterY - arcRadiusWWidth/2 + 5,rightx-60,arcCenterY - arcRadiusWHeight/2 - 5,textPaint);
				cxt.drawRect(rightx-25,arcCenterY,rightx - 5,arcCenterY + rightLineHeight - 5,textPaint);
				textPaint.setStyle(Paint.Style.STROKE);
				textPaint.setStrokeWidth(20);
				int tmpLeft = rightx-15;
				rectF = new RectF(tmpLeft - 3*arcRadiusWWidth/4,arcCenterY - 3*arcRadiusWWidth/8,tmpLeft ,arcCenterY + 3*arcRadiusWWidth/8);

				start = 270;
				sweep = 90;
				cxt.drawArc(rectF,start,sweep,false,textPaint);
				textPaint.setStrokeWidth(2);
            }
		}


		// 主备用状态
		{
			textPaint.setColor(Color.LTGRAY);
			textPaint.setStyle(Paint.Style.STROKE);


			// A horizontal bar between the input and load icons. It is filled only for mode 2 or
			// 3.
			cxt.drawRect(50 + onlineWidth + 5,700 + onlineHeight/2 - 15,1030 - onlineWidth + 30,700 + onlineHeight/2 + 15,textPaint);
			if(mode == 3 || mode == 2)
			{
				textPaint.setStyle(Paint.Style.FILL);
				String modeStr;
				if(mode == 3) {
					// Mode 3 is labelled "AVR" unless the protocol version is "V1.1", which leaves
					// the label empty. Mode 2 is labelled "BYP".
					if("V1.1".equals(protocolVersion)) modeStr = "";
					else modeStr = "AVR";
				}else {
					modeStr = "BYP";
				}
				Rect modeRect = new Rect();
				textPaint.getTextBounds(modeStr,0,modeStr.length(),modeRect);
				int modeWidth = modeRect.width();
				int modeHeight = modeRect.height();
				cxt.drawText(modeStr, 540 - modeWidth/2,700 + onlineHeight/2 - 15 - 5, textPaint);

				textPaint.setColor(Color.GREEN);
				cxt.drawRect(50 + onlineWidth + 10,700 + onlineHeight/2 - 15 + 5,1030 - onlineWidth + 30 - 5,700 + onlineHeight/2 + 15 - 5,textPaint);
			}
		}

	}

	/**
	 * Lays out up to four 230-pixel cards across a 1000-pixel span. The solar and DC cards are
	 * dropped when their rating is empty.
	 */
	private void draw_4_power() {

		int num = 4;
		String tmpStr = RateOutputDC;
		if(tmpStr == null ||tmpStr.length() == 0) num--;
		tmpStr = RatePV;
		if(tmpStr == null ||tmpStr.length() == 0) num--;

		int start,ifor;
		// With 3 or 4 cards, the outer cards touch the edges. For num=4 the gap is (1000-920)/3 =
		// 26, placing cards at 40, 296, 552 and 808. With 2 cards the margins equal the gaps:
		// (1000-460)/3 = 180, so the cards start at 220 and 630.
		if(num >= 3) {
			ifor = (1000 - num * 230)/(num - 1);
			start = 40;
		}else {
			ifor = (1000 - num * 230)/(num + 1);
			start = ifor + 40;
		}

		tmpStr = RatePV;
		if(tmpStr != null && tmpStr.length() != 0) {
			show_power(start,1200,230,200,"SOLAR",PvPower,"W");
			start += ifor + 230;
		}
		show_power(start,1200,230,200,"BATTERY",BatteryVolts,"V");
		start += ifor + 230;
		tmpStr = RateOutputDC;
		if(tmpStr != null && tmpStr.length() != 0) {
			show_power(start,1200,230,200,"DCPOWER",OutputDCPower,"W");
			start += ifor + 230;
		}

		// With a three-phase output, the card shows the sum of the three phase powers.
		// Float.toString shows it with a decimal part, such as "1500.0".
		Float acPower = Float.parseFloat(OutputPower[0]);
		if(RateIOPhase.charAt(1) == '3') {
			acPower += Float.parseFloat(OutputPower[1]) + Float.parseFloat(OutputPower[2]);
		}
        show_power(start,1200,230,200,"ACPOWER",acPower.toString(),"W");

	}

	/**
	 * Draws one card: a white rounded box, the name centred 30 pixels above its middle, and the
	 * value centred near the bottom with the unit after it.
	 */
	private void show_power(int startLeft,int startTop,int width,int height,String name,String val,String unit)
	{
		Typeface	typeface = Typeface.create("Times New Roman",Typeface.BOLD);
		TextPaint 	textPaint = new TextPaint();

		textPaint.setColor(Color.WHITE);

		// The shadow applies only to the box. It is turned off before the text is drawn.
		textPaint.setShadowLayer(10f, 3f, 3f, Color.GRAY );
		cxt.drawRoundRect(startLeft,startTop,startLeft + width,startTop + height,10,10,textPaint);
		textPaint.setShadowLayer(0.0f, 0.0f, 0.0f, Color.GRAY );

		// 常规
		textPaint.setTypeface(typeface);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setStrokeWidth(2);
		textPaint.setColor(Color.GRAY);
		textPaint.setTextSize(48);

		Rect rect = new Rect();
		textPaint.getTextBounds(name,0,name.length(),rect);

		int wid = rect.width();
		int hgt = rect.height();

		// The name is centred by subtracting its measured width from the card width.
		cxt.drawText(name , (width - wid)/2 + startLeft,startTop + height/2 - 30, textPaint);

		if(val != null) {
			textPaint.setColor(0xff008080);
			textPaint.setTextSize(64);
			rect = new Rect();
			textPaint.getTextBounds(val,0,val.length(),rect);
			wid = rect.width();
			hgt = rect.height();

			cxt.drawText(val,(width - wid)/2 + startLeft,startTop + height - 20,textPaint);

			textPaint.setColor(Color.GRAY);
			textPaint.setTextSize(32);
			// The unit starts 5 pixels past the right edge of the centred value, using the value
			// width measured at size 64.
			cxt.drawText(unit,width/2 + startLeft + wid/2 + 5,startTop + height - 20,textPaint);
		}
	}

	// 在画布上显示数据
	private void	draw_real_data()
	{
		// The vertical positions are derived from the icon heights that show_image has just
		// stored, so the text follows the icon size on each screen density.
		Typeface	typeface = Typeface.create("Times New Roman",Typeface.NORMAL);
		TextPaint 	textPaint = new TextPaint();

		// 常规
		textPaint.setTypeface(typeface);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setStrokeWidth(2);

		textPaint.setColor(Color.GRAY);
		textPaint.setTextSize(48);

		int leftPvx = 50;
		// Places the PV text one text line below the "Solar" caption: the icon bottom, plus 60,
		// plus 45.
		int leftPvy = 100 + pvHeight + step * 12;
        if ( RatePV!=null && !RatePV.isEmpty()) {
			String outStr;
			if(PvWH == null) {
				outStr = String.format("%sV / %sA",PvVolts,PvCurrent);
			}else {
				outStr = String.format("%sV/%sA/%sWh",PvVolts,PvCurrent,PvWH);
			}

			cxt.drawText(outStr, leftPvx + 30,leftPvy + 45,textPaint);
		}


		// DC current is shown only when a DC rating exists, does not start with '0', and the live
		// enable flag is 1.
		if(RateOutputDC != null && !RateOutputDC.isEmpty() && RateOutputDC.charAt(0) != '0' && OutputDCEnable == 1)
		{
		    int leftPvy1 = 100 + (pvHeight - 120)/2 + 120 + 45;

            String dcCurrent = String.format("%sA", OutputDCCurrent);

            cxt.drawText(dcCurrent, 850, leftPvy1, textPaint);
        }

		int leftOnLy = 700 + onlineHeight + step * 12;
		int leftOnLx = 60;
		// A '3' in the first RateIOPhase character prints one line per input phase. Otherwise one
		// voltage line is printed. Each line moves the baseline down 45 pixels, so the frequency
		// always follows the last line.
		if(RateIOPhase.charAt(0) == '3')
		{
			String inStr = String.format("L1:%sV",InputVolts[0]);
			cxt.drawText(inStr, leftOnLx, leftOnLy + 45, textPaint);
			leftOnLy += 45;
			inStr = String.format("L2:%sV",InputVolts[1]);
			cxt.drawText(inStr, leftOnLx, leftOnLy + 45, textPaint);
			leftOnLy += 45;
			inStr = String.format("L3:%sV",InputVolts[2]);
			cxt.drawText(inStr, leftOnLx, leftOnLy + 45, textPaint);
			leftOnLy += 45;
		}else {
			String inStr = String.format("Volts:%sV", InputVolts[0]);
			cxt.drawText(inStr, leftOnLx , leftOnLy + 45, textPaint);
			leftOnLy += 45;
		}


		String inStr = String.format("Freq.:%sHz",InputFreq);

		cxt.drawText(inStr, leftOnLx, leftOnLy + 45, textPaint);

		// 输出信息
		int leftLy = 700 + loadHeight + step * 12;
		int rightLx = 1020;
		// A three-phase output prints three lines. Load and power are appended only when present.
		// The single-phase form omits power.
		if(RateIOPhase.charAt(1) == '3')
		{
			String outStr = String.format("L1:%sV",OutputVolts[0]);

			if(OutputLoad[0] != null)
				outStr += String.format("/%s%%",OutputLoad[0]);

			if(OutputPower[0] != null)
				outStr += String.format("/%sW",OutputPower[0]);

            Rect rec = new Rect();
            textPaint.getTextBounds(outStr,0,outStr.length(),rec);

            int wid = rec.width();
            int het = rec.height();

            // Subtracting the measured width right-aligns every output line at x=1020.
            cxt.drawText(outStr, rightLx - wid , leftLy + 45, textPaint);
            leftLy += 45;

            outStr = String.format("L2:%sV", OutputVolts[1]);

			if(OutputLoad[1] != null)
				outStr += String.format("/%s%%",OutputLoad[1]);

			if(OutputPower[1] != null)
				outStr += String.format("/%sW",OutputPower[1]);

			Rect rec1 = new Rect();
			textPaint.getTextBounds(outStr,0,outStr.length(),rec1);

			wid = rec1.width();
			het = rec1.height();

			cxt.drawText(outStr, rightLx - wid , leftLy+ 45, textPaint);
            leftLy += 45;

            outStr = String.format("L3:%sV", OutputVolts[2]);

			if(OutputLoad[2] != null)
				outStr += String.format("/%s%%",OutputLoad[2]);

			if(OutputPower[2] != null)
				outStr += String.format("/%sW",OutputPower[2]);


			Rect rec2 = new Rect();
			textPaint.getTextBounds(outStr,0,outStr.length(),rec2);

			wid = rec2.width();
			het = rec2.height();

			cxt.drawText(outStr, rightLx - wid , leftLy + 45, textPaint);
            leftLy += 45;
		}else {
			String outStr = String.format("%sV",OutputVolts[0]);
			if(OutputLoad[0] != null)
				outStr += String.format("/%s%%",OutputLoad[0]);

			Rect rec = new Rect();
			textPaint.getTextBounds(outStr,0,outStr.length(),rec);

			int wid = rec.width();
			int het = rec.height();

			cxt.drawText(outStr, rightLx - wid , leftLy + 45, textPaint);
			leftLy += 45;
		}
		String outStr = String.format("Freq.:%sHz", OutputFreq);
		Rect rec1 = new Rect();
		textPaint.getTextBounds(outStr,0,outStr.length(),rec1);

		int wid = rec1.width();
		int het = rec1.height();

		cxt.drawText(outStr, rightLx - wid , leftLy + 45, textPaint);

		String temp = context.getString(R.string.temp_unit);

		outStr = String.format("temperature:%s%s",Temperature, temp);
		Rect rec = new Rect();
		textPaint.getTextBounds(outStr,0,outStr.length(),rec);

		wid = rec.width();
		het = rec.height();
		// The red colour for status bit 0x10 is set after measuring and applies only to the
		// temperature line, which is the last one drawn with this paint.
		if((status&0x10)==0x10){		//过温提示红颜色
			textPaint.setColor(Color.RED);
		}

		// Centred on x=540, the middle of the bitmap, on the line level with the bottom of the
		// input icon.
		cxt.drawText(outStr, 540 - wid/2, 700 + onlineHeight, textPaint);

	}

    /**
     * Draws the solar, input and load icons and their captions, and stores each icon's drawn size
     * in the fields shared with the other helpers.
     */
    private void	show_image()
	{
		TextPaint 	textPaint = new TextPaint();

		// 常规
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setStrokeWidth(2);

		Typeface	typeface = Typeface.create("Times New Roman",Typeface.BOLD);
		textPaint.setTypeface(typeface);
		textPaint.setColor(titleColor);
		textPaint.setTextSize(54);

		BitmapDrawable  btm = (BitmapDrawable)context.getDrawable(R.drawable.pv);
		Bitmap  dat = btm.getBitmap();
        // The drawable's pixel size is scaled by 3/density. For example, a 150-pixel drawable at
        // density 3 becomes 150 bitmap pixels, and at density 2 it becomes 225.
        pvWidth = (int)(dat.getWidth() * 3/density);
        pvHeight = (int)(dat.getHeight() * 3/density);

        Rect dst = new Rect(50,100,50 + pvWidth,100 + pvHeight);
        if ( RatePV!=null && !RatePV.isEmpty()) {
			cxt.drawBitmap(dat, null, dst, new Paint());

			// 底部居中显示文字
			Rect rect = new Rect();
			textPaint.getTextBounds("Solar",0, "Solar".length(),rect);

			int wid = rect.width();
			int hgt = rect.height();

			// The caption is centred under the icon, 50 pixels below its bottom edge.
			cxt.drawText("Solar",( pvWidth - wid)/2 + 50 ,100 + pvHeight + 50,textPaint);

		}

        if ( RateOutputDC!=null && !RateOutputDC.isEmpty()) {
            Draw.draw_wenzi(850, 100 + (pvHeight - 120)/2, 200, 120, "LOAD", cxt);
        }

        dat = ((BitmapDrawable)context.getDrawable(R.drawable.online)).getBitmap();
        onlineWidth = (int)(dat.getWidth() * 3/density);
        onlineHeight = (int)(dat.getHeight() * 3/density);
        dst = new Rect(50,700,50 + onlineWidth,700 + onlineHeight);
        cxt.drawBitmap(dat, null, dst, new Paint());

		// 底部居中显示文字
        String inputStr = context.getString(R.string.input);
		Rect rect = new Rect();
		textPaint.getTextBounds(inputStr,0,inputStr.length(),rect);

		int wid = rect.width();
		int hgt = rect.height();

		cxt.drawText(inputStr,( onlineWidth - wid)/2 + 50,700 + onlineHeight + 50,
				textPaint);

		dat = ((BitmapDrawable)context.getDrawable(R.drawable.load)).getBitmap();

		loadWidth = (int)(dat.getWidth() * 3/density);
		loadHeight = (int)(dat.getHeight() * 3/density);

        // Right-aligns the load icon so that it ends at x=1030.
        int startLeft = 1030 - loadWidth;
        int startTop = 700;

        dst = new Rect(startLeft,startTop,startLeft + loadWidth,startTop + loadHeight);
        cxt.drawBitmap(dat, null, dst, new Paint());

        // 底部居中显示文字
        String outputStr;
        outputStr = context.getString(R.string.output);

        // Status bit 0x20 replaces the output caption with "Overload" in red.
        if((status&0x20) == 0x20){		//过载提示红颜色
			outputStr = "Overload";
			textPaint.setColor(Color.RED);
        }
        rect = new Rect();
        textPaint.getTextBounds(outputStr,0,outputStr.length(),rect);

        wid = rect.width();
        hgt = rect.height();

        cxt.drawText(outputStr,startLeft + (loadWidth - wid)/2,startTop + loadHeight + 50, textPaint);
	}

	/**
	 * Redraws the whole bitmap from the current fields. It is called from onDraw before the bitmap
	 * is copied to the screen.
	 */
	private	void	draw_all()
	{

		// CLEAR mode wipes every pixel to transparent, so nothing from the previous frame remains
		// under the new one.
		if(cxt != null) {
			Paint p = new Paint();
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			cxt.drawPaint(p);
		}


		// Paired with restore at the end.
		cxt.save();

		int centerX = cxt.getWidth()/2;
		int centerY = cxt.getHeight()/2;

		// The status message takes the place of the dashboard when no reply has arrived yet or
		// when the serial link reported an error.
		if(ready == 0 || rs232_valid == 0)
		{
			TextPaint	textPaint = new TextPaint();

			textPaint.setTypeface(Typeface.create("Times New Roman",Typeface.BOLD));
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setTextSize(64);
			textPaint.setColor(Color.RED);
			textPaint.setStrokeWidth(2);

			// 输出要显示的文字
			String str = context.getString(R.string.ups_disconnect);
			// ready == 0 takes precedence and shows the "reading data" text. Otherwise the
			// disconnect text is shown.
			if(ready == 0) {
				textPaint.setColor(0xff008080);
				str = context.getString(R.string.readdata);
			}
			// 字体居中显示
			Rect r = new Rect();
			textPaint.getTextBounds(str,0, str.length(),r);
			int textWid = r.width();
			int textHt = r.height();
			cxt.drawText(str,centerX - textWid/2,centerY + textHt/2,textPaint);

		}else {

            // If only one parse has completed, the bitmap stays empty and the view shows only its
            // background.
            if ( config_readed == 1 && qad_readed == 1 ) {
                show_image();

                show_batt(540, 140, 200, 450);


                draw_4_power();

                draw_real_data();

                draw_status();

                show_alert();

                show_priority();

            }

		}

		//恢复画布状态
		cxt.restore();
	}

	// 显示电池剩余容量
	private	void	show_batt(int midx,int midy,int bat_wid,int bat_hgt)
	{
		// 先画顶部块
		int boxTopLy = midy;
		// The cap is half the body width and 45 pixels tall. The body starts 30 pixels below the
		// cap's top, so the two overlap by 15.
		int topWid = bat_wid/4;
		Draw.draw_Rounded(midx - topWid,boxTopLy,midx + topWid,boxTopLy + 45,
				5,15,0xff008080,0xff008080,cxt);

		// 画电池外框
		int boxBaseLy = boxTopLy + 30;
		int botWid = bat_wid/2;
		// With the call from draw_all (200 wide, 450 tall), the body spans x 440 to 640 and y 170
		// to 590.
		Draw.draw_Rounded(midx - botWid,boxBaseLy,midx + botWid,
				boxBaseLy + (bat_hgt - 30),5,10,0xff008080,Color.WHITE,cxt);

		Typeface	typeface = Typeface.create("Times New Roman",Typeface.BOLD);
		TextPaint 	textPaint = new TextPaint();

		textPaint.setTypeface(typeface);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setStrokeWidth(2);

		// 电池故障
		if(BatteryStatus.charAt(0) == '1') {
			// Flag checks go in order: index 0 shows "X", then index 1 shows "Fail". Only when
			// neither is set is the charge level drawn.
			textPaint.setColor(Color.RED);
			textPaint.setTextSize(64);
			Rect rect = new Rect();
			textPaint.getTextBounds("X",0,1,rect);
			int textWid = rect.width();
			int textHgt = rect.height();
			cxt.drawText("X",midx - textWid/2,boxBaseLy + ( bat_hgt - 30 ) / 2 ,textPaint);
		}else if(BatteryStatus.charAt(1) == '1') {
			textPaint.setColor(Color.RED);
			textPaint.setTextSize(48);
			Rect rect = new Rect();
			textPaint.getTextBounds("Fail",0,4,rect);
			int textWid = rect.width();
			int textHgt = rect.height();
			cxt.drawText("Fail",midx - textWid/2,boxBaseLy + ( bat_hgt - 30 ) / 2 ,textPaint);
		}else {
			// 显示蓄电池电量
			int val = Integer.parseInt(BatterySoc);
			// Caps the value so the bar never grows past the body. Integer.parseInt needs a
			// numeric charge string.
			if(val > 100) val = 100;

			// The bar height is proportional to the inner height of 420. For example, a charge of
			// 50 gives 210 pixels, which rise from the body bottom.
			int col_hgt = ( bat_hgt - 30 ) * val / 100;

			textPaint.setColor(0xff008080);
			// Index 4 of the battery status turns the bar yellow, and below it a red low-voltage
			// line is added.
			if(BatteryStatus.charAt(4) == '1'){
				textPaint.setColor(Color.YELLOW);
			}
			cxt.drawRect(midx - botWid + 10,
					boxBaseLy + (bat_hgt - 30 ) - col_hgt,midx + botWid - 10,
					boxBaseLy + ( bat_hgt - 30 ) - 10,textPaint);

			// 数值
			String value = String.format("%s%%",BatterySoc);
			textPaint.setTextSize(64);

			Rect rect = new Rect();
			textPaint.getTextBounds(value,0,value.length(),rect);
			int textWid = rect.width();
			int textHgt = rect.height();

			// Below 50 percent, the text sits in the upper quarter above the bar. Otherwise it is
			// drawn in white over the bar's lower part.
			if(val < 50) {
				textPaint.setColor(0xff008080);
				cxt.drawText(value, midx - textWid / 2, boxBaseLy + (bat_hgt - 30) / 4 + 20, textPaint);
			}else {
				textPaint.setColor(Color.WHITE);
				cxt.drawText(value, midx - textWid / 2, boxBaseLy + (bat_hgt - 30) - (bat_hgt - 30) / 4 + 20, textPaint);
			}

			typeface = Typeface.create("Times New Roman",Typeface.NORMAL);
			textPaint.setTypeface(typeface);

			// The remaining time is shown only in mode 4, to the right of the battery body.
			if(BatteryRemainTime!= null && mode == 4){
				textPaint.setColor(Color.GRAY);
				textPaint.setTextSize(40);
				rect = new Rect();
				textPaint.getTextBounds("Remaintime:",0,11,rect);
				textWid = rect.width();
				textHgt = rect.height();
				cxt.drawText("Remaintime:",midx + botWid + 10,boxBaseLy + (bat_hgt - 30) / 2, textPaint);
				value = String.format("%s(m)",BatteryRemainTime);
				cxt.drawText(value,midx + botWid + 30,boxBaseLy + (bat_hgt - 30) / 2 + 40, textPaint);
			}

			if(BatteryStatus.charAt(4) == '1'){
				textPaint.setColor(Color.RED);
				textPaint.setTextSize(40);
				rect = new Rect();
				textPaint.getTextBounds("Low battery voltage",0,19,rect);
				textWid = rect.width();
				textHgt = rect.height();
				cxt.drawText("Low battery voltage",midx - textWid / 2, boxBaseLy + (bat_hgt - 30) + 30, textPaint);
			}

		}
	}

	// 绘制
	@Override
	protected void onDraw(Canvas canvas) 
	{
		// The dashboard is drawn at a fixed bitmap size and then scaled to fit the view while
		// keeping its aspect ratio.
		super.onDraw(canvas);

        // The bitmap's transparent areas let this background colour show through.
        canvas.drawColor(0xfff7f7f7 );

        // Rebuilds the bitmap contents before it is copied to the screen.
        draw_all();

		if (mBitmap != null) {
			Paint tp = new Paint();
			tp.setColor(0xffffffff);
			int mBitW = mBitmap.getWidth();
			int mBitH = mBitmap.getHeight();
			int mWidth = canvas.getWidth();
			int mHeight = canvas.getHeight();

			float realW = 0;
			float realH = 0;
			// The scale factors are rounded to two decimals. For example, a 1080x1920 view gives
			// fx 1.00 and fy 1920/1450, which rounds to 1.32.
			float fx = new BigDecimal(Double.toString(mWidth)).divide(new BigDecimal(Double.toString(mBitW)),2 , BigDecimal.ROUND_HALF_UP).floatValue();
			float fy = new BigDecimal(Double.toString(mHeight)).divide(new BigDecimal(Double.toString(mBitH)),2, BigDecimal.ROUND_HALF_UP).floatValue();
			float offsetH = 0;
			float offsetW = 0;
			// The smaller factor fits the whole bitmap inside the view. In the 1080x1920 example,
			// the width fills the view, realH is 1450, and offsetH is (1920-1450)/2 = 235, which
			// centres it vertically.
			if (fx < fy) {
				realW = mWidth;
				realH = ((float) mBitH) * fx;
				offsetH = new BigDecimal(Double.toString((mHeight - realH))).divide(new BigDecimal(Double.toString(2)),2, BigDecimal.ROUND_HALF_UP).floatValue();
			} else {
				realH = mHeight;
				realW = ((float) mBitW) * fy;
				offsetW = new BigDecimal(Double.toString((mWidth - realW))).divide(new BigDecimal(Double.toString(2)),2, BigDecimal.ROUND_HALF_UP).floatValue();
			}
			// The source rectangle is null, so the whole bitmap is scaled into this centred
			// target.
			Rect dst = new Rect((int)offsetW,(int)offsetH,(int)(offsetW+realW),(int)(offsetH + realH));
			canvas.drawBitmap(mBitmap,null,dst, tp);
		}
	}
}
