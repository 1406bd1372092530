/*
 * Lists expert reports for the logged-in member, filtered by read state and an optional start
 * date, and loads further pages as the user scrolls to the bottom. Every request goes through
 * myApp.netConnect with mHandler. A return of -2 is treated as pending: b_query is set and a
 * spinner shows until a reply arrives. Replies are 19 (a page of rows), 20 (list error), 22
 * (report detail, opens ExpertInfo) and 23 (detail error). The adapter reports row taps as
 * MESSAGE_ITEM_READ with the row index in arg1. b_query blocks a second request while one is
 * pending.
 */
package elrevan.Health365Mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Expert extends Activity {
	MyApplication myApp;
	Button bt_login, bt_return, bt_time, bt_query;
	CheckBox cb_readed, cb_unread;

	ListView listView;
	ExpertAdapter eAdapter;

	ProgressBar pBar;
	RelativeLayout rl;
	/**
	 * firstVisibleItem + visibleItemCount from the last scroll; equal to lmro.size() when the
	 * bottom row is visible.
	 */
	int lastVisibleIndex;
	/**
	 * The same list object the adapter shows, so every change is followed by notifyDataSetChanged.
	 */
	List<MonitorReportOut> lmro;
	DatePickerDialog dpd;

	private int mYear;
	private int mMonthOfYear;
	private int mDayOfMonth;
	/**
	 * Stays null until a date is picked and is passed to queries as it stands.
	 */
	private String time_begin = null;
	/**
	 * Rows accounted for so far, capped at the server's total count; paging stops once it reaches
	 * that total.
	 */
	int num = 0;
	/**
	 * Starts at 1, but each new query resets it to 0 and every scroll-triggered page adds 1 first.
	 */
	int pagenum = 1;
	int pagesize = 20;
	int file_no = 0;
	String isRead = null;
	String datatype = null;

	boolean b_query;

	public static final int MESSAGE_ITEM_DELE = 0; // 消息类型
	public static final int MESSAGE_ITEM_READ = 1; // 消息类型

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 20:
					b_query = false;
					removepBar();
					new AlertDialog.Builder(Expert.this)
							.setTitle("失败")
							.setMessage(
									"查询数据失败，错误信息：\r\n" + msg.obj)
							.setNegativeButton("确定", null).show();
					break;

				case 22:
					b_query = false;
					removepBar();
					// Sets the tapped row's isRead to 6 and refreshes it before the detail screen
					// opens.
					lmro.get(file_no).isRead = 6;
					eAdapter.notifyDataSetChanged();

					// ExpertInfo is started without extras and reads the report from myApp.rs.
					myApp.rs = (ReportStruct) msg.obj;

					Intent ei = new Intent();
					ei.setClass(Expert.this, ExpertInfo.class);
					startActivity(ei);

					break;

				case 23:
					b_query = false;
					removepBar();
					// 显示文件详情查询错误原因
					Toast.makeText(
							Expert.this,
							"查询详情失败，错误信息：\r\n"
									+ msg.obj, Toast.LENGTH_SHORT)
							.show();
					break;

				case 19:
					b_query = false;
					removepBar();
					List<MonitorReportOut> lmro1 = (List<MonitorReportOut>) msg.obj;
					lmro.addAll(lmro1);
					if (lmro1 == null || lmro1.size() == 0) {

					} else {
						// Page accounting with a total count of 45 and pagesize 20: num goes from
						// 0 to 20, then 40. On the third page 45 > 60 fails, so num becomes 45 and
						// the scroll listener stops requesting more.
						if (lmro1.get(0).count > (num + pagesize)) {
							num += pagesize;
						} else {
							num = lmro1.get(0).count;
						}
					}
					eAdapter.notifyDataSetChanged();
					break;

				case MESSAGE_ITEM_DELE: // 未读，点击读已读的
					break;

				case MESSAGE_ITEM_READ: // 已读，点击读未读的
					// Taps are refused while a request is pending; SetMsgHandler is still called
					// on that path as on the normal one.
					if (b_query) {
						Toast.makeText(Expert.this, "当前正在查询，请稍候！",
								Toast.LENGTH_SHORT).show();
						eAdapter.SetMsgHandler();
						break;
					}
					file_no = msg.arg1;

					// Only -2 marks the detail request as pending; any other return leaves b_query
					// false and shows no spinner.
					int luRe = myApp.netConnect.queryReportDetail(mHandler,
							lmro.get(file_no).datasha, myApp.membercode);
					if (luRe == -2) {
						b_query = true;
						addpBar();
					}
					eAdapter.SetMsgHandler();
					break;

				// Any other message code just clears the spinner.
				default:
					removepBar();
			}
		}
	};

	private View.OnClickListener query_OnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (b_query) {
				Toast.makeText(Expert.this, "当前正在查询。。。", Toast.LENGTH_SHORT)
						.show();
				return;
			}

			// 选择为空
			if ((!cb_unread.isChecked()) && (!cb_readed.isChecked())) {
				Toast.makeText(Expert.this, "请确保勾选一项状态", Toast.LENGTH_LONG)
						.show();
			} else {
				// A new query discards the current rows and paging state before sending.
				lmro.clear();
				num = 0;
				lastVisibleIndex = 0;
				pagenum = 0;
				eAdapter.notifyDataSetChanged();
				datatype = "10";
				// Two characters: the first is the "readed" box, the second the "unread" box. Only
				// "readed" ticked gives "10", both ticked gives "11".
				isRead = "";
				if (cb_readed.isChecked()) {
					isRead += "1";
				} else {
					isRead += "0";
				}
				if (cb_unread.isChecked()) {
					isRead += "1";
				} else {
					isRead += "0";
				}

				int l = myApp.netConnect.queryReportlist(mHandler, 2, isRead,
						myApp.membercode, datatype, time_begin, null, pagenum,
						pagesize);
				if (l == -2) {
					b_query = true;
					addpBar();
				}
			}
		}
	};

	private View.OnClickListener time_OnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// 取得当前时间
			final Calendar c = Calendar.getInstance();
			mYear = c.get(Calendar.YEAR);
			mMonthOfYear = c.get(Calendar.MONTH);
			mDayOfMonth = c.get(Calendar.DAY_OF_MONTH);
			// 显示DatePickerDialog控件
			dpd = new DatePickerDialog(Expert.this, time_OnDateSetListener,
					mYear, mMonthOfYear, mDayOfMonth);
			dpd.show();
		}
	};

	private DatePickerDialog.OnDateSetListener time_OnDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
			mYear = year;
			// The picker's month is 0-based, so 1 is added. Month index 2 and day 5 give "-03-05
			// 00:00:00" after the year, while the button shows the unpadded "-3-5".
			mMonthOfYear = month + 1;
			mDayOfMonth = dayOfMonth;

			time_begin = mYear + "-";
			if (mMonthOfYear < 10) {
				time_begin += "0";
			}
			time_begin += mMonthOfYear + "-";

			if (mDayOfMonth < 10) {
				time_begin += "0";
			}
			time_begin += mDayOfMonth;
			time_begin += " 00:00:00";

			bt_time.setText(mYear + "-" + mMonthOfYear + "-" + mDayOfMonth);
		}
	};

	private AbsListView.OnScrollListener lv_OnScrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Idle scrolling with the last row visible means the user reached the bottom. A
			// further page is requested only when no query is pending and num is below the server
			// total.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& lastVisibleIndex == lmro.size()) {
				if (b_query)
					return;

				// 判断总数与list size大小
				if (lmro.size() > 0 && num < lmro.get(0).count) {

					pagenum++;
					int l = myApp.netConnect.queryReportlist(mHandler, 2,
							isRead, myApp.membercode, datatype, time_begin,
							null,  pagenum, pagesize);
					if (l == -2) {
						b_query = true;
						addpBar();
					}
				}
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
							 int visibleItemCount, int totalItemCount) {
			lastVisibleIndex = firstVisibleItem + visibleItemCount;
		}
	};

	// 返回按钮
	private View.OnClickListener return_OnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (b_query) {
				// 中断查询
				myApp.netConnect.SetHandler(null);
			}
			Intent e = new Intent();
			e.setClass(Expert.this, FunctionSel.class);
			startActivity(e);
			finish();
		}
	};

	// 登录
	private View.OnClickListener login_OnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (!myApp.netConnect.checkNetWorkStatus()) {
				return;
			}
			if (!b_query) {
				myApp.netConnect.SetHandler(null);
			}

			Intent e = new Intent();
			if (!myApp.b_login) {
				e.setClass(Expert.this, UserLogin.class);
			} else {
				e.setClass(Expert.this, UserUpdate.class);
			}
			startActivity(e);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 隐藏标题
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.expert);

		myApp = (MyApplication) Expert.this.getApplication();
		myApp.activity = this;

		b_query = false;
		// Created before the adapter because the adapter is given this list reference.
		lmro = new ArrayList<>();

		listView = (ListView) findViewById(R.id.listView1);
		eAdapter = new ExpertAdapter(this, mHandler, lmro);
		listView.setAdapter(eAdapter);
		listView.setOnScrollListener(lv_OnScrollListener);

		bt_time = (Button) findViewById(R.id.button3);
		bt_query = (Button) findViewById(R.id.button4);
		bt_login = (Button) findViewById(R.id.button1);
		bt_return = (Button) findViewById(R.id.button2);

		// 登录和返回按钮响应
		bt_login.setOnClickListener(login_OnClickListener);
		bt_return.setOnClickListener(return_OnClickListener);
		bt_time.setOnClickListener(time_OnClickListener);
		bt_query.setOnClickListener(query_OnClickListener);

		cb_readed = (CheckBox) findViewById(R.id.checkBox1);
		cb_unread = (CheckBox) findViewById(R.id.checkBox2);

		cb_readed.setChecked(true);
		cb_unread.setChecked(true);

		bt_time.setText("");

		rl = (RelativeLayout) findViewById(R.id.relativeLayout2);
		// A single spinner, tagged "pBar" so addpBar and removepBar can find it within rl.
		pBar = new ProgressBar(this);
		pBar.setTag("pBar");
		LinearLayout.LayoutParams LParams = new LinearLayout.LayoutParams(60,
				60);
		pBar.setLayoutParams(LParams);

		// 显示用户名
		if (myApp.b_login) {
			bt_login.setText(myApp.s_CurUser);
		} else {
			bt_login.setText(R.string.s_login);
		}
	}

	// 返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (b_query) {
				// 中断查询
				myApp.netConnect.SetHandler(null);
			}
			Intent e = new Intent();
			e.setClass(Expert.this, FunctionSel.class);
			startActivity(e);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, msg);
	};

	public void addpBar() {
		// The tag check stops the same spinner being added twice; adding a view that already has a
		// parent throws IllegalStateException.
		if (rl.findViewWithTag("pBar") == null) {
			rl.addView(pBar);
		}
	}

	public void removepBar() {
		View View_PB = rl.findViewWithTag("pBar");
		if (View_PB != null) {
			rl.removeView(View_PB);
		}
	}

	/**
	 * Also runs on first start, so opening this screen while logged out leads straight back to
	 * FunctionSel, as does backing out of the login screen.
	 */
	@Override
	protected void onResume() {
		/*
		 * 从登录界面返回，必须要判断登录状态
		 */
		super.onResume();

		// 取消登录
		if (!myApp.b_login) {
			if (b_query) {
				// 中断查询
				myApp.netConnect.SetHandler(null);
			}
			Intent e = new Intent();
			e.setClass(Expert.this, FunctionSel.class);
			startActivity(e);
			finish();
		}
	}

}
