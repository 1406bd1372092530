/*
 * Shows a supplementary report image. onCreate asks TcpService, using the token and the data
 * identifier, for the report data. When the call returns 1, it takes the image byte arrays,
 * decodes them into drawables and shows the first one. The summary button closes this screen. The
 * main button opens FunctionSel and leaves this screen on the stack.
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
import android.widget.ImageView;

public class SuppReport extends Activity {

	// 声明变量
	Button btn_summary;
	Button btn_main;
	ImageView iv_supp_report;
	String token = "YOUR_TOKEN";
	String data_sha = "e0bb59ced055c86f17f694612c0a3ae4c72364aa9c8b61c618f766a3";
	byte[][] imageBytes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_report_detail);

		btn_summary = (Button) findViewById(R.id.btn_summary);
		btn_main = (Button) findViewById(R.id.btn_main);
		btn_summary.setOnClickListener(summary_OnClickListener);
		btn_main.setOnClickListener(main_OnClickListener);
		
		iv_supp_report = (ImageView) findViewById(R.id.img_report_detail);
		//获取补充报告数据
		TcpService tcp = new TcpService();
		tcp.setToken(token);
		// The fetch runs synchronously inside onCreate; any result other than 1 leaves imageBytes
		// null and the image view unchanged.
		int iRet = tcp.getSuppReportData(data_sha);
		if(iRet == 1){
			imageBytes = tcp.getImageBytes();
		}
		if (imageBytes != null && imageBytes.length > 0) {
			BitmapDrawable[] bitmapDrawables = this.getBitmapDrawables(imageBytes);
			
			// Every array is decoded, but only the first page is displayed.
			iv_supp_report.setImageDrawable(bitmapDrawables[0]);
		}
		
	}

	private View.OnClickListener summary_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SuppReport.this.finish();
		}
	};

	private View.OnClickListener main_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent newIntent = new Intent();
			newIntent.setClass(SuppReport.this, FunctionSel.class);
			startActivity(newIntent);
		}
	};
	
	/**
	 * Returns one slot per input array; an empty array leaves its slot null, and
	 * BitmapFactory.decodeByteArray gives null for data it cannot decode.
	 */
	private BitmapDrawable[] getBitmapDrawables(byte[][] imgBytes) {
		
		Bitmap[] bitmaps = new Bitmap[imgBytes.length];
		BitmapDrawable[] bitmapDrawables = new BitmapDrawable[imgBytes.length];
		for (int i = 0; i < imgBytes.length; i++) {
			if (imgBytes[i].length > 0) {
				bitmaps[i] = BitmapFactory.decodeByteArray(imgBytes[i], 0,
						imgBytes[i].length);
				bitmapDrawables[i] = new BitmapDrawable(this.getResources(),
						bitmaps[i]);
			}
		}
		return bitmapDrawables;
	}
}
