/*
 * Sends the app's account, report and upload requests to one remote service and posts every
 * outcome to an Android Handler as a message code. Each public request method checks the shared
 * `state` field and the network, then starts a named worker thread and returns at once. The worker
 * builds a GET URL carrying the session token, parses the JSON reply and sets `state` back to idle
 * when it ends. Only one request runs at a time, because a start method refuses while `state` is
 * not idle. The token is set only by the login worker and is sent by all later requests. Report
 * page downloads and resumable file uploads use a raw TCP socket instead. On that socket each
 * frame is a 64-byte little-endian header followed by a Deflate-compressed body.
 */
package elrevan.Health365Mobile;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import pojo.FileDownReqBody;
import pojo.PaintInfo;
import pojo.TcpResponse;

public class WebService {
	/**
	 * Request states: 0 means idle, positive values name the request in flight, and the negative
	 * values are results that the start methods return to their caller.
	 */
	private static final int STATE_NONET = -1;
	private static final int STATE_NONE = 0;
	private static final int STATE_SENDING = 1;
	private static final int STATE_LOGIN = 2;
	private static final int STATE_REGISTER= 3;
	private static final int STATE_QUERYFILE = 4;
	private static final int STATE_QUERYUSERINFO = 5;
	private static final int STATE_UPDATEUSERINFO = 6;
	private static final int STATE_UPDATEPSW = 7;
	private static final int STATE_ADDMONITORDATA = 9;
	private static final int STATE_QUERYREPORTLIST = 11;
	private static final int STATE_QUERYREPORTDETAIL = 12;
	private static final int STATE_BINDPRODUCT = 13;
	private static final int STATE_SUCCESS = -2;
	
	private static final int SOCKET_ERROR = -1;
	/**
	 * Command byte for a TCP frame header, written right after the token. DOWN is used for report
	 * page reads in loadPack and UP for upload frames in SendFileThread.
	 */
	private static final int TCPCMD_DOWN = 0x01;
	private static final int TCPCMD_UP = 0x02;
	
	/**
	 * TCP port for both socket paths. The HTTP requests use the port given in URL instead.
	 */
	static public final int sockPort = 9091;
	
	/**
	 * Page images of the report last fetched by loadReportPages, one array per page. pageNum holds
	 * their count, read from the first 4 bytes of the report file.
	 */
	private byte[][] imageBytes;
	private int pageNum;
	
	public byte[][] getImageBytes() {
		return imageBytes;
	}
	public void setImageBytes(byte[][] imageBytes) {
		this.imageBytes = imageBytes;
	}

	public int getPageNum() {
		return pageNum;
	}
	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	/**
	 * Shared by uploads and report downloads. It is opened lazily and kept alive between calls,
	 * and it is set to null after an I/O failure so that the next call reconnects.
	 */
	Socket socket;
	/**
	 * Session token taken from the login reply's "tk" field. Later URLs send it as tk=, TCP frames
	 * start with its bytes, and logs replace it with "***".
	 */
	String token;
		
	/**
	 * Base URL for every HTTP request. Each worker appends its endpoint name and query string.
	 */
	static public final String URL = "http://www.vendor.example:9090/api/";
	/**
	 * Host name resolved for the TCP connections. SERVICE_IP stays empty until GetHostAddress
	 * succeeds, and SendFileThread connects to that address.
	 */
	private String SERVICE_NAME = "www.vendor.example";
	private String SERVICE_IP ="";
	
	private Handler mHandler;
	
	/**
	 * Blocking DNS lookup that stores the textual address in SERVICE_IP. It returns false on any
	 * exception or empty result and then leaves SERVICE_IP unchanged. It is called from
	 * SendFileThread, off the main thread.
	 */
	public boolean GetHostAddress() {
		try {
			InetAddress mAdress = InetAddress.getByName(SERVICE_NAME);
			String _HostAddress = mAdress.getHostAddress();
			if (null ==_HostAddress || 0==_HostAddress.length()) {
				return false;
			} else {
				SERVICE_IP = _HostAddress;
				return true;
			}
		} catch (Exception e) {
			e.getMessage();
			return false;
		}
	}
		
	/**
	 * Marker for the one request in flight. The start methods only launch a worker when this is
	 * STATE_NONE, and every worker thread writes STATE_NONE back when it finishes or fails.
	 */
	private int state = STATE_NONE;
	
	private ConnectivityManager cwjManager;
	
	/**
	 * mHandler is used only by checkNetWorkStatus to report a missing network. Each request method
	 * passes its own handler to its worker.
	 */
	public WebService(Handler handler, ConnectivityManager cm)
	{
		cwjManager = cm;
		mHandler = handler;
	}
	
	/**
	 * Points every worker object created so far, running or finished, at a new handler, for
	 * example when the screen that owned the old one is replaced. mHandler itself is not changed.
	 */
	public void SetHandler(Handler handler) {
		if (sendFileThread != null) sendFileThread.setHandler(handler);
		if (loginThread != null) loginThread.setHandler(handler);
		if (registerThread != null) registerThread.setHandler(handler);
		if (queryUserInfoThread != null) queryUserInfoThread.setHandler(handler);
		if (updateUserInfoThread != null) updateUserInfoThread.setHandler(handler);
		if (updatePasswordThread != null) updatePasswordThread.setHandler(handler);
		if (queryFileThread != null) queryFileThread.setHandler(handler);
		if (bindProductThread != null) bindProductThread.setHandler(handler);
		if (addMonitordataThread != null) addMonitordataThread.setHandler(handler);
		if (queryReportListThread != null) queryReportListThread.setHandler(handler);
		if (queryReportDetailThread != null) queryReportDetailThread.setHandler(handler);
		
	}
	
	/**
	 * Returns true only when an active network exists, is available and is CONNECTED. Otherwise it
	 * posts message 0 to mHandler, so every STATE_NONET returned by a start method comes with that
	 * message.
	 */
	public boolean checkNetWorkStatus()	{
		// 网络连接情况
		boolean netStatus = false;
		// 获取手机所有连接管理对象
		ConnectivityManager cwjManager = this.cwjManager;
		// 获取网络连接管理的对象
		NetworkInfo info = cwjManager.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no default network exists, so the null check must
		// come before any other use.
		if (info != null && info.isAvailable())
		{

			// 判断当前网络是否已经连接
			if (info.getState() == NetworkInfo.State.CONNECTED)
			{
				netStatus = true;
			}
		}

		if(netStatus == false){
			mHandler.obtainMessage(0).sendToTarget();
		}

		return netStatus;
	}
		
	private SendFileThread sendFileThread = null;
	/**
	 * Starts an upload and returns STATE_SUCCESS. Progress and the result then arrive as messages
	 * 40, 38, 3, 2 or 37. Unlike the other start methods, this one refuses only when state is busy
	 * and an upload thread object already exists.
	 */
	public int sendfile(String datahash, String filepath, Handler handler)
	{
		if(state!=STATE_NONE && sendFileThread != null) return state;
		if(!checkNetWorkStatus())
			return STATE_NONET;
		
		sendFileThread = null;

		sendFileThread = new SendFileThread(datahash, filepath, handler);
		sendFileThread.setName("SENDFILE");
		state = STATE_SENDING;
		sendFileThread.start();
		return STATE_SUCCESS;
	}
	
