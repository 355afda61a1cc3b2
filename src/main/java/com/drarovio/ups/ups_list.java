/*
 * Shows up to 256 stored UPS entries as a scrolling list and handles adding, searching, deleting,
 * alerts and opening an entry's screens. load() reads every slot at startup, and save_ups() writes
 * them back only when the modified flag is 0 (unsaved). Row views are inflated lazily by
 * display_ups_list once the first window focus has given them a size. A MyHandler on the main
 * thread receives two message kinds: what==1 ticks from a 20 ms Timer, which time out the search
 * spinner and the alert sound, and what==2 reports from ups_lookup, which add or update entries.
 * Alerts arrive through the "alert_event" extra, raise per-entry and total counts, play a looping
 * sound and post a notification while the activity is paused.
 */
package com.drarovio.ups;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarovio.gdf;
import com.drarovio.tools;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class ups_list extends Activity implements View.OnClickListener,View.OnLongClickListener
{
	/**
	 * Submenu views are looked up again in onLongClick each time the popup is built, and ups_move
	 * uses the up and down views to enable or disable those buttons.
	 */
	private View SubmenuUp=null,SubmenuDown=null,SubmenuDelete=null,SubmenuQuestion=null,SubmenuAlert=null,SubmenuConfig=null;
	private ImageView SubmenuUpImage=null,SubmenuDownImage=null;
	private Button edit_ok=null,edit_cancel=null;
	private View menu_layout=null,homeLayout=null,addLayout=null,searchLayout=null,waitingLayout=null;
	private TextView caption=null;
	private EditText edit_new_id=null;
	private PopupWindow submenu_window=null;
	private PopupWindow edit_window=null;
	/**
	 * modified is 0 when there are unsaved changes and 65536 once saved. paused is 1 until the
	 * window gains focus and again after leaving the screen. play_n holds the index plus one of
	 * the entry opened in another screen, or 0 for none.
	 */
	private int modified=0,paused=0,play_n=0;
	/**
	 * Start time in ms of the current search spinner; TickerTimer hides the spinner 2000 ms after
	 * it.
	 */
	private long waiting_time;
	private Timer java_timer=null;
	private ScrollView ups_list_view=null;
	private LinearLayout ups_list_layout=null;
	private ImageView waiting=null,alertBottomTotal=null;
	private TextView alertNumTotal=null;	
	/**
	 * Sum of the entries' alert_num values, shown as the badge on the home button; displayAlert
	 * clamps it to zero.
	 */
	private int alertTotal=0;
	private RotateAnimation animation= null;

	/**
	 * Holds the activity only weakly, so queued timer or lookup messages do not keep a finished
	 * activity alive; the subclass made in onCreate drops a message when get() returns null.
	 */
	static class MyHandler extends Handler
	{
		WeakReference<ups_list> mActivity;
		MyHandler(ups_list activity)
		{
			mActivity = new WeakReference<ups_list>(activity);
		}
	}

	private MyHandler handler=null;
	private ups_lookup lookup=null;
	/**
	 * Parallel to the ups array by index; each holder's view stays null until create_ups_list(n)
	 * inflates it.
	 */
	private ups_item_layout[] UpsItem=null;

	/**
	 * One past the highest index whose id is non-null, recomputed only by display_ups_list(); it
	 * bounds the down button and which rows are shown.
	 */
	private int ups_max_valid;

	/**
	 * Both stay 0 until the first window focus measures the top bar; every display method returns
	 * early while either is 0.
	 */
	private int itemWidth,itemHeight;
	private int  current_ups_n;
	private ups[]  ups=null;
	private final int ups_max=256;
	/**
	 * play_alert is the code last passed to alerting_voice_notify. play_alert_time is the start of
	 * playback in ms, or 0 when nothing plays.
	 */
	private int play_alert=0;
	private long play_alert_time=0;
	private MediaPlayer mMediaPlayer=null;

	@SuppressLint("Recycle")
	public void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.ups_list);
		load();
		// Must follow load(), because initMenu ends with displayAlert, which shows the alertTotal
		// that load computed.
		initMenu();
		itemWidth=itemHeight=0;
		play_n=0;
		// Stays paused until onWindowFocusChanged, so an alert handled during startup still posts
		// a system notification.
		paused=1;
		java_timer=null;
		// The handler is built before ups_lookup because create() receives it, and reports come
		// back as what==2 messages with the report string in obj.
		handler = new MyHandler(this)
		{
			public void handleMessage(Message msg)
			{
				ups_list activity = mActivity.get();
				if (activity == null) return;
				if(msg.what==1)
				{
					activity.TickerTimer();
				}
				else if(msg.what==2)
				{
					// Called on the enclosing activity captured by this anonymous class, not
					// through the weak reference.
					lookup_report((String)msg.obj);
				}
				super.handleMessage(msg);
			}
		};
		lookup=new ups_lookup();
		lookup.create(handler);
		edit_window=null;
		// The no-argument overload only prepares the spinner animation and row holders; no row
		// views exist yet.
		create_ups_list();
		String alertIssue=getIntent().getStringExtra("alert_event");
		if(alertIssue!=null)
		{
			// The extra holds five lines: serial, code, time, message and alternate-language
			// message; empty ones are kept.
			String[] result=alertIssue.split("\n",-1);
			// The split must yield at least five parts, or indexing result[4] throws.
			make_notification(result[0],result[1],result[2],result[3],result[4]);
		}
	}


	private int getTradeLogo(int i)
	{
		String res,tradeLogo="9999";
		// TRADE_ID and TRADE_NAME are parallel: the id at index j goes with the name at index j.
		String[] TRADE_ID={"9999","8855","8865","8866","8867","8868","8869","8870","8872","9997","6611","6612","6613",
				"6615","6616","6617","6619","6620","6621","6622","6623","6625","6626","6627","6628","6629","6630","6631",
				"6632","6634","6635"};
		String[] TRADE_NAME={"default_trade","santak","visen","azy","ske","sshine","kt","baohe","eksi","svc","hw","vertiv",
				"iteaq","apcc","kstar","kehua","adpt","pdd","ata","binli","chuangdian","cpsy","east","lianke",
				"lixun","prostar","sendon","wyd","eaton","sorotec","kls"};
		// The first four characters of trademark are the trade id and the rest is the model, e.g.
		// "9999---" gives id "9999" and model "---"; lookup_report never stores a shorter one.
		if(ups[i].trademark!=null)
		{
			for(int j=0;j<TRADE_ID.length;j++)
			{
				if(TRADE_ID[j].equals(ups[i].trademark.substring(0,4)))
				{
					tradeLogo=TRADE_NAME[j];
					break;
				}
			}
		}
		// The drawable returned depends only on type: "AIR" gives "air", "CAB" gives "cab" and
		// anything else, including null, gives "default_trade"; getIdentifier returns 0 if no such
		// drawable exists.
		res="default_trade";
		if("AIR".equals(ups[i].type))
		{
			res="air";
		}
		else if("CAB".equals(ups[i].type))
		{
			res="cab";
		}
		return this.getResources().getIdentifier(res, "drawable", "com.drarovio.ups");
	}
	
	/**
	 * Binds the caption, the bottom menu buttons and the search spinner container, and routes the
	 * three menu clicks to onClick.
	 */
	private void initMenu()
	{
		caption=(TextView)findViewById(R.id.ups_list_top);
		menu_layout=findViewById(R.id.menu_layout);
		homeLayout=findViewById(R.id.home_layout);
		alertBottomTotal=(ImageView)homeLayout.findViewById(R.id.alert_bottom_total);
		alertNumTotal=(TextView)homeLayout.findViewById(R.id.alert_num_total);
		addLayout=findViewById(R.id.add_layout);
		searchLayout=findViewById(R.id.search_layout);
		homeLayout.setOnClickListener(this);
		addLayout.setOnClickListener(this);
		searchLayout.setOnClickListener(this);
		waitingLayout=findViewById(R.id.waiting_layout);
		displayAlert();
	}


	/**
	 * The total can go negative because onLongClick and connect_ups subtract counts, so it is
	 * clamped before display; the badge is hidden whenever it is 0.
	 */
	private void displayAlert()
	{
		if(alertTotal<=0){alertTotal=0;}
		alertNumTotal.setText(String.format("%d", alertTotal));
		if(alertTotal>0)
		{
			alertBottomTotal.setVisibility(View.VISIBLE);
			alertNumTotal.setVisibility(View.VISIBLE);
		}
		else
		{
			alertBottomTotal.setVisibility(View.GONE);
			alertNumTotal.setVisibility(View.GONE);		
		}
	}


	/**
	 * Creates every one of the 256 slots, each loading itself by index, and sums only positive
	 * alert counts into alertTotal.
	 */
	private void load()
	{
		alertTotal=0;
		ups=new ups[ups_max];
		for(int i=0;i<ups_max;i++)
		{
			ups[i]=new ups();
			ups[i].load(ups_list.this, i);
			if(ups[i].alert_num>0){alertTotal+=ups[i].alert_num;}	
		}
		if(alertTotal<=0){alertTotal=0;}
		// 65536 marks the list as saved
		modified=65536;
	}


	private void save_ups()
	{
		// Setting the flag before writing means a save that fails partway is not retried until
		// something marks the list modified again.
		if(modified==65536){return;}
		modified=65536;
		SharedPreferences settings=this.getSharedPreferences("ups_list_ayi9",MODE_PRIVATE);
		SharedPreferences.Editor Preferences=settings.edit();
		// The file is cleared and committed before the loop, so a key left from an earlier save is
		// gone unless an entry with an id writes it again.
		Preferences.clear();
		Preferences.commit();
		for(int i=0;i<ups_max;i++)
		{
			if(ups[i].id!=null)
			{
				ups[i].save(ups_list.this, i);
			}
		}	
	}


	private void create_ups_list()
	{
		// Spins the waiting image about its centre, one turn per 2000 ms, repeating until the
		// animation is removed.
		animation = new RotateAnimation(0, 360,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);   
		animation.setInterpolator(new LinearInterpolator());
		animation.setRepeatCount(Animation.INFINITE);
		animation.setDuration(2000);
		waiting=(ImageView)findViewById(R.id.waiting);
		ups_list_view=(ScrollView)findViewById(R.id.ups_list_view);
		ups_list_layout=(LinearLayout)ups_list_view.findViewById(R.id.ups_list_layout);
		UpsItem=new ups_item_layout[ups_max];
		for(int i=0;i<ups_max;i++)
		{
			UpsItem[i]=new ups_item_layout();
		}
	}

	/**
	 * Inflates a row only once; rows are appended to the layout in the order they are first
	 * created, and each registers this activity for click and long click.
	 */
	@SuppressLint({"SimpleDateFormat","InflateParams"})
	private void create_ups_list(int n)
	{
		if(UpsItem[n].view==null)
		{
			UpsItem[n].view=LayoutInflater.from(this).inflate(R.layout.ups_list_item,null);
			UpsItem[n].view.setOnClickListener(this);
			UpsItem[n].view.setOnLongClickListener(this);		
			// Every row gets the measured width and 1.5 times the top bar's height, so this must
			// run after onWindowFocusChanged has set both.
			LinearLayout.LayoutParams ll=new LinearLayout.LayoutParams(itemWidth,itemHeight);
			ups_list_layout.addView(UpsItem[n].view,ll);
		}
	}

	/**
	 * up==0 moves the selected entry up one slot and any other value moves it down. Only the data
	 * is swapped: entries n and n+1 trade places and both rows are redrawn. For example, with
	 * current_ups_n 3 moving up, n becomes 2, entries 2 and 3 swap and the selection becomes 2.
	 */
	private void ups_move(int n,int up)
	{
		// Clears the highlight on the row that was selected before the move.
		UpsItem[n].view.setBackgroundColor(getColor(R.color.ListBackColor));
		if(up==0)
		{
			// moving up swaps the previous entry with this one
			n--;
			UpsItem[n].view.bringToFront();
			UpsItem[n].view.setBackgroundColor(getColor(R.color.SubmenuBackColor));
			current_ups_n--;
		}
		else
		{
			UpsItem[n+1].view.bringToFront();
			UpsItem[n+1].view.setBackgroundColor(getColor(R.color.SubmenuBackColor));
			current_ups_n++;
		}
		ups tmp_ups=ups[n];
		ups[n]=ups[n+1];
		ups[n+1]=tmp_ups;
		for(int i=n;i<=n+1;i++)
		{
			display_ups_list(i);
		}
		// Marks the list unsaved so the new order is written by the next save_ups.
		modified=0;	
		// The up button is disabled at the first slot and the down button at the last valid slot,
		// matching the checks done when the submenu opens.
		if(current_ups_n==0)
		{
			SubmenuUpImage.setImageResource(R.drawable.up_no);
			SubmenuUp.setOnClickListener(null);
		}
		else
		{
			SubmenuUpImage.setImageResource(R.drawable.up);
			SubmenuUp.setOnClickListener(this);
		}
		if(current_ups_n==(ups_max_valid-1))
		{
			SubmenuDownImage.setImageResource(R.drawable.down_no);
			SubmenuDown.setOnClickListener(null);
		}
		else
		{
			SubmenuDownImage.setImageResource(R.drawable.down);
			SubmenuDown.setOnClickListener(this);	
		}
	}


	/**
	 * Does nothing unless external storage is mounted, and deletes only a regular file named after
	 * the entry's simple_id in the alert folder of the app's external files directory.
	 */
	private void delete_alert(int n)
	{
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){return;};
		File alertPath = ups_list.this.getExternalFilesDir("");
		File alertFile = new File(alertPath, "alert/alert_ayi9_" + ups[n].simple_id() + ".txt");
		if(alertFile.exists())
		{
			if(alertFile.isFile())
			{
				alertFile.delete();
			}
		}
	}

	/**
	 * Clears the entry's own preferences file and alert file first, while ups[n] is still the
	 * removed entry. The later slots then shift left by one, and the removed object is cleared and
	 * reused as the last slot. For example, deleting index 1 of A,B,C leaves A,C, followed by the
	 * cleared B at index 255. Only rows that already have views are redrawn.
	 */
	private void delete_ups(int n)
	{
		SharedPreferences settings=this.getSharedPreferences(ups[n].simple_id(),MODE_PRIVATE);
		SharedPreferences.Editor Preferences=settings.edit();
		Preferences.clear();
		Preferences.commit();
		delete_alert(n);
		ups tmp=ups[n];
		for(int i=n;i<(ups_max-1);i++)
		{
			ups[i]=ups[i+1];
		}
		ups[ups_max-1]=tmp;
		ups[ups_max-1].clear();
		modified=0;	
		for(int i=n;i<ups_max;i++)
		{
			if(UpsItem[i].view!=null)
			{
				display_ups_list(i);
			}
		}	
	}

	
	/**
	 * Menu, popup and submenu views are told apart by id. List rows share one id from the inflated
	 * layout, so the default case finds the row by object identity.
	 */
	public void onClick(View view)
	{
		int compType=view.getId();
		switch(compType)
		{
			case R.id.home_layout:
				// Saves before switching screens so the next screen sees current data.
				save_ups();
				startActivity(new Intent(this,face.class));
				overridePendingTransition(R.anim.in_left,R.anim.out_right);
				break;		
			case R.id.add_layout:
				add_ups();
				break;				
			case R.id.search_layout:
				// Swaps the menu for the spinning indicator; TickerTimer restores the menu 2000 ms
				// after waiting_time.
				menu_layout.setVisibility(View.GONE);
				waitingLayout.setVisibility(View.VISIBLE);
				waiting.setAnimation(animation);
				waiting_time=System.currentTimeMillis();
				lookup.search();
				break;
			case R.id.ok:
			{
				String new_id=edit_new_id.getText().toString();
				edit_window.dismiss();
				edit_window=null;
				// Only an id of exactly 12 characters is accepted; the suffix is appended to form
				// the stored id. Any other length just closes the dialog.
				if(new_id!=null&&new_id.length()==12)
				{
					add_new_ups("UPS",new_id+"@vendor.example",null,null);
				}
			}
			break;				
			case R.id.cancel:
				edit_window.dismiss();
				edit_window=null;
				break;
			case R.id.SubmenuAlertLayout:
				submenu_window.dismiss();
				submenu_window=null;
				alert_ups(current_ups_n);
				break;
			case R.id.SubmenuConfigLayout:
				submenu_window.dismiss();
				submenu_window=null;
				config_ups(current_ups_n);
				break;	
			case R.id.SubmenuQuestionLayout:
				submenu_window.dismiss();
				submenu_window=null;
				question_ups(current_ups_n);
				break;
			case R.id.SubmenuDeleteLayout:
				// The delete runs before dismiss, whose listener then resets the background of
				// slot current_ups_n, which now holds the following entry.
				delete_ups(current_ups_n);
				submenu_window.dismiss();
				submenu_window=null;				
				break;
			case R.id.SubmenuUpLayout:
				ups_move(current_ups_n,0);				
				break;
			case R.id.SubmenuDownLayout:
				ups_move(current_ups_n,1);
				break;
			default:
				for(int i=0;i<ups_max;i++)
				{
					if(view==UpsItem[i].view)
					{
						connect_ups(i);
					}
				}
				break;
		}		
	}
	
	private void question_ups(int n)
	{
		// Opens the help address from string resources in whatever app handles a view intent.
		Uri uri=Uri.parse(getString(R.string.questionurl));
		startActivity(new Intent(Intent.ACTION_VIEW,uri));
	}
	
	/**
	 * Saves first so the alert screen reads current data, and records n+1 in play_n so onResume
	 * reloads this entry's name, password and trademark on return.
	 */
	private void alert_ups(int n)
	{
		save_ups();
		play_n=n+1;
		paused=1;
		Intent intent=new Intent(this,ups_alert.class);
		intent.putExtra("ups_n",String.valueOf(n));
		startActivity(intent);
		overridePendingTransition(R.anim.in_right,R.anim.out_left);
	}
	
	private void config_ups(int n)
	{
		save_ups();
		play_n=n+1;
		paused=1;
		Intent intent=new Intent(this,ups_config.class);
		intent.putExtra("ups_n",String.valueOf(n));
		startActivity(intent);
		overridePendingTransition(R.anim.in_right,R.anim.out_left);	
	}


	/**
	 * Selects the pressed row, highlights it and clears its alerts, also stopping the sound, then
	 * opens the submenu at the bottom. If no row matches, current_ups_n keeps its previous value.
	 */
	public boolean onLongClick(View view)
	{
		for(int i=0;i<ups_max;i++)
		{
			if(view==UpsItem[i].view)
			{
				UpsItem[i].view.setBackgroundColor(getColor(R.color.SubmenuBackColor));
				current_ups_n=i;
				// Subtracted before the positive check; displayAlert clamps the total at zero.
				alertTotal-=ups[i].alert_num;
				if(ups[i].alert_num>0)
				{
					alerting_voice_notify(0);
					ups[i].alert_num=0;
					ups[i].alert_sn=0;
					ups[i].alert_msg=null;
					display_ups_list(i);
					modified=0;
					displayAlert();
				}
			}
		}
		View popWindow=LayoutInflater.from(getApplicationContext()).inflate(R.layout.submenu,null);
		submenu_window=new PopupWindow(popWindow,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		submenu_window.setFocusable(true);
		ColorDrawable dw=new ColorDrawable(0xbb000000);
		submenu_window.setBackgroundDrawable(dw);
		submenu_window.setAnimationStyle(R.style.submenu_popwindow_style);
		submenu_window.showAtLocation(ups_list_view,Gravity.BOTTOM,0,0);
		SubmenuUp=popWindow.findViewById(R.id.SubmenuUpLayout);
		SubmenuUpImage=(ImageView)popWindow.findViewById(R.id.SubmenuUpImage);
		if(current_ups_n==0)
		{
			SubmenuUpImage.setImageResource(R.drawable.up_no);
			SubmenuUp.setOnClickListener(null);	
		}
		else
		{
			SubmenuUpImage.setImageResource(R.drawable.up);
			SubmenuUp.setOnClickListener(this);	
		}
		// The up and down entries are configured but then hidden, so the visible submenu offers
		// delete, question, alert and config.
		SubmenuUp.setVisibility(View.GONE);
		SubmenuDown=popWindow.findViewById(R.id.SubmenuDownLayout);
		SubmenuDownImage=(ImageView)popWindow.findViewById(R.id.SubmenuDownImage);
		if(current_ups_n==(ups_max_valid-1))
		{
			SubmenuDownImage.setImageResource(R.drawable.down_no);
			SubmenuDown.setOnClickListener(null);	
		}
		else
		{
			SubmenuDownImage.setImageResource(R.drawable.down);
			SubmenuDown.setOnClickListener(this);	
		}
		SubmenuDown.setVisibility(View.GONE);
		SubmenuDelete=popWindow.findViewById(R.id.SubmenuDeleteLayout);
		SubmenuDelete.setOnClickListener(this);
		SubmenuQuestion=popWindow.findViewById(R.id.SubmenuQuestionLayout);
		SubmenuQuestion.setOnClickListener(this);
		SubmenuAlert=popWindow.findViewById(R.id.SubmenuAlertLayout);
		SubmenuAlert.setOnClickListener(this);
		SubmenuConfig=popWindow.findViewById(R.id.SubmenuConfigLayout);
		SubmenuConfig.setVisibility(View.VISIBLE);
		SubmenuConfig.setOnClickListener(this);
		// Restores the normal background of the selected row however the popup is closed.
		submenu_window.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			public void onDismiss()
			{
				UpsItem[current_ups_n].view.setBackgroundColor(getColor(R.color.ListBackColor));
			}
		});
		return true;
	}


	/**
	 * Finds the highest slot with an id, shows rows up to it and hides any created rows beyond.
	 * For example, ids at slots 0 and 2 give ups_max_valid 3, so slots 0 to 2 are displayed.
	 */
	private void display_ups_list()
	{
		if(itemWidth==0||itemHeight==0){return;}
		ups_max_valid=0;
		for(int i=0;i<ups_max;i++)
		{
			if(ups[i].id!=null)
			{
				ups_max_valid=i+1;
			}
		}
		for(int i=0;i<ups_max;i++)
		{
			if(i<ups_max_valid)
			{
				display_ups_list(i);
				UpsItem[i].view.setVisibility(View.VISIBLE);
			}
			else
			{
				if(UpsItem[i].view!=null)
				{
					UpsItem[i].view.setVisibility(View.GONE);
				}
			}
		}
	}	


	/**
	 * Creates the row view if needed and fills it from ups[n]. A row whose caption() is null is
	 * hidden and left unfilled.
	 */
	private void display_ups_list(int n)
	{
		if(itemWidth==0||itemHeight==0){return;}
		create_ups_list(n);
		String ups_name=ups[n].caption();
		if(ups_name==null)
		{
			UpsItem[n].view.setVisibility(View.GONE);
			return;
		}
		ImageView photo=(ImageView)UpsItem[n].view.findViewById(R.id.photo);
		ImageView alertBottom=(ImageView)UpsItem[n].view.findViewById(R.id.alert_bottom);
		TextView  alertNum=(TextView)UpsItem[n].view.findViewById(R.id.alert_num);
		TextView  alertMessage=(TextView)UpsItem[n].view.findViewById(R.id.alert_message);
		TextView  name=(TextView)UpsItem[n].view.findViewById(R.id.name);
		TextView  id=(TextView)UpsItem[n].view.findViewById(R.id.id);
		TextView  model=(TextView)UpsItem[n].view.findViewById(R.id.model);
		TextView status=(TextView)UpsItem[n].view.findViewById(R.id.status);
		photo.setAlpha(1f);
		photo.setImageResource(getTradeLogo(n));
		Log.i("mytest",String.format("num = %d",ups[n].alert_num));
		// The per-row alert badge and message show only for an entry with an id and a positive
		// count.
		if(ups[n].alert_num>0&&ups[n].id!=null)
		{
			Log.i("mytest","ok???");
			alertBottom.setVisibility(View.VISIBLE);
			alertNum.setVisibility(View.VISIBLE);
			alertMessage.setVisibility(View.VISIBLE);
			alertNum.setText(String.format("%d",ups[n].alert_num));
			alertMessage.setText(String.format("%s",ups[n].alert_msg));
		}
		else
		{
			alertBottom.setVisibility(View.GONE);
			alertNum.setVisibility(View.GONE);
			alertMessage.setVisibility(View.GONE);
		}
		name.setText(ups_name);
		id.setText(getString(R.string.UpsListSerial)+": "+ups[n].simple_id());
		
		// The model is the trademark without its four-character trade prefix, so "9999---" shows
		// "---".
		if(ups[n].trademark!=null)
		{
			model.setText(getString(R.string.UpsListModel)+": "+ups[n].trademark.substring(4));
		}
		else
		{
			model.setText(ups[n].trademark);
		}
		model.setVisibility(View.VISIBLE);
		status.setText(ups[n].status);
		status.setTextColor(Color.BLACK);
		status.setVisibility(View.VISIBLE);
		UpsItem[n].view.setVisibility(View.VISIBLE);
	}

	/**
	 * Reads the report's fields through gdf.get_field. An empty type means the report is ignored,
	 * and a name equal to the type is stored as no name.
	 */
	private void lookup_report(String msg)
	{
		String type=gdf.get_field(msg,"type");
		if(type.isEmpty()){return;}
		String new_id=gdf.get_field(msg,"uid");
		String new_name=gdf.get_field(msg,"name");
		String trademark=gdf.get_field(msg,"trademark");
		// A missing trademark or one shorter than four characters becomes "9999---", so
		// substring(4) elsewhere still has a four-character prefix to strip.
		if(trademark==null||trademark.length()<4)
		{
			trademark="9999---";
		}
		if(type.equals(new_name))
		{
			new_name=null;
		}
		add_new_ups(type,new_id,new_name,trademark);
	}

	/**
	 * Looks for a slot whose id matches new_id and updates it, redrawing the row only if any field
	 * was replaced. If no slot matches, the first slot with a null id receives the new entry. When
	 * all 256 slots are in use, a new id is dropped without notice.
	 */
	private void add_new_ups(String type,String new_id,String new_name,String trademark)
	{
		// update an entry that is already known
		for(int i=0;i<ups_max;i++)
		{
			if(new_id.equals(ups[i].id))
			{
				int flag=0;
				if(ups[i].name!=new_name)
				{
					flag=1;
					ups[i].name=new_name;
					modified=0;				
				}
				if(ups[i].type!=type)
				{
					flag=1;
					ups[i].type=type;
					modified=0;
				}
				if(ups[i].trademark!=trademark)
				{
					flag=1;
					ups[i].trademark=trademark;
					modified=0;
				}
				if(flag==1)
				{
					display_ups_list(i);
				}
				return;
			}
		}
		// otherwise take the first free slot
		for(int i=0;i<ups_max;i++)
		{
			if(ups[i].id==null)
			{
				ups[i].clear();
				ups[i].type=type;
				ups[i].id=new_id;
				ups[i].name=new_name;
				ups[i].trademark=trademark;
				if(itemWidth>0&&itemHeight>0)
				{
					// A full refresh, not a single row, because the new slot may raise
					// ups_max_valid.
					display_ups_list();
				}
				modified=0;
				break;
			}
		}
	}


	/**
	 * The timer thread starts after 1000 ms and posts a what==1 message every 20 ms, so
	 * TickerTimer itself runs on the main thread through the handler.
	 */
	private void create_TickerTimer()
	{
		TimerTask task=new TimerTask()
		{
			public void run()
			{
				Message message=new Message();
				message.what=1;
				handler.sendMessage(message);
			}
		};
		java_timer=new Timer();
		java_timer.schedule(task,1000,20);
	}


	/**
	 * On the first focus the rows are sized from the top bar: its width, and 1.5 times its height,
	 * so a height of 100 gives rows 150 high. Every focus gain clears paused and redraws the list.
	 */
	public void onWindowFocusChanged(boolean hasFocus)
	{	
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus)
		{
			paused=0;
			if(itemWidth==0||itemHeight==0)
			{
				LinearLayout top=(LinearLayout)this.findViewById(R.id.top);
				itemWidth=top.getWidth();
				itemHeight=top.getHeight()*3/2;
			}
			display_ups_list();
		}
	}


	@SuppressLint({"InflateParams","SetTextI18n"})
	public void onResume()
	{
		super.onResume();
		// A positive play_n means the user is returning from an entry's screen; only that slot's
		// name, password and trademark are re-read from the list preferences, and no search is
		// started.
		int n=play_n;
		if(n>0)
		{
			// reload the entry that was opened in another screen
			n--;
			play_n=0;
			String key;
			SharedPreferences settings=getSharedPreferences("ups_list_ayi9",MODE_PRIVATE);
			key="ups_name_"+n;
			ups[n].name=settings.getString(key,null);
			key="ups_pass_"+n;
			ups[n].pass=settings.getString(key,null);
			key="ups_trademark_"+n;
			ups[n].trademark=settings.getString(key,null);
		}
		else
		{
			lookup.search();
		}
		// The timer is created only once and keeps running through pauses until onDestroy cancels
		// it.
		if(java_timer==null)
		{
			create_TickerTimer();
		}
		// A custom short toast with the first-use notice appears on every resume, 180 px above the
		// bottom.
		View popWindow=LayoutInflater.from(getApplicationContext()).inflate(R.layout.toast_alert,null);
		TextView title=(TextView)popWindow.findViewById(R.id.toast_title);
		title.setText(R.string.first_notice);
		Toast toast=new Toast(this);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(popWindow);
		toast.setGravity(Gravity.BOTTOM|Gravity.CENTER,0,180);
		toast.show();
	}


	/**
	 * Setting paused makes later alerts post system notifications. The spinner is removed, changes
	 * are saved, the lookup is paused and an open submenu is closed.
	 */
	public void onPause()
	{
		paused=1;
		if(waitingLayout.getVisibility()==View.VISIBLE)
		{
			waiting.setAnimation(null);
			waitingLayout.setVisibility(View.GONE);
			menu_layout.setVisibility(View.VISIBLE);
		}
		save_ups();
		if(lookup!=null)
		{
			lookup.pause();
		}
		if(submenu_window!=null)
		{
			submenu_window.dismiss();
			submenu_window=null;
		}
		super.onPause();
	}	


	/**
	 * Stops any alert sound, cancels the ticker and destroys the lookup, then nulls both so later
	 * checks skip them.
	 */
	public void onDestroy()
	{
		alerting_voice_notify(0);
		if(java_timer!=null)
		{
			java_timer.cancel();
			java_timer=null;
		}
		if(lookup!=null)
		{
			lookup.destroy();
			lookup=null;
		}
		super.onDestroy();
	}


	/**
	 * The input popup is 96 percent of the row width, raised one row height above centre. Its OK
	 * and Cancel buttons are handled by the ok and cancel cases of onClick.
	 */
	@SuppressLint("InflateParams")
	private void add_ups()
	{
		View popWindow=LayoutInflater.from(getApplicationContext()).inflate(R.layout.edit,null);
		edit_window=new PopupWindow(popWindow,itemWidth*96/100,WindowManager.LayoutParams.WRAP_CONTENT);
		edit_window.setFocusable(true);
		edit_window.showAtLocation(ups_list_view,Gravity.CENTER,0,-itemHeight);
		edit_new_id=(EditText)popWindow.findViewById(R.id.new_id);
		edit_new_id.setVisibility(View.VISIBLE);
		edit_new_id.setText(null);
		edit_ok=(Button)popWindow.findViewById(R.id.ok);
		edit_ok.setText(R.string.ok);
		edit_cancel=(Button)popWindow.findViewById(R.id.cancel);
		edit_cancel.setText(R.string.cancel);
		edit_ok.setOnClickListener(this);
		edit_cancel.setOnClickListener(this);
		TextView new_id_title=(TextView)popWindow.findViewById(R.id.new_id_title);
		new_id_title.setText(getString(R.string.new_id));
		new_id_title.setTextColor(0xc0000000);
	}


	/**
	 * Clears the entry's alerts as a long press does, saves and opens the entry's view screen.
	 * play_n=n+1 makes onResume reload the entry on return.
	 */
	private void connect_ups(int n)
	{
		play_n=n+1;
		alertTotal-=ups[n].alert_num;
		if(ups[n].alert_num>0)
		{
			alerting_voice_notify(0);
			ups[n].alert_num=0;
			ups[n].alert_sn=0;
			ups[n].alert_msg=null;
			display_ups_list(n);
			modified=0;				
			displayAlert();
		}
		save_ups();
		paused=1;
		Intent intent=new Intent(this,ups_view.class);
		intent.putExtra("ups_n",String.valueOf(n));
		startActivity(intent);
		overridePendingTransition(R.anim.in_right,R.anim.out_left);	
	}


	/**
	 * Runs every 20 ms on the main thread. It stops an alert sound that has played for more than
	 * 6000 ms and hides the search spinner once it has shown for more than 2000 ms.
	 */
	private void TickerTimer()
	{
		if(play_alert_time!=0)
		{
			if(System.currentTimeMillis()-play_alert_time>6000)
			{
				alerting_voice_notify(0);	
			}
		}
		if(waitingLayout.getVisibility()==View.VISIBLE)
		{
			if(System.currentTimeMillis()-waiting_time>2000)
			{
				waiting.setAnimation(null);
				waitingLayout.setVisibility(View.GONE);
				menu_layout.setVisibility(View.VISIBLE);
			}
		}
		if(paused>0){return;}
	}


	/**
	 * Sends the user to the home screen instead of finishing, so this activity and its timer stay
	 * alive.
	 */
	public void onBackPressed()
	{
		Intent intent=new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}	
	
	
	/**
	 * n==0 stops playback. A code different from the current one stops the current sound and
	 * starts the sound again, looping. A repeat of the code already playing changes nothing, and
	 * code 6 is ignored entirely. For example, while code 3 plays, a call with 3 keeps playing and
	 * a call with 4 restarts it.
	 */
	public void alerting_voice_notify(int n)
	{
		if(n==6){return;}
		if(n==0||(play_alert!=n))
		{
			if(mMediaPlayer!=null)
			{
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer=null;
				play_alert_time=0;
			}
		}
		play_alert=n;
		if((n>0)&&(mMediaPlayer==null))
		{
			try
			{
				// create returns null on failure, in which case no sound plays and play_alert_time
				// stays 0.
				mMediaPlayer=MediaPlayer.create(this,R.raw.alert);
				if(mMediaPlayer!=null)
				{
					AudioAttributes.Builder ab=new AudioAttributes.Builder();
					ab.setLegacyStreamType(AudioManager.STREAM_MUSIC);
					mMediaPlayer.setAudioAttributes(ab.build());
					mMediaPlayer.setLooping(true);
					mMediaPlayer.start();
					play_alert_time=System.currentTimeMillis();
				}
			}
			catch(IllegalStateException x)
			{
			}
		}
	}
	
	
	/**
	 * Parses the alert code with Integer.parseInt, so a non-numeric code throws. The entry whose
	 * id equals the serial gets the code, message, time and an incremented count, and the sound
	 * starts for that code. A notification is posted only if an entry matched and the activity is
	 * paused.
	 */
	private void make_notification(String ups_serial,String ups_sn,String ups_time,String ups_msg,String ups_msg_en)
	{
		int issue_sn=Integer.parseInt(ups_sn);
		String issue_msg=null;
		// An empty or literal "null" message falls back to the text stored for the code; otherwise
		// language 0 uses ups_msg and any other language ups_msg_en.
		if(ups_msg!=null&&!ups_msg.equals("")&&!ups_msg.equals("null"))
		{
			if(tools.get_language(this)==0)
			{
				issue_msg=ups_msg;
			}
			else
			{
				issue_msg=ups_msg_en;
			}
		}
		else
		{
			issue_msg=tools.get_alert_msg(this, issue_sn);
		}
		String ups_title=null;
		int found_ups=0;
		for(int i=0;i<ups_max;i++)
		{
			if(ups_serial.equals(ups[i].id))
			{
				Log.i("mytest","alert is ocusss");
				found_ups=i;
				ups_title=ups[found_ups].caption();
				ups[found_ups].alert_sn=issue_sn;
				ups[found_ups].alert_msg=issue_msg;
				if(ups_time==null||ups_time.equals("")||ups_time.equals("null"))
				{
					ups[i].alert_time=String.format("%s",DateFormat.format("yyyy/MM/dd kk:mm:ss",System.currentTimeMillis()));
				}
				else
				{
					// the event time is given in seconds
					long issue_ms=Long.parseLong(ups_time+"000");
					ups[i].alert_time=String.format("%s",DateFormat.format("yyyy/MM/dd kk:mm:ss",issue_ms));
				}
				ups[found_ups].alert_num++;
				display_ups_list(found_ups);
				alerting_voice_notify(ups[found_ups].alert_sn);
				alertTotal++;
				displayAlert();
				break;
			}
		}
		// found_ups starts at 0, so this null check is what stops an unmatched serial from
		// notifying about slot 0.
		if(ups_title==null){return;}
		if(paused==0){return;}
		String ups_content=ups_title+" "+issue_msg;
		String trademarkModel=null;
		if(ups[found_ups].trademark!=null)
		{
			// Uses the same four-character prefix strip as the row's model text.
			trademarkModel=String.format("(%s)",ups[found_ups].trademark.substring(4));
		}
		int logo=getTradeLogo(found_ups);
		// Tapping the notification brings the app's task forward to this list screen.
		Intent intent=new Intent(this,ups_list.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent pendingIntent=PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
		RemoteViews customNotificationView=new RemoteViews(getPackageName(),R.layout.ups_list_alert_notification);
		customNotificationView.setImageViewResource(R.id.notification_logo,logo);
		customNotificationView.setTextViewText(R.id.notification_title,ups_title);
		customNotificationView.setTextViewText(R.id.notification_trademarkmodel,trademarkModel);
		customNotificationView.setTextViewText(R.id.notification_time,ups[found_ups].alert_time);
		customNotificationView.setTextViewText(R.id.notification_subtitle,issue_msg);
		// Below API 26 the builder needs no channel, and the custom view is set with setContent
		// below API 24 and with setCustomContentView otherwise. From API 26 channel "999" carries
		// the sound. Both paths use notification id 0, so a newer alert replaces the previous one.
		if(android.os.Build.VERSION.SDK_INT<26)
		{
			Notification.Builder alertBuilder= new Notification.Builder(this);
			alertBuilder.setSmallIcon(R.drawable.alert_notify).setContentText(ups_content).setContentTitle("UPSWATCH").
				setSound(Uri.parse("android.resource://"+getPackageName()+"/"+R.raw.alert)).setWhen(System.currentTimeMillis()).
				setContentIntent(pendingIntent).setAutoCancel(true);
			if(android.os.Build.VERSION.SDK_INT<24)
			{
				alertBuilder.setContent(customNotificationView);
			}
			else
			{
				alertBuilder.setCustomContentView(customNotificationView);
			}
			NotificationManager alertNotification=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			alertNotification.notify(0,alertBuilder.build());
		}
		else
		{
			NotificationChannel alertChannel=new NotificationChannel("999","UPSWATCH",NotificationManager.IMPORTANCE_HIGH);
			alertChannel.setSound(Uri.parse("android.resource://"+getPackageName()+"/"+R.raw.alert),Notification.AUDIO_ATTRIBUTES_DEFAULT);
			NotificationManager alertNotification=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			alertNotification.createNotificationChannel(alertChannel);
			Notification alert=new Notification.Builder(this,"999").setContentTitle("UPSWATCH").setContentText(ups_content).setSmallIcon(R.drawable.alert_notify).
				setContentIntent(pendingIntent).setAutoCancel(true).setCustomContentView(customNotificationView).setWhen(System.currentTimeMillis()).build();
			alertNotification.notify(0,alert);
		}
	}




	/**
	 * Holder for one list row's view, created lazily so only displayed slots cost a view.
	 */
	public class ups_item_layout
	{
		View view=null;
	}
	

}
