/*
 * Supplies list rows for a list of MonitorReportOut entries, each showing the entry's
 * firstfilename and a read button whose background reflects its isRead value. Pressing a button
 * posts a message with the row position to the Handler given at construction, and a shared flag
 * lets only one message through until SetMsgHandler opens it again.
 */
package elrevan.Health365Mobile;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

public class ExpertAdapter extends BaseAdapter{
	List<MonitorReportOut> lmro;
	Context context;
	int cur_selected=-1;
	Handler mHandler;
	/**
	 * Gate shared by both click listeners: true lets the next click send a message, and it stays
	 * false after that until SetMsgHandler sets it again. The constructor starts it open.
	 */
	boolean b_handler;
	public ExpertAdapter(Context pContext,Handler handler,List<MonitorReportOut> _lmro)
	{
		lmro=_lmro;
		context=pContext;
		mHandler=handler;
		b_handler=true;
	}
	public void SetCurItem(int position)
	{
		cur_selected=position;
	}
	public void SetMsgHandler()
	{
		b_handler=true;
	}
	@Override
	public int getCount() {
		if(lmro!=null)
		return lmro.size();
		else
			return 0;
	}

	@Override
	public Object getItem(int position) {
		return lmro.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		 if(convertView==null)
		 {
			 holder = new ViewHolder();
				 convertView=LayoutInflater.from(context).inflate(R.layout.expertlist, null);
				 
				 holder.tv_filename=(TextView)convertView.findViewById(R.id.textView1);
				 holder.bt_read=(Button) convertView.findViewById(R.id.button1);
				 convertView.setTag(holder);
		 }
		 else{
			 holder= (ViewHolder)convertView.getTag();
		 }
		holder.tv_filename.setText(lmro.get(position).firstfilename);
		// The position is stored on the button because the one shared listener needs it to know
		// which row was pressed. It is rewritten on every bind because a recycled button still
		// carries an old row's position.
		holder.bt_read.setTag(position);
		holder.bt_read.setOnClickListener(read_OnClickListener);
			// Only an isRead of exactly 6 picks the readed drawable, and every other value picks
			// unread. Both branches set a background, so a recycled button never keeps the
			// previous row's look.
			if(lmro.get(position).isRead==6)
			holder.bt_read.setBackgroundResource(R.drawable.readed);
			else
			holder.bt_read.setBackgroundResource(R.drawable.unread);	
		return convertView;
	}
	 public final class ViewHolder{
		  public TextView tv_filename;
		  public Button bt_read;
		} 
	 private  View.OnClickListener read_OnClickListener = new  View.OnClickListener() {  
    	    public void onClick(View v) {  
    	    	if(b_handler!=true) return;
    	    	// Closing the gate before sending drops any further taps until the owner calls
    	    	// SetMsgHandler.
    	    	b_handler=false;
    	    	Integer value=(Integer)v.getTag();
    	    	// The message carries the row position in arg1.
    	    	mHandler.obtainMessage(Expert.MESSAGE_ITEM_READ, value.intValue(), 0).sendToTarget();
    	    }  
    	};
    	private  View.OnClickListener del_OnClickListener = new  View.OnClickListener() {  
    	    public void onClick(View v) {  
    	    	if(b_handler!=true) return;
    	    	b_handler=false;
    	    	Integer value=(Integer)v.getTag();
    	    	mHandler.obtainMessage(Expert.MESSAGE_ITEM_DELE, value.intValue(), 0).sendToTarget();
    	    }  
    	};
}