	/**
	 * Asks the running upload to stop by clearing its flag. The loop sees the cleared flag only
	 * after the current block. The reference is dropped and state becomes idle at once, before the
	 * thread has exited.
	 */
	synchronized public void stopSendFile()	{
	    if (state == STATE_SENDING){
	    	if (sendFileThread != null) 
	    		sendFileThread.cancel();
		}
		sendFileThread = null;
		state = STATE_NONE;
	}
	
	private LoginThread loginThread = null;
	/**
	 * Starts the two-step login. The result arrives as message 1 with a LoginMsgPad, or message 26
	 * with a text.
	 */
	synchronized public int login(Handler handler, int monitorid, String password)
	{
		if(state != STATE_NONE) return state;
		if(!checkNetWorkStatus())
			return STATE_NONET;

		loginThread = null;
		loginThread = new LoginThread(handler, monitorid, password);
		loginThread.setName("LOGIN");
		state = STATE_LOGIN;
		loginThread.start();
		return STATE_SUCCESS;
	}
	
	private RegisterThread registerThread = null;
	/**
	 * Starts registration. Success is message 5 carrying the server's "lc" value, and failure is
	 * message 27.
	 */
	synchronized public int register(Handler handler, String fullname, String idcard, String telephonenum, String password, String sex, String email)
	{
		if(state != STATE_NONE) return state;
		if(!checkNetWorkStatus())
			return STATE_NONET;
		registerThread = null;
		registerThread = new RegisterThread(handler, fullname, email, telephonenum, password, sex, idcard);
		registerThread.setName("REGISTER");		
		state = STATE_REGISTER;
		registerThread.start();
		return STATE_SUCCESS;
	}
	
	private QueryUserInfoThread queryUserInfoThread = null;
	/**
	 * Starts a profile query. The server finds the user from the token, and the answer is message
	 * 7 with a UserInfo or message 8 with a text.
	 */
	synchronized public int queryUserInfo(int userId, Handler handler)
	{
		if (state != STATE_NONE) return state;
		if(!checkNetWorkStatus())
			return STATE_NONET;
		queryUserInfoThread = null;
		queryUserInfoThread = new QueryUserInfoThread(handler, userId);
		queryUserInfoThread.setName("QUERYUSERINFO");
		state = STATE_QUERYUSERINFO;
		queryUserInfoThread.start();
		return STATE_SUCCESS;
	}
	private UpdateUserInfoThread updateUserInfoThread = null;
	/**
	 * Starts a profile update of name and phone. The answer is message 9 on success or message 10
	 * with a text.
	 */
	synchronized public int updateUserInfo(Handler handler, int userId, String fullname, String email, String telephonenum)
	{
		if (state != STATE_NONE) return state;
		if(!checkNetWorkStatus())
			return STATE_NONET;
		updateUserInfoThread = null;
		updateUserInfoThread = new UpdateUserInfoThread(handler, userId, fullname, email, telephonenum);
		updateUserInfoThread.setName("UPDATEUSERINFO");
		state = STATE_UPDATEUSERINFO;
		updateUserInfoThread.start();
		return STATE_SUCCESS;
	}
	
	private UpdatePasswordThread updatePasswordThread = null;
	/**
	 * Starts a password change. The answer is message 11 on success or message 12 with a text.
	 */
	synchronized public int updatePassword(Handler handler, int userId, String oldpass, String newPass)
	{
		if (state != STATE_NONE) return state;
		if(!checkNetWorkStatus())
			return STATE_NONET;
		updatePasswordThread = null;
		updatePasswordThread = new UpdatePasswordThread(handler, userId, oldpass, newPass);
		updatePasswordThread.setName("UPDATEPSW");
		state = STATE_UPDATEPSW;
		updatePasswordThread.start();
		return STATE_SUCCESS;
	}
	
	private QueryFileThread queryFileThread = null;
	/**
	 * Starts a file query. Its worker answers with message 6 without contacting the server.
	 */
	synchronized public int queryFile(Handler handler, int datatype, int datasize, String equipmentid)
	{
		if (state != STATE_NONE) return state;
		if(!checkNetWorkStatus())
			return STATE_NONET;
		queryFileThread = null;
		queryFileThread = new QueryFileThread(handler, datatype, datasize, equipmentid);
		queryFileThread.setName("QUERYFILE");
		state = STATE_QUERYFILE;
		queryFileThread.start();
		return STATE_SUCCESS;
	}
	
	private BindProductThread bindProductThread = null;
	/**
	 * Starts binding an equipment code to the logged-in account. The answer is message 24 or
	 * message 25 with a text.
	 */
	synchronized public int bindProduct(Handler handler, int datatype, int datasize, String equipmentcode)
	{
		if (state != STATE_NONE) return state;
		if(!checkNetWorkStatus())
			return STATE_NONET;
		bindProductThread = null;
		bindProductThread = new BindProductThread(handler, datatype, datasize, equipmentcode);
		bindProductThread.setName("BINDPRODUCT");
		state = STATE_BINDPRODUCT;
		bindProductThread.start();
		return STATE_SUCCESS;
	}
	
	private AddMonitordataThread addMonitordataThread = null;
	/**
	 * Starts registering an upload's metadata. Message 13 carries the server's "ds" value and
	 * message 36 a failure text.
	 */
	synchronized public int addMonitordata(Handler handler, int datatype, String equipmentcode, String dataname, int datasize,String datastarttime, String dataendtime, String username, String userage, String city, String phone, int communitytype, int usergender)
	{
		if (state != STATE_NONE) return state;
		if(!checkNetWorkStatus())
			return STATE_NONET;
		addMonitordataThread = null;
		addMonitordataThread = new AddMonitordataThread(handler, datatype, equipmentcode, dataname, datasize,	datastarttime, dataendtime, username, userage, city, phone, communitytype, usergender);
		addMonitordataThread.setName("ADDMONITORDATA");
		state = STATE_ADDMONITORDATA;
		addMonitordataThread.start();
		return STATE_SUCCESS;
	}
	
	private QueryReportListThread queryReportListThread = null;
	/**
	 * Starts a report list query. The answer is message 19 with a list or message 20 with a text.
	 */
	synchronized public int queryReportlist(   Handler handler, int datatype, String isread, int sec, String keyword, String begintime, String endtime,int pagenum,int pagesize)
    {
		if (state != STATE_NONE) return state;
		if(!checkNetWorkStatus())
			return STATE_NONET;
		queryReportListThread = null;
		queryReportListThread = new QueryReportListThread( handler,  datatype,  isread,  sec, keyword,  begintime,  endtime, pagenum, pagesize);
		queryReportListThread.setName("QUERYREPORTLIST");
		state = STATE_QUERYREPORTLIST;
		queryReportListThread.start();
    	return STATE_SUCCESS;
	}

	private QueryReportDetailThread queryReportDetailThread = null;
	/**
	 * Starts a report detail query. The answer is message 22 with a ReportStruct, including its
	 * page images, or message 23 with a text.
	 */
	synchronized public int queryReportDetail(   Handler handler, String datasha, int reporttype)
    {
       if (state != STATE_NONE) return state;
       if(!checkNetWorkStatus())
          return STATE_NONET;
      queryReportDetailThread = null;
      queryReportDetailThread = new QueryReportDetailThread( handler,  datasha,  reporttype);
      queryReportDetailThread.setName("QUERYREPORTDETAIL");
      state = STATE_QUERYREPORTDETAIL;
      queryReportDetailThread.start();
       return STATE_SUCCESS;
   }

