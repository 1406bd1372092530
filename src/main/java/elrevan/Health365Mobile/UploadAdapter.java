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

/**
 * List adapter with one row per local ECG file: the file name, an upload button (what 1) and a
 * delete button (what 0), each reporting the row position in arg1. The row being uploaded shows
 * a stop button.
 */
public class UploadAdapter extends BaseAdapter {
	List<String> filenames;
	Context context;
	int cur_selected = -1;
	Handler mHandler;
	/**
	 * Click gate as in ExpertAdapter: a click clears it until SetMsgHandler sets it again.
	 */
	boolean b_handler;

	public UploadAdapter(Context pContext, Handler handler, List<String> _filenames) {
		filenames = _filenames;
		context = pContext;
		mHandler = handler;
		b_handler = true;
	}

	public void SetCurItem(int position) {
		cur_selected = position;
	}

	public void SetMsgHandler() {
		b_handler = true;
	}

	@Override
	public int getCount() {
		return filenames != null ? filenames.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return filenames.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.uploadlist, null);
		TextView tv_filename = (TextView) convertView.findViewById(R.id.textView1);
		Button bt_upload = (Button) convertView.findViewById(R.id.button1);
		Button bt_dele = (Button) convertView.findViewById(R.id.button2);
		tv_filename.setText(filenames.get(position));
		bt_upload.setText(position == cur_selected ? "停止" : "上传");
		bt_upload.setTag(position);
		bt_dele.setTag(position);
		bt_upload.setOnClickListener(new ClickListener(Upload.MESSAGE_ITEM_UPLOAD));
		bt_dele.setOnClickListener(new ClickListener(Upload.MESSAGE_ITEM_DELE));
		return convertView;
	}

	private class ClickListener implements View.OnClickListener {
		private final int what;

		ClickListener(int what) {
			this.what = what;
		}

		public void onClick(View v) {
			if (!b_handler)
				return;
			b_handler = false;
			mHandler.obtainMessage(what, (Integer) v.getTag(), 0).sendToTarget();
		}
	}
}
