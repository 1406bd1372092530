/*
 * Shows one analysed report held in the application's shared ReportStruct. onCreate binds the text
 * views, the zoomable image views and the three buttons, labels the login button from the shared
 * login state, then calls InitTextView to fill every label from that report. Report page images
 * arrive as raw byte arrays, which getBitmapDrawables decodes and InitTextView places into the
 * image views in page order. The buttons close the screen, open login or account update depending
 * on login state, or open the supplementary report screen, and onResume closes the screen whenever
 * the shared state shows no login.
 */
package elrevan.Health365Mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.senab.photoview.PhotoView;

public class ExpertInfo extends Activity {
	MyApplication myApp;
	Button bt_login,bt_return;
	PhotoView[] pv_report;
	TextView tv_filename
	,tv_duration
	,tv_time
	,tv_hr
	,tv_HB_num
	,tv_HR_average
	,tv_HR_max
	,tv_Intermission_long
	,tv_HR_min
	,tv_Max_StopTime
	,tv_VPB
	,tv_VPB_num
	,tv_VPB_speed
	,tv_VPB_2
	,tv_VPB_3
	,tv_VPB_single
	,tv_VPB_double
	,tv_VPB_long
	,tv_VPB_short
	,tv_SPB
	,tv_SPB_num
	,tv_SPB_speed
	,tv_SPB_2
	,tv_SPB_3
	,tv_SPB_single
	,tv_SPB_double
	,tv_SPB_long
	,tv_SPB_short
	,tv_conclusion
	,tv_conclusion_show;
	 
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        setContentView(R.layout.expertinfo);
        myApp=(MyApplication)getApplication();
        // Records this screen in the shared application object, replacing whatever activity was
        // stored there before.
        myApp.activity=this;
        tv_filename=(TextView)findViewById(R.id.textView1);
        tv_duration=(TextView)findViewById(R.id.textView2);
        tv_time=(TextView)findViewById(R.id.textView3);
        tv_hr=(TextView)findViewById(R.id.textView4);
        tv_HB_num=(TextView)findViewById(R.id.textView5);
        tv_HR_average=(TextView)findViewById(R.id.textView6);
        tv_HR_max=(TextView)findViewById(R.id.textView7);
        tv_Intermission_long=(TextView)findViewById(R.id.textView8);
        tv_HR_min=(TextView)findViewById(R.id.textView9);
        tv_Max_StopTime=(TextView)findViewById(R.id.textView10);
        tv_VPB=(TextView)findViewById(R.id.textView11);
        tv_VPB_num=(TextView)findViewById(R.id.textView12);
        tv_VPB_speed=(TextView)findViewById(R.id.textView13);
        tv_VPB_2=(TextView)findViewById(R.id.textView14);
        tv_VPB_3=(TextView)findViewById(R.id.textView15);
        tv_VPB_single=(TextView)findViewById(R.id.textView16);
        tv_VPB_double=(TextView)findViewById(R.id.textView17);
        tv_VPB_long=(TextView)findViewById(R.id.textView18);
        tv_VPB_short=(TextView)findViewById(R.id.textView19);
        tv_SPB=(TextView)findViewById(R.id.textView20);
        tv_SPB_num=(TextView)findViewById(R.id.textView21);
        tv_SPB_speed=(TextView)findViewById(R.id.textView22);
        tv_SPB_2=(TextView)findViewById(R.id.textView23);
        tv_SPB_3=(TextView)findViewById(R.id.textView24);
        tv_SPB_single=(TextView)findViewById(R.id.textView25);
        tv_SPB_double=(TextView)findViewById(R.id.textView26);
        tv_SPB_long=(TextView)findViewById(R.id.textView27);
        tv_SPB_short=(TextView)findViewById(R.id.textView28);
        tv_conclusion=(TextView)findViewById(R.id.textView29);
        tv_conclusion_show=(TextView)findViewById(R.id.textView30);
        // The number of image slots comes from the shared report's maxPage, and the loop in
        // InitTextView never writes an index at or beyond that count.
        pv_report=new PhotoView[myApp.rs.maxPage];
        pv_report[0]=(PhotoView)findViewById(R.id.pv_report_1);
        pv_report[1]=(PhotoView)findViewById(R.id.pv_report_2);
        pv_report[2]=(PhotoView)findViewById(R.id.pv_report_3);
        pv_report[3]=(PhotoView)findViewById(R.id.pv_report_4);
        pv_report[4]=(PhotoView)findViewById(R.id.pv_report_5);
        pv_report[5]=(PhotoView)findViewById(R.id.pv_report_6);
        pv_report[6]=(PhotoView)findViewById(R.id.pv_report_7);
        pv_report[7]=(PhotoView)findViewById(R.id.pv_report_8);
        pv_report[8]=(PhotoView)findViewById(R.id.pv_report_9);
        pv_report[9]=(PhotoView)findViewById(R.id.pv_report_10);
        bt_login=(Button)findViewById(R.id.button1);
        bt_return=(Button)findViewById(R.id.button2);
        bt_login.setOnClickListener(login_OnClickListener); 
        bt_return.setOnClickListener(return_OnClickListener);
        findViewById(R.id.button3).setOnClickListener(checkDetail_OnClickListener);
        // A logged-in user sees their current user name on the button instead of the login label,
        // which matches the button opening UserUpdate rather than UserLogin.
        if(myApp.b_login==true)
        	bt_login.setText(myApp.s_CurUser);
        else
        	bt_login.setText(R.string.s_login);
        InitTextView();
	}
	private  View.OnClickListener return_OnClickListener = new  View.OnClickListener() {  		
    	    public void onClick(View v) {  
    	    	finish();
    	    }  
    	};
    	private  View.OnClickListener login_OnClickListener = new  View.OnClickListener() {  		
	    	    public void onClick(View v) {  
	    	    	// The tap is ignored when checkNetWorkStatus reports no network, so neither
	    	    	// target screen opens.
	    	    	if(myApp.netConnect.checkNetWorkStatus()==false) return;
	    	    	Intent intent=new Intent();    	    	        			
	    	    	if(myApp.b_login==false)
	    	    	{
	    	    		intent.setClass(ExpertInfo.this, UserLogin.class);    	    					    	    					    	    
	    	    	}
	    	    	else
	    	    	{    	    					    	    				
	    	    		intent.setClass(ExpertInfo.this, UserUpdate.class);    	    				
	    	    	}		    	    				
	    	    	startActivity(intent);
	    	    }  
	    	};
	    	private  View.OnClickListener checkDetail_OnClickListener = new  View.OnClickListener() {  		
    	    public void onClick(View v) {  
    	    	Intent intent=new Intent();    	    	        			
    			intent.setClass(ExpertInfo.this, SuppReport.class);
                startActivity(intent);
    	    }  
    	};
    	private void InitTextView()
    	{
    		// With no shared report, every label keeps its layout text and no image view is given
    		// a drawable.
    		if(myApp.rs!=null)
    		{
    			ReportStruct rs=myApp.rs;
    			tv_filename.setText("  数据文件名："+rs.firstfilename);
    			// GetDuration returns an empty string when either timestamp is missing, cannot be
    			// parsed, or the span is not positive, so this label can end with just its prefix.
    			tv_duration.setText("  数据采集持续时间："+GetDuration(rs.begintime,rs.endtime));
    			tv_time.setText("  数据分析时间："+rs.servicetime);
    			tv_hr.setText("  心率");
    			tv_HB_num.setText("  心搏总数："+rs.m_HB_num);
    			tv_HR_average.setText("平均心率："+rs.m_HR_average);
    			tv_HR_max.setText("  最高心率："+rs.m_HR_max);
    			tv_Intermission_long.setText("长RR间期："+rs.m_Intermission_long);
    			tv_HR_min.setText("  最低心率："+rs.m_HR_min);
    			tv_Max_StopTime.setText("");
    			tv_VPB.setText("  室性节律");
    			tv_VPB_num.setText("  早搏总数："+rs.m_SPB_num);
    			tv_VPB_speed.setText("室速总数："+rs.m_AT);
    			tv_VPB_2.setText("  二联率："+rs.m_SPB_2);
    			tv_VPB_3.setText("三联率："+rs.m_SPB_3);
    			tv_VPB_single.setText("  单发："+rs.m_SPB_1);
    			tv_VPB_double.setText("成对："+rs.m_SPB_double);
    			tv_VPB_long.setText("");
    			tv_VPB_short.setText("");
    			tv_SPB.setText("  室上性节律");
    			tv_SPB_num.setText("  早搏总数："+rs.m_VPB_num);
    			tv_SPB_speed.setText("室上速总数："+rs.m_VPB_speed);
    			tv_SPB_2.setText("  二联率："+rs.m_VPB_2);
    			tv_SPB_3.setText("三联率："+rs.m_VPB_3);
    			tv_SPB_single.setText("  单发："+rs.m_VPB_1);
    			tv_SPB_double.setText("成对："+rs.m_VPB_double);
    			tv_SPB_long.setText("");
    			tv_SPB_short.setText("");
    			tv_conclusion.setText("  结论(健康评估和专家报告)");
    			// The health evaluation and the guide text are joined on separate lines, each
    			// indented by four spaces.
    			tv_conclusion_show.setText("    "+rs.healthEvaluate+"\r\n    "+rs.healthGuide);
    			
    			BitmapDrawable[] imageDrawables=getBitmapDrawables(rs.imageData);
    			if(imageDrawables!=null)
    			{
    			// Stops at the smaller of the decoded count and maxPage, so pages beyond the image
    			// slots are ignored. For example, 12 images with a maxPage of 10 fill slots 0 to
    			// 9. A page whose bytes were empty passes a null drawable, which clears that view.
    			for(int i=0;i<Math.min(imageDrawables.length, rs.maxPage);i++)
    			{
    				pv_report[i].setImageDrawable(imageDrawables[i]);
    			}
    			}
    		}			
    	}
    	private BitmapDrawable[] getBitmapDrawables(byte[][] rdata)
    	{
    		BitmapDrawable[] imageDrawables=null;
    		// Null or empty input returns null, which InitTextView treats as having no images.
    		if(rdata!=null&&rdata.length>0)
    		{
    			Bitmap[] bitmaps=new Bitmap[rdata.length];
    			imageDrawables=new BitmapDrawable[rdata.length]; 			
    			for(int i=0;i<rdata.length;i++)
    			{
    				// Zero-length entries are skipped and stay null in the result, so each decoded
    				// image keeps the same index as its page.
    				if(rdata[i].length>0)
    				{
    					bitmaps[i]=BitmapFactory.decodeByteArray(rdata[i], 0, rdata[i].length);
    					imageDrawables[i]=new BitmapDrawable(getResources(), bitmaps[i]);
    				}
    			}
    		}
    		return imageDrawables;
    	}
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on first show and on every return, for example when coming back from UserLogin
		// without signing in. It closes this screen whenever the shared login flag is false.
		if(myApp.b_login==false)
			 finish();
	}
	// Formats the span between two "yyyy-MM-dd HH:mm:ss" timestamps as hours, minutes and seconds
	private String GetDuration(String begin,String end)
    {
    	String str_duration="";
    	if(begin!=null&&end!=null)
    	{
    		try {
	    		// Both timestamps are parsed with the same pattern, so their millisecond values
	    		// can be subtracted directly.
	    		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date cur_time = format.parse(begin);
				Date next_time = format.parse(end);
				long btime=cur_time.getTime();
		    	long span=next_time.getTime()-btime;    	    	
		    	// Only a positive span is formatted, so an end at or before the begin leaves the
		    	// empty string. Example: 3,725,000 ms becomes 3725 s, so hour = 3725/3600 = 1, min
		    	// = (3725-3600)/60 = 2, second = 3725-3600-120 = 5, giving 1时2分5秒.
		    	if(span>0)
		    	{
		    		span=span/1000;
		    		long hour,min,second;
		    		hour=span/3600;
		    		min=(span-3600*hour)/60;
		    		second=span-3600*hour-60*min;
		    		str_duration=hour+"时"+min+"分"+second+"秒";
		    	}
			} catch (ParseException e) {
				// A timestamp that does not match the pattern is logged here, and the method still
				// returns the empty string.
				e.printStackTrace();
			}
    	}
    	return str_duration;
    }
}