	// 下载报告文件（类型3）：页数、各页位置和长度、各页图像
	byte[][] loadReportPages(String datasha) throws IOException {
		// Runs on the calling worker thread, resolves the host anew on each call and blocks until
		// all pages have arrived.
		String hostName = SERVICE_NAME;			
		String hostAddress = java.net.InetAddress.getByName(hostName).getHostAddress();	
			
		TcpResponse res = null;
		
		// An existing socket is reused, so this request shares the connection with any earlier
		// upload or download.
		if (socket==null){
			socket = new Socket(hostAddress,sockPort);
			System.out.println("Connected to the remote server\nRequest image data ...");
			socket.setKeepAlive(true);
		}
					
		//##get files' numbers
		FileDownReqBody reqBody = new FileDownReqBody();
		// File type 3, position 0, size 4: the first request reads only the page count.
		reqBody.setDataSha(datasha);
		reqBody.setFileType(3);
		reqBody.setDataPos(0);
		reqBody.setDataSize(4);  // the first 4 bytes hold the number of pages
		res = loadPack(TCPCMD_DOWN, reqBody);
		byte[] rcvdBuf = res.getBodyBufRes().array();
		// The count is little-endian: for example, the bytes 03 00 00 00 give 3 pages.
		pageNum = bytesToInt(rcvdBuf);
		System.out.println("Total number of pages: "+pageNum);
		System.out.println("Server response: "+ new String(rcvdBuf, 0, rcvdBuf.length));
		
		//##get files' paint information
		reqBody = new FileDownReqBody();
		reqBody.setDataSha(datasha);
		reqBody.setFileType(3);
		reqBody.setDataPos(QueryReportDetailThread.PAINT_PAGE_NUM);  // skip the first 4 bytes
		reqBody.setDataSize(pageNum*8);  // 8 bytes for each page, can store paint information.
		res = loadPack(TCPCMD_DOWN, reqBody);
		rcvdBuf = res.getBodyBufRes().array();
		PaintInfo[] paintInfo = new PaintInfo[pageNum];
		for (int c=0; c< pageNum; c++) {
			paintInfo[c] = new PaintInfo();
			// Entry c holds the page's position in bytes c*8 to c*8+3 and its length in bytes
			// c*8+4 to c*8+7. For c=1 these are bytes 8 to 11 and 12 to 15.
			paintInfo[c].setPos(bytesToInt(Arrays.copyOfRange(rcvdBuf, c*8, c*8+4)));
			paintInfo[c].setLen(bytesToInt(Arrays.copyOfRange(rcvdBuf, c*8+4, c*8+8)));
			        System.out.println(paintInfo[c]);
		}
							
		//##get each page's binary data
		imageBytes=new byte[pageNum][];
		for (int c=0; c< pageNum; c++) {
			imageBytes[c] = new byte[paintInfo[c].getLen()];
			reqBody = new FileDownReqBody();
			reqBody.setDataSha(datasha);
			reqBody.setFileType(3);
			reqBody.setDataPos(paintInfo[c].getPos());
			reqBody.setDataSize(paintInfo[c].getLen());
			
			res = loadPack(TCPCMD_DOWN, reqBody);
			// resCode is 1 only when loadPack has read and inflated the whole body. Any other page
			// aborts with an IOException, which QueryReportDetailThread reports as message 23.
			if (res.getResCode()==1) {
				rcvdBuf = res.getBodyBufRes().array();
				imageBytes[c]= rcvdBuf;
			}
			else
				throw new IOException("report page " + (c+1) + " not received");
			System.out.println("Page "+(c+1)+": "+imageBytes[c].length+" bytes");
		}
		return imageBytes;
	}

