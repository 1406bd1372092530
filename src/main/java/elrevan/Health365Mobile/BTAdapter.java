/*
 * Binds a list of Bluetooth device names to rows that show a connected or unconnected label and a
 * connect or disconnect button. The owning screen sets which row index is connected and whether a
 * connection is in progress. Button clicks are not acted on here but forwarded to the screen's
 * Handler as message 3 (connect the row) or 4 (disconnect), each carrying the row index under
 * BTChoice.DEVICE_NO.
 */
package elrevan.Health365Mobile;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class BTAdapter extends BaseAdapter{

	private LayoutInflater mInflater;
	private List<String> mData;
	private final Handler mHandler;
	private Context context;
	/**
	 * Row index shown as connected; -1 marks none, so no row matches.
	 */
	private int new_Conn=-1;
	private int old_conn=-1;
	/**
	 * True while a connection attempt runs; row buttons then only show a wait toast.
	 */
	private boolean b_conning;

	public BTAdapter(Context context,List<String> mData_btlist,Handler mHandler)
	{
		b_conning=false;
		mInflater=LayoutInflater.from(context);
		// Keeps the caller's list itself, so later additions show after notifyDataSetChanged.
		mData=mData_btlist;
		this.mHandler=mHandler;
		this.context=context;
	}
	
	public void set_ConnDevice(int select)
	{
		new_Conn=select;
		
	}

	public void set_ConnState(boolean state)
	{
		b_conning=state;
	}
	/**
	 * 获取数量
	 * <p>Function: getCount</p>
	 * @see android.widget.Adapter#getCount()
	 */
	public int getCount()
	{
		if(mData!=null)
			return mData.size();
		else
			return 0;
	}

	/**
	 * 获取项目信息
	 * <p>Function: getItem</p>
	 * @see android.widget.Adapter#getItem(int)
	 */
	public Object getItem(int position)
	{
		return mData.get(position);
	}

	/**
	 * 获取ID
	 * <p>Function: getItemId</p>
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * 添加和按钮点击响应
	 * <p>Function: getView</p>
	 * @see android.widget.Adapter#getView(int, View, ViewGroup)
	 */
	
	public View getView(final int selectID, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		
	    // Inflates a row only when no recycled view is given; the ViewHolder stored as the tag
	    // avoids repeating findViewById on reused rows.
	    if (convertView == null)
	    {
	    	holder=new ViewHolder();
	    	convertView = mInflater.inflate(R.layout.bluetoothlist, null);
	    	holder.title=(TextView)convertView.findViewById(R.id.textView1);
	    	holder.info=(TextView)convertView.findViewById(R.id.textView2);
	    	holder.viewBtn = (Button)convertView.findViewById(R.id.button1);
	    	convertView.setTag(holder);
	    }
	    else
	    {
	    	holder=(ViewHolder)convertView.getTag();
	    }
    	holder.title.setText(mData.get(selectID));
	    // E.g. with new_Conn 2, row 2 reads as connected with a disconnect button, and every other
	    // row reads as unconnected with a connect button.
	    if(selectID==new_Conn)
	    {
	    	holder.info.setText("已连接");
	    	holder.viewBtn.setText("断开");    		
	    }
	    else
	    {
	    	holder.info.setText("未连接");
	    	holder.viewBtn.setText("连接");
	    }
	    
	    
	    // A new listener is set on every bind because recycled rows change position, and each
	    // listener must send the index of the row it now shows.
	    holder.viewBtn.setOnClickListener(new OnClickListener() {

	        public void onClick(View v) {
	        	

	        	if(b_conning==true)
	        	{
		        	Toast.makeText(context, "当前正在连接，请稍候！", Toast.LENGTH_SHORT).show();
	        		return;
	        	}
	        	if(new_Conn!=selectID)
	        	{
	        		Message msg = mHandler.obtainMessage(3);
	        		Bundle bundle = new Bundle();
	        		bundle.putInt(BTChoice.DEVICE_NO, selectID);
	        		msg.setData(bundle);
	        		mHandler.sendMessage(msg);
	        	}
	        	else
	        	{
	        		Message msg = mHandler.obtainMessage(4);
	        		Bundle bundle = new Bundle();
	        		bundle.putInt(BTChoice.DEVICE_NO, selectID);
	        		msg.setData(bundle);
	        		mHandler.sendMessage(msg);
	        	}

	        }
	    });
	    
	    return convertView;
	  }
	  
	  /**
	   * 项目ViewHolder
	 * <p>Type: ViewHolder</p>
	   */
	public final class ViewHolder {
		  public TextView title;
		  public TextView info;
		  public Button viewBtn;
		}
}