	// 用户输入的查询参数按UTF-8编码
	private static String encode(String value) {
		// Percent-encodes a query value as UTF-8. UTF-8 is a charset every Java platform must
		// support, so the fallback that returns the raw value is not expected to run.
		try {
			return java.net.URLEncoder.encode(value, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Performs one blocking GET through a new DefaultHttpClient. Spaces are replaced with %20
	 * because values appended without encode may contain them, and HttpGet rejects a string that
	 * is not a valid URI. The callers catch any exception this throws.
	 */
	private static HttpResponse connServerForResult(String strUrl) throws IOException {
		HttpGet httpRequest = new HttpGet(strUrl.replace(" ", "%20"));
		HttpClient httpclient = new DefaultHttpClient();
		HttpResponse httpResponse = httpclient.execute(httpRequest);
		return httpResponse;
	}
	
	/**
	 * Fetches a report's fields by data hash over HTTP, then its page images over TCP through
	 * loadReportPages, and posts both together as message 22.
	 */
	private class QueryReportDetailThread extends Thread {
		String datasha;
		Handler handler;
		byte[][] imageBytes = null;
		int imgServiceResult = 0;
		TcpService imgService = null;
		
		private static final int BLOCK_SIZE=720720;  // unit: byte
		private static final int REQBODY_SIZE=720788;  // unit: byte	
		/**
		 * Byte offset where the paint table starts in the report file. It equals the size of the
		 * leading page-count field.
		 */
		private static final int PAINT_PAGE_NUM = 4;
		
	public QueryReportDetailThread(Handler handler, String datasha, int reporttype) {
			this.datasha = datasha;
			this.handler = handler;
		}

		public void setHandler(Handler handler) {
			this.handler = handler;
		}
		
		@Override
		public void run() {
			String strUrl = URL + "reportquery?tk=" + token 
					  +  "&ds="+datasha;
			
			Log.i("upload","QueryReportDetail_URL="+strUrl.replace("tk=" + token, "tk=***"));
			HttpResponse httpResponse = null;
			try {
				httpResponse = connServerForResult(strUrl);
				if(httpResponse.getStatusLine().getStatusCode()==200){
					String retStr = EntityUtils.toString(httpResponse.getEntity());
					JSONObject jsonObject = new JSONObject(retStr);
					
					// Every worker follows the same reply rule: a nonzero "en" means the server
					// rejected the request, and "msg" carries the text that is posted.
					if (jsonObject.getInt("en")!=0){
						if (handler!=null)
							handler.obtainMessage(23, jsonObject.getString("msg")).sendToTarget();
					}
					else{					
						ReportStruct report = new ReportStruct();
						JSONArray retlist = jsonObject.getJSONArray("vl");
						// Only the first element of the "vl" array is read. An empty array throws,
						// and the catch then reports message 23.
						JSONObject jsonbj = retlist.getJSONObject(0);
										
						report.fullname= jsonbj.getString("un");
						
						report.begintime = jsonbj.getString("dst");			
						report.endtime = jsonbj.getString("det");
						report.servicetime = jsonbj.getString("rt");
						
						report.equipmentid =  jsonbj.getString("ec");						
						report.firstfilename = jsonbj.getString("dn");
						report.birthday = jsonbj.getString("ag");
						// The heart-rate type comes from a fixed input, not from the reply.
						report.m_HR_type = CommFunction.TransformHRType("1");						
						report.m_HB_num = jsonbj.getString("hbc");
						report.m_HR_average = jsonbj.getString("hra");
						report.m_HR_max = jsonbj.getString("hrm");
						report.m_HR_min = jsonbj.getString("hrmi");
						report.m_Intermission_long = jsonbj.getString("lpc");
						// The sum of the integer fields "hrv" and "hrsv", turned into text. For
						// example, 4 and 7 give "11". These two fields are also stored separately
						// as m_SPB_num and m_VPB_num.
						report.m_PB_num = jsonbj.getInt("hrv")+jsonbj.getInt("hrsv")+"";
						report.m_VPB_num = jsonbj.getString("hrsv");
						report.m_VPB_1 = jsonbj.getString("svpb");
						report.m_VPB_2 = jsonbj.getString("svb");
						report.m_VPB_3 = jsonbj.getString("svt");
						report.m_VPB_double = jsonbj.getString("svc");
						report.m_VPB_speed = jsonbj.getString("svtc");
						
						report.m_SPB_num = jsonbj.getString("hrv");
						report.m_SPB_1 = jsonbj.getString("vpb");
						report.m_SPB_2 = jsonbj.getString("vb");
						report.m_SPB_3 = jsonbj.getString("vt");
						report.m_SPB_double = jsonbj.getString("vc");
						report.m_AT = jsonbj.getString("vtc");
						
						report.healthEvaluate = jsonbj.getString("ea");
						report.healthGuide = jsonbj.getString("hg");
			
						// Pages are downloaded only when a handler exists to receive them.
						// loadReportPages either returns the filled array or throws, so a failed
						// page ends up as message 23 from the catch.
						if (handler!=null){		
							imageBytes = loadReportPages(datasha);

									
							//##if image files received successfully
							if (imageBytes != null) {
								report.imageData = imageBytes;
								handler.obtainMessage(22,report).sendToTarget();
							}
							
						}
					}
				}
				else{
					if (handler!=null)
						handler.obtainMessage(23, "服务器处理失败").sendToTarget();
				}
				
			} catch (Exception e) {
				if (handler!=null)
					handler.obtainMessage(23, "服务器处理失败").sendToTarget();
			} 
			
			// Runs after every outcome, including exceptions, so the next request can start.
			state = STATE_NONE;
		}
		
	}
	
	private class QueryReportListThread extends Thread {
		String isread;
		String begintime;
		String endtime;
		int pagenum; 
		int pagesize; 
		Handler handler;
		
		public QueryReportListThread(Handler handler, int datatype, String isread, int sec, String keyword, String begintime, String endtime,int pagenum,int pagesize) {
			this.handler = handler;
			// The read-status filter is sent with "0000" appended. For example, "1" is sent as
			// rs=10000.
			this.isread = isread + "0000";
			this.begintime = begintime;
			this.endtime = endtime;
			this.pagenum = pagenum;
			this.pagesize = pagesize;
		}
	
		public void setHandler(Handler handler) {
			this.handler = handler;
		}
	
		@Override
		public void run() {		
			// Ordering and sort key are fixed to od=0 and srt=rt. pg and ppg select the page and
			// the page size.
			String strUrl = URL + "reportlistquery?tk=" + token 
							+ "&rs="+isread + "&pg=" +pagenum + "&ppg=" +pagesize + "&od=0&srt="+"rt"
							;
			
			// This log line is written before the optional time bounds are added, so it does not
			// show st or et.
			Log.i("UPLOAD", "strUrl="+strUrl.replace("tk=" + token, "tk=***"));
			
			// The time bounds are appended raw, only when given. Spaces in them become %20 in
			// connServerForResult.
			if(begintime!=null)
				strUrl += "&st="+ begintime;
			
			if(endtime!=null)
				strUrl += "&et="+ endtime;
				
			HttpResponse httpResponse = null;
			
			try {
				httpResponse = connServerForResult(strUrl);
				if(httpResponse.getStatusLine().getStatusCode()==200){
					String retStr = EntityUtils.toString(httpResponse.getEntity());
					JSONObject jsonObject = new JSONObject(retStr);
					if (jsonObject.getInt("en")!=0){
						if (handler!=null)
							handler.obtainMessage(20, jsonObject.getString("msg")).sendToTarget();
					}
					else{					
						List<MonitorReportOut> reportList = new ArrayList<MonitorReportOut>();
						int cu = jsonObject.getInt("cu");
						// With a total count "cu" of 0, no entry is added, so message 19 carries
						// an empty list.
						if (cu == 0) {
							MonitorReportOut temp = new MonitorReportOut();
							temp.count = 0;
						} 
						else {
							JSONArray retlist = jsonObject.getJSONArray("vl");
							
							MonitorReportOut temp;								
							// Each entry records the total count "cu" alongside its own fields.
							// Both status and isRead come from the same "rs" value.
							for (int i = 0; i < retlist.length(); ++i) {
								temp = new MonitorReportOut();
								temp.count = cu;
								temp.status = retlist.getJSONObject(i).getInt("rs");
								temp.isRead = retlist.getJSONObject(i).getInt("rs");
								temp.firstfilename = retlist.getJSONObject(i).getString("dn");
								temp.datatype = retlist.getJSONObject(i).getInt("dt");
								temp.starttime = retlist.getJSONObject(i).getString("dst");
								temp.sec = retlist.getJSONObject(i).getInt("dct");
								temp.servicetime = retlist.getJSONObject(i).getString("rt");	
								temp.datasha = retlist.getJSONObject(i).getString("ds");
								reportList.add(temp);
							}
						}
						
						if (handler!=null)
							handler.obtainMessage(19, reportList).sendToTarget();
					}
				}
				else{
					if (handler!=null)
						handler.obtainMessage(20, "服务器处理失败").sendToTarget();
				}
				
			} catch (Exception e) {
				if (handler!=null)
					handler.obtainMessage(20, "服务器处理失败").sendToTarget();
			} 
			
			state = STATE_NONE;
		}	
	}
	
	/**
	 * Registers an upload's metadata with the server and posts the "ds" value from the reply as
	 * message 13.
	 */
	private class AddMonitordataThread extends Thread {
		String datatype;
		String equipmentcode;
		String dataname;
		String datastarttime;
		String dataendtime; 
		int datasize;
		String username;
		String userage; 
		String city;
		String phone;
		int  committype;
		int  usergender;
		Handler handler;
		
		public AddMonitordataThread(Handler handler, int datatype, String equipmentcode, String dataname, int datasize,String datastarttime, String dataendtime, String username, String userage, String city, String phone, int committype, int usergender) {
			this.handler = handler;
			// The data type is kept as decimal text for the URL.
			this.datatype = "" + datatype;
			this.equipmentcode=equipmentcode;
			this.dataname=dataname;
			this.datasize=datasize;
			this.datastarttime=datastarttime;
			this.dataendtime=dataendtime;
			this.username=username;
			this.userage=userage;
			this.city=city;
			this.phone=phone;
			this.committype=committype;
			this.usergender=usergender;
		}
	
		public void setHandler(Handler handler) {
			this.handler = handler;
		}
	
		@Override
		public void run() {		
			// The required fields are appended raw. The optional user fields below go through
			// encode.
			String strUrl = URL + "datahashidnew?tk=" + token 
						  + "&dt=" + datatype + "&ec=" + equipmentcode
						  +  "&dn="+ dataname + "&ds=" +datasize + "&dst=" +datastarttime + "&det=" + dataendtime              
						  ;
			// Logs the URL with the token masked, before the optional fields are added.
			CommFunction.SaveLog("上传数据地址"+strUrl.replace("tk=" + token, "tk=***"),12);
			
			if(username!=null)
				strUrl += "&un="+ encode(username);
			
			if(userage!=null)
				strUrl += "&ua="+ encode(userage);
			
			if(city!=null)
				strUrl += "&ct="+ encode(city);
			
			if(phone!=null)
				strUrl += "&ph="+ encode(phone);
			
			// -1 marks commit type and gender as not given, so the ctp and ug parameters are left
			// out.
			if(-1!=committype)
			{
				strUrl += "&ctp="+ committype;
			}
			
			if(-1!=usergender)
			{
				strUrl += "&ug="+ usergender;
			}
			Log.i("strUrl",strUrl.replace("tk=" + token, "tk=***"));
			
			Log.i("UPLOAD", "strUrl = " + strUrl.replace("tk=" + token, "tk=***"));
			
			HttpResponse httpResponse;
			try {
				CommFunction.SaveLog("上传数据最终"+strUrl.replace("tk=" + token, "tk=***"),12);
				httpResponse = connServerForResult(strUrl);
				// Status 200 leads to the "en" check and status 500 to message 36. Any other
				// status posts no message, but state is still reset below.
				if(httpResponse.getStatusLine().getStatusCode() == 200){
					CommFunction.SaveLog("上传数据   开始",12);
					String retStr = EntityUtils.toString(httpResponse.getEntity());
					JSONObject jsonObject = new JSONObject(retStr);
					if (jsonObject.getInt("en")!=0){
						CommFunction.SaveLog("上传数据  jsonObject.getInt!=0 ",12);
						if (handler!=null)
							handler.obtainMessage(36, jsonObject.getString("msg")).sendToTarget();
					} else {
						String ds = jsonObject.getString("ds");
						if (handler != null)
							handler.obtainMessage(13, ds).sendToTarget();
					}
				} else if (httpResponse.getStatusLine().getStatusCode() == 500) {
					// Abnormal Case
					if (handler != null) {						
						Log.i("UPLOAD", "Failed to upload ecg files due to internal server error (code 500)");
						CommFunction.SaveLog("上传数据  服务器处理失败 httpResponse.getStatusLine().getStatusCode=SC_INTERNAL_SERVER_ERROR",12);
						handler.obtainMessage(36, "服务器处理失败").sendToTarget();				
					}	
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (handler != null) {
					CommFunction.SaveLog("上传数据  服务器处理失败 "+e.getMessage(),12);
					Log.i("UPLOAD", "Exception in Webservice's upload handler.");
					handler.obtainMessage(36, "服务器处理失败").sendToTarget();
				}					
			}
						
			state = STATE_NONE;
		}		
	}
	
	/**
	 * Sends the equipment code through the usermodify endpoint with an ec parameter. The answer is
	 * message 24, or message 25 with a text.
	 */
	private class BindProductThread extends Thread {
		String equipmentid;
		Handler handler;
		
		public BindProductThread(Handler handler,int datatype, int datasize,String equipmentid) {
			this.handler = handler;
			this.equipmentid = equipmentid;
		}
	
		public void setHandler(Handler handler) {
			this.handler = handler;
		}
	
		@Override
		public void run() {		
			String strUrl = URL + "usermodify?tk=" + token + "&ec="+encode(equipmentid);
			HttpResponse httpResponse = null;
			try {
				httpResponse = connServerForResult(strUrl);
				if(httpResponse.getStatusLine().getStatusCode()==200){
					String retStr = EntityUtils.toString(httpResponse.getEntity());
					JSONObject jsonObject = new JSONObject(retStr);
					if (jsonObject.getInt("en")!=0){
						if (handler!=null)
							handler.obtainMessage(25, jsonObject.getString("msg")).sendToTarget();
					}
					else{
						if (handler!=null){
							handler.obtainMessage(24).sendToTarget();
						}
					}
				}
				else{
					if (handler!=null)
						handler.obtainMessage(25, "服务器处理失败").sendToTarget();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				if (handler!=null)
					handler.obtainMessage(25, "服务器处理失败").sendToTarget();
			} 			

			state = STATE_NONE;
		}
	}
	
	/**
	 * Makes no network request. run posts message 6 with both arguments 0 and marks the service
	 * idle.
	 */
	private class QueryFileThread extends Thread {
		Handler handler;
		public QueryFileThread(Handler handler, int datatype, int datasize, String equipmentid) {
			this.handler = handler;
		}
	
		public void setHandler(Handler handler) {
			this.handler = handler;
		}
	
		@Override
		public void run() {		
			handler.obtainMessage(6, 0, 0).sendToTarget();
			state = STATE_NONE;
		}
	}
	
	/**
	 * Both passwords pass through CommFunction.EncryptPsw and are placed in the query without URL
	 * encoding.
	 */
	private class UpdatePasswordThread extends Thread {
		Handler handler;
		String oldpass;
		String newPass;
		
		public UpdatePasswordThread(Handler handler, int userId, String oldpass, String newPass) {
			this.handler = handler;
			this.newPass = newPass;
			this.oldpass = oldpass;
		}

		public void setHandler(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			String strOldPass = CommFunction.EncryptPsw(oldpass);
			String strNewPass = CommFunction.EncryptPsw(newPass);
			String strUrl = URL + "passwordmodify?tk=" + token + "&pw=" + strOldPass + "&npw=" + strNewPass;
			
			HttpResponse httpResponse = null;
			try {
				httpResponse = connServerForResult(strUrl);
				if(httpResponse.getStatusLine().getStatusCode()==200){
					String retStr = EntityUtils.toString(httpResponse.getEntity());
					JSONObject jsonObject = new JSONObject(retStr);
					if (jsonObject.getInt("en")!=0){
						if (handler!=null)
							handler.obtainMessage(12, jsonObject.getString("msg")).sendToTarget();
					}
					else{
						if (handler!=null)
							handler.obtainMessage(11).sendToTarget();
					}
				}
				else{
					if (handler!=null)
						handler.obtainMessage(12, "服务器处理失败").sendToTarget();
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (handler!=null)
					handler.obtainMessage(12, "服务器处理失败").sendToTarget();
			}
			state = STATE_NONE;		
		}

	}
	
	/**
	 * A null name or phone is left out of the URL, so only the values that are given are sent to
	 * usermodify.
	 */
	private class UpdateUserInfoThread extends Thread {
		Handler handler;
		String fullname;
		String telephonenum;
		public UpdateUserInfoThread(Handler handler, int userId, String fullname, String email,String telephonenum)
		{
			this.handler = handler;
			this.fullname= fullname;
			this.telephonenum = telephonenum;
		}

		public void setHandler(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			String strUrl = URL + "usermodify?tk=" + token;
			
			// The email passed to the constructor is not stored, so only name and phone can reach
			// the server.
			if(fullname!=null)
				strUrl += "&un="+encode(fullname);
			
			if(telephonenum!=null)
				strUrl += "&ph="+encode(telephonenum);
				
			HttpResponse httpResponse = null;
			try {
				httpResponse = connServerForResult(strUrl);
				if(httpResponse.getStatusLine().getStatusCode()==200){
					String retStr = EntityUtils.toString(httpResponse.getEntity());
					JSONObject jsonObject = new JSONObject(retStr);
					if (jsonObject.getInt("en")!=0){
						if (handler!=null)
							handler.obtainMessage(10, jsonObject.getString("msg")).sendToTarget();
					}
					else{
						if (handler!=null)
							handler.obtainMessage(9).sendToTarget();
					}
				}
				else{
					if (handler!=null)
						handler.obtainMessage(10, "服务器处理失败").sendToTarget();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				if (handler!=null)
					handler.obtainMessage(10, "服务器处理失败").sendToTarget();
			}  
			state = STATE_NONE;
		}
	}
	
	/**
	 * Builds a UserInfo from the profile reply. A missing or null "ic" becomes "" and a missing or
	 * null "ug" becomes 1.
	 */
	private class QueryUserInfoThread extends Thread{
		private Handler handler;
		
		public QueryUserInfoThread(Handler objHandler,int userId )
		{
			handler=objHandler;
		}
		
		public void setHandler(Handler objHandler)
		{
			handler=objHandler;
		}
		
		@Override
		public void run()
		{
			String strUrl=URL+"userquery?tk="+ token;
			HttpResponse httpResponse=null;
			try
			{
				httpResponse=connServerForResult(strUrl);
				if(httpResponse.getStatusLine().getStatusCode()==200)
				{
					String retStr=EntityUtils.toString(httpResponse.getEntity());
					JSONObject jsonObject=new JSONObject(retStr);
					
					if(jsonObject.getInt("en")!=0){
						if (handler!=null)
							handler.obtainMessage(8, jsonObject.getString("msg")).sendToTarget();
					} else {
						UserInfo info=new UserInfo();
						info.username=jsonObject.getString("un");
						info.birthday=jsonObject.getString("bd");
						info.telephonenum=jsonObject.getString("ph");
						// In org.json, isNull is true both for an absent key and for a JSON null,
						// so either case takes the default.
						if (!jsonObject.isNull("ic")) {
							info.idcard=jsonObject.getString("ic");
						}
						else {
							info.idcard = "";
						}
						if (!jsonObject.isNull("ug")) {
							info.sex=jsonObject.getInt("ug");
						}
						else {
							info.sex=1;
						}
						
						if (handler!=null)
							handler.obtainMessage(7, info).sendToTarget();				
					}
	
				}
				else
				{
					if(handler!=null)
						handler.obtainMessage(8, "服务器处理失败").sendToTarget();
				}
			}
			catch(Exception e)
			{
				if(handler!=null)
					handler.obtainMessage(8, "服务器处理失败").sendToTarget();
			}
			
			state=STATE_NONE;
		}
	}

	/**
	 * The registration URL sends name, id card and phone encoded, the EncryptPsw output raw, and
	 * the fixed client type ct=PAD.
	 */
	private class RegisterThread extends Thread{
		String fullname;
		String telephonenum;
		String password;
		String idcard;
		Handler handler;
		
		public RegisterThread(Handler handler, String fullname, String email, String telephonenum, String password, String sex,String idcard) {
			this.handler = handler;
			this.fullname = fullname;
			this.telephonenum = telephonenum;
			this.password = password;
			this.idcard = idcard;
		}
	
		public void setHandler(Handler handler) {
			this.handler = handler;
		}
	
		@Override
		public void run() {
			String strPass = CommFunction.EncryptPsw(password);
			String strUrl = URL + "userregister?un=" + encode(fullname) + "&ic=" + encode(idcard) + "&pw=" + strPass + "&ph=" + encode(telephonenum) + "&ct=PAD";

			HttpResponse httpResponse = null;
			try {
				httpResponse = connServerForResult(strUrl);
				if(httpResponse.getStatusLine().getStatusCode()==200){
					String retStr = EntityUtils.toString(httpResponse.getEntity());
					JSONObject jsonObject = new JSONObject(retStr);
					if (jsonObject.getInt("en")!=0){
						if (handler!=null)
							handler.obtainMessage(27, jsonObject.getString("msg")).sendToTarget();
					}
					else{
						// The "lc" value posted on success goes in the parameter that LoginThread
						// sends as the account number.
						if (handler!=null)
							handler.obtainMessage(5, jsonObject.getString("lc")).sendToTarget();
					}
				}
				else{
					if (handler!=null)
						handler.obtainMessage(27, "服务器处理失败").sendToTarget();
				}		
				
			} catch (Exception e) {
				e.printStackTrace();			
				if (handler!=null)
					handler.obtainMessage(27, "服务器处理失败").sendToTarget();	
			}
			
			state = STATE_NONE;
		}
	}
	
	/**
	 * Two GETs in sequence: userlogin returns the token, then userquery with that token returns
	 * the profile that becomes the LoginMsgPad of message 1. Failures of either step post message
	 * 26.
	 */
	private class LoginThread extends Thread
	{
		private Handler handler;
		private int monitorid;
		private String password;
		public LoginThread(Handler objHandler, int monitorid, String password)
		{
			handler = objHandler;
			this.monitorid = monitorid;
			this.password = password;
		}
		
		public void setHandler(Handler objHandler)
		{
			handler = objHandler;
		}
		
		@Override
		public void run()
		{
			String strPass = CommFunction.EncryptPsw(password);
			// The login type is fixed to lct=1. A non-200 status on this first request posts no
			// message.
			String strUrl = URL + "userlogin?lc=" + monitorid + "&pw=" + strPass + "&lct=1";
			
			HttpResponse httpResponse = null;
          
			try {
				httpResponse = connServerForResult(strUrl);
				
				if(httpResponse.getStatusLine().getStatusCode() == 200) {
					
					String retStr = EntityUtils.toString(httpResponse.getEntity());
					JSONObject jsonObject = new JSONObject(retStr);
				
					
					if (jsonObject.getInt("en") != 0) {
						if (handler != null) {
							handler.obtainMessage(26, jsonObject.getString("msg")).sendToTarget();
						}
					}
					else {
						// The token is stored in the shared field before the profile query, so it
						// stays set even if that second step fails.
						token = jsonObject.getString("tk");	
						
						strUrl = URL + "userquery?tk=" +  token;
						
						
						httpResponse = connServerForResult(strUrl);
          
						if(httpResponse.getStatusLine().getStatusCode() == 200) {

							retStr = EntityUtils.toString(httpResponse.getEntity());
							jsonObject = new JSONObject(retStr);					
								
							if (0==jsonObject.getInt("en")){	
								LoginMsgPad msgPad = new LoginMsgPad();
								msgPad.user_name = jsonObject.getString("un");
							
								// Missing values get defaults: no "ec" gives "0" and no "ug" gives
								// "1". The temperature equipment and card fields are always "0".
								if (jsonObject.isNull("ec")) {
									msgPad.ecg_equipmentid = "0";
								}
								else {
									msgPad.ecg_equipmentid = jsonObject.getString("ec");	
								}							
								msgPad.temp_equipmentid = "0";
								msgPad.cardid = "0";
								msgPad.birthday = jsonObject.getString("bd");
							
								if (jsonObject.isNull("ug")) {
									msgPad.sex = "1";
								}
								else {
									msgPad.sex = jsonObject.getString("ug");
								}
								msgPad.type = jsonObject.getString("ut");						
								if (handler!=null)
									handler.obtainMessage(1, msgPad).sendToTarget();
							} else {
								if (handler!=null)
									handler.obtainMessage(26, jsonObject.getString("msg")).sendToTarget();
							}
						} else if (httpResponse.getStatusLine().getStatusCode() == 500) {
							if (handler!=null)
								handler.obtainMessage(26, "服务器处理失败").sendToTarget();
						}
					}			
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (handler!=null)
					handler.obtainMessage(26, "服务器处理失败").sendToTarget();
			}	
			
			state = STATE_NONE;
		}
	}
	
	/**
	 * Resumable upload of one file. A handshake tells the server the hash and size, and the server
	 * replies with a block size and a bitmap of blocks. Each block the server lacks is then sent
	 * in its own frame, and each block frame receives a fresh bitmap in return.
	 */
	private class SendFileThread extends Thread {
		String datahash;
		String filepath;
		Handler handler;
		/**
		 * True while the block loop may go on. It is set after the handshake, so a cancel that
		 * comes earlier is overwritten. cancel clears it from another thread, hence volatile.
		 */
		private volatile boolean conn_switch = false;
		public SendFileThread(String datahash, String filepath, Handler handler)
		{
			this.datahash = datahash;
			this.filepath = filepath;
			this.handler = handler;
		}
		
		public void setHandler(Handler handler)
		{
			this.handler = handler;
		}
		
		@Override
		public void run()
		{
			// Connects lazily with a 60-second read timeout and a 100 KiB send buffer. A failure
			// here is only printed; the socket stays null and the first socket use inside the try
			// below throws, which is reported as message 37.
			if (socket==null){
				try {				
					//获取服务器IP地址
					if (!GetHostAddress())
						throw new UnknownHostException(SERVICE_NAME);
					socket = new Socket(SERVICE_IP,sockPort);
					socket.setKeepAlive(true);
					socket.setSoTimeout(60000); //1分钟 超时
					socket.setSendBufferSize(1024*100);
				} catch (UnknownHostException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}	
			}
			
			File file = new File(filepath);
			int filesize = (int)file.length();
			
			int bindatasize = 0;	
			
			// Handshake body: the hash bytes, then the ints 1, file size and 0 in little-endian.
			// With a 56-byte hash the three ints end exactly at byte 68, and the whole buffer is
			// compressed.
			ByteBuffer bb = ByteBuffer.allocate(64 + 4);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			bb.put(datahash.getBytes());
			bb.putInt(1);
			bb.putInt(filesize);
			bb.putInt(bindatasize);
			
			byte[] head = compress(bb.array());
			
			// Frame: the token bytes, then UP, 1, 0, 0, then the compressed length as an int, then
			// the body. The header is 64 bytes only when the token is 56 bytes long, because no
			// padding is added here as loadPack does.
			ByteBuffer re = ByteBuffer.allocate(64+head.length);
			re.order(ByteOrder.LITTLE_ENDIAN);
			re.put(token.getBytes());
			re.put((byte) TCPCMD_UP);
			re.put((byte) 1);
			re.put((byte) 0);
			re.put((byte) 0);
			re.putInt(head.length);
			re.put(head);
			ByteBuffer headbb = ByteBuffer.allocate(64);
			headbb.order(ByteOrder.LITTLE_ENDIAN);
			
			FileInputStream is=null;
			
			try{
				DataOutputStream os = new DataOutputStream(socket.getOutputStream());
				os.write(re.array());
				os.flush();	
				
				// The reply header is 64 bytes: byte 57 is the result code, with -1 meaning
				// failure, and the int at 60 is the compressed body length. The body is read in
				// full and then inflated.
				DataInputStream buf  = new DataInputStream(socket.getInputStream());
				buf.readFully(headbb.array(), 0, 64);
				byte returnCode = headbb.get(57);
				int resultlength = headbb.getInt(60);
				
				ByteBuffer bodybb = ByteBuffer.allocate(resultlength);
				buf.readFully(bodybb.array());
				
				//解压
				bodybb = ByteBuffer.wrap(decompress(bodybb.array()));
				bodybb.order(ByteOrder.LITTLE_ENDIAN);
				if (returnCode == -1) {
					if (handler != null) 
						handler.obtainMessage(37, "服务器处理失败").sendToTarget();
					state = STATE_NONE;
					
					return;
				}
				
				// block size, followed by a bitmap of the blocks the server already has
				int reqlength = bodybb.getInt(0);
				resultlength = bodybb.capacity()-4;
				byte[] resultbody = new byte[resultlength];
				bodybb.position(4);
				bodybb.get(resultbody, 0, resultlength);
				
				is = new FileInputStream(file);	
				// Prefix copied into every block frame: the hash, 1 and the file size inside a
				// 64-byte buffer. The 1-based block number follows at byte 64, and the block data
				// starts at byte 68.
				ByteBuffer bb_head = ByteBuffer.allocate(64);
				bb_head.order(ByteOrder.LITTLE_ENDIAN);
				bb_head.put(datahash.getBytes());
				bb_head.putInt(1);
				bb_head.putInt(filesize);
				
				// Room for the 68 prefix bytes plus one full block.
				ByteBuffer bb_body = ByteBuffer.allocate(reqlength+68);
				bb_body.order(ByteOrder.LITTLE_ENDIAN);
				
				conn_switch = true;
				// Message 40 carries the file size in MiB, rounded up. For example, 2,500,000
				// bytes is about 2.38 MiB and gives 3.
				if (handler!=null) handler.obtainMessage(40, (int)Math.ceil(filesize/1048576f),0).sendToTarget();
				
				int sum = 0;
				int nPercent = 0;
				// Bits are read from the most significant bit down. For example, a byte 0xB0
				// (10110000) at index 0 sends blocks 1 and 4 to 7, and skips the file bytes of
				// blocks 0, 2 and 3.
				for(int _i = 0; _i < resultlength; _i++) {
					// Byte 0xFF, which is -1 as a signed byte, means all 8 blocks are present, so
					// their 8 blocks of file data are skipped at once.
					if (resultbody[_i]==-1)	{
						is.skip(8L * reqlength);
						continue;
					}
					for (int _j = 7; _j >= 0; _j--) {
						int bit = (resultbody[_i] >> _j) & 1;
						// Byte i covers blocks 8i to 8i+7. For example, i=2 with _j=5 gives block
						// 18.
						int nBlockBegin = _i*8 + 7 - _j;
						if (bit==0){
							// block missing on the server: send it
							bb_body.clear();
							// Each frame sends the whole 64-byte prefix, then the block number,
							// where block index 18 is sent as 19.
							bb_body.put(bb_head.array()); 
							bb_body.putInt(nBlockBegin+1);
							
							// read a block
							int nRead = is.read(bb_body.array(), 68, reqlength);
							byte[] reqBody = compress(bb_body.array(), 0, nRead+68);
							
							int length1 = reqBody.length;							
							re = ByteBuffer.allocate(64+length1);
							re.order(ByteOrder.LITTLE_ENDIAN);
							re.put(token.getBytes());
							re.put((byte) TCPCMD_UP);
							sum = sum + nRead;
							re.put((byte) 1);
							re.put((byte) 0);
							re.put((byte) 0);
							re.putInt(length1);
							re.put(reqBody);
							
							os.write(re.array(), 0, re.capacity());
							os.flush();	
							
							// Every block frame is answered with a new bitmap. It replaces
							// resultbody and resultlength, so the outer loop goes on scanning the
							// server's latest view.
							buf.readFully(headbb.array(), 0, 64);
							returnCode = headbb.get(57);
							resultlength = headbb.getInt(60);
							bodybb = ByteBuffer.allocate(resultlength);
							buf.readFully(bodybb.array());
							//解压
							bodybb = ByteBuffer.wrap(decompress(bodybb.array()));
							bodybb.order(ByteOrder.LITTLE_ENDIAN);
							if (returnCode == -1) {										
								if (handler != null) 
									handler.obtainMessage(37, "服务器处理失败").sendToTarget();										
								state = STATE_NONE;
								return;
							}										
							resultlength = bodybb.capacity()-4;
							resultbody = new byte[resultlength];
							bodybb.position(4);
							bodybb.get(resultbody, 0, resultlength);
						}
						else {
							// A block the server already has is skipped in the stream, so the file
							// position stays aligned with the block index.
							is.skip(reqlength);
						}
						
						// Percentage at the start of the current block. For example, block 3 with
						// 1,000,000-byte blocks in a 10,000,000-byte file gives 3,000,000 × 100 /
						// 10,000,000 = 30. With a file size of 0 the division throws, and the
						// catch reports message 37.
						long progress = nBlockBegin*reqlength*100L;
						if (nPercent != progress / filesize) {
							nPercent = (int) (progress / filesize);
						}
						// On cancel, message 3 carries the last percentage and the inner loop
						// stops. The outer loop stops at the next check.
						if (!conn_switch) {
							handler.obtainMessage(3, nPercent, 0).sendToTarget();
							break;
						}
					}
					if (!conn_switch && handler != null) break;
					// After each bitmap byte, message 38 reports the bytes sent so far in MiB,
					// rounded up.
					if (handler!=null) handler.obtainMessage(38, (int)Math.ceil(sum/1048576f),0).sendToTarget();
				}
				
				// Waits 2 seconds, then reports completion as message 2, but only if the upload
				// was not cancelled.
				Thread.sleep(2000);
				// a stopped upload is not reported as done
				if (handler != null && conn_switch) handler.obtainMessage(2).sendToTarget();
			} catch (Exception e) {
				// Any failure, including one from the handshake, posts message 37. The socket is
				// then closed and cleared.
				if (handler != null)
					handler.obtainMessage(37, "程序处理失败").sendToTarget();
				// a broken connection is not used again: the next upload connects anew
				try { if (socket != null) socket.close(); } catch (IOException ce) {}
				socket = null;
			} finally {
				try {
					if(is != null) is.close();
				} catch (Exception e) {
				}
			}
			
			state = STATE_NONE;
		}
		
		/**
		 * Called by stopSendFile from another thread. The loop notices the cleared flag after its
		 * current block, and state becomes idle right away.
		 */
		public void cancel()
		{
			conn_switch = false;

			state = STATE_NONE;
		}		
	}

	/**
	 * zlib-compresses len bytes from off at the given level, pulling output in 1 KiB chunks until
	 * the Deflater reports finished. end() in finally frees the Deflater's native memory.
	 */
	private static byte[] compress(byte[] data, int off, int len, int level) {
	        byte[] output;
	        Deflater compresser = new Deflater();
	        ByteArrayOutputStream bos = new ByteArrayOutputStream(len);
	        try {
	            compresser.setLevel(level);
	            compresser.setInput(data, off, len);
	            compresser.finish();
	            byte[] buf = new byte[1024];
	            while (!compresser.finished()) {
	                int i = compresser.deflate(buf);
	                bos.write(buf, 0, i);
	            }
	            output = bos.toByteArray();
	        } finally {
	            compresser.end();
	        }
	        return output;
	    }
	 
	    private static byte[] compress(byte[] data, int off, int len) {
	        return compress(data, off, len, Deflater.BEST_COMPRESSION);
	    }
	 
	    private static byte[] compress(byte[] data) {
	        return compress(data, 0, data.length, Deflater.BEST_COMPRESSION);
	    }
	 
	    /**
	     * Inflates a zlib stream, matching compress, in 1 KiB chunks until the end of the stream.
	     * It throws DataFormatException on malformed input, and end() frees native memory.
	     */
	    private static byte[] decompress(byte[] data) throws DataFormatException {
	        byte[] output;
	        Inflater decompresser = new Inflater();
	        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
	        try {
	            decompresser.setInput(data);
	            byte[] buf = new byte[1024];
	            while (!decompresser.finished()) {
	               int i = decompresser.inflate(buf);
	               bos.write(buf, 0, i);
	            }
	            output = bos.toByteArray();
	        } finally {
	            decompresser.end();
	        }
	        return output;
	    }
	    
	    /**
	     * Reads a little-endian int from the first 4 bytes. For example, {0x10, 0x27, 0, 0} gives
	     * 10000. The array must hold at least 4 bytes.
	     */
	    private int bytesToInt(byte[] bytes){
		    int value = (bytes[3] & 0xFF) << 24 |
		               (bytes[2] & 0xFF) << 16 |
		               (bytes[1] & 0xFF) << 8  |
		               (bytes[0] & 0xFF);
		    return value;
		}
	    
		/**
		 * Sends one download request on the shared socket and reads the matching reply. It returns
		 * a TcpResponse with resCode 1 and the inflated body on success, or resCode 0 otherwise.
		 */
		private TcpResponse loadPack(int tcpCmd, FileDownReqBody reqBody){
			

			// Request body: the hash bytes, then file type, position and size as little-endian
			// ints, compressed as a whole.
			ByteBuffer bb = ByteBuffer.allocate(64 + 4);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			bb.put(reqBody.getDataSha().getBytes());
			bb.putInt(reqBody.getFileType());
			bb.putInt(reqBody.getDataPos());
			bb.putInt(reqBody.getDataSize());
			TcpResponse res = new TcpResponse();
			res.setResCode(0);
			
			byte[] head = compress(bb.array());
			ByteBuffer re = ByteBuffer.allocate(64+head.length);
			re.order(ByteOrder.LITTLE_ENDIAN);
			re.put(token.getBytes());
			re.position(56); // the token field is 56 bytes whatever the token's length
			// Header bytes 56 to 59 are the command, 1, 0, 0. Bytes 60 to 63 hold the compressed
			// body length.
			re.put((byte) tcpCmd);
			re.put((byte) 1);
			re.put((byte) 0);
			re.put((byte) 0);
			re.putInt(head.length);
			re.put(head);
			ByteBuffer headbb = ByteBuffer.allocate(64);
			headbb.order(ByteOrder.LITTLE_ENDIAN);
			
			try{
				DataOutputStream os = new DataOutputStream(socket.getOutputStream());
				os.write(re.array());
				os.flush();	
				
				
				DataInputStream buf  = new DataInputStream(socket.getInputStream());
				buf.readFully(headbb.array(), 0, 64);
				byte returnCode = headbb.get(57);
				int resultlength = headbb.getInt(60);
				System.out.println("bodyLen: "+resultlength);
				
				ByteBuffer bodybb = ByteBuffer.allocate(resultlength);
				// A single read may return only part of the body, so the loop keeps reading at the
				// next offset until resultlength bytes have arrived.
				int offset = 0;
				int nRead;
				nRead = buf.read(bodybb.array(), offset, resultlength);
				while( nRead > 0 ){
					if (nRead== -1){
						res.setResCode(-1);
						return res;
					} else {
						resultlength-=nRead;
						if(resultlength>0){
							offset += nRead;
							nRead = buf.read(bodybb.array(), offset, resultlength);	
						} else {
							break;
						}
					}
				}
				
				//解压
				byte[] dechead = decompress(bodybb.array());
				bodybb = ByteBuffer.wrap(dechead);
				bodybb.order(ByteOrder.LITTLE_ENDIAN);
				// On success the raw header, the inflated body as a little-endian buffer and its
				// backing array are all stored before resCode becomes 1.
				res.setHeadBufRes(headbb);
				res.setBodyBufRes(bodybb);
				res.setRcvdBuf(dechead);
				res.setResCode(1);
				
			} catch (IOException e) {
			  e.printStackTrace();
			  // a broken connection is not used again: the next request connects anew
			  try { socket.close(); } catch (IOException ce) {}
			  socket = null;
			  } catch (DataFormatException e) {
			     // A body that cannot be inflated leaves resCode 0 but keeps the socket open.
			     e.printStackTrace();
			     System.out.println("An error occurred while decompressing input stream");
			  }
			return res;
		}

}
