package elrevan.Health365Mobile;

import java.util.concurrent.Callable;

/**
 * Fetches the page images of a report from the file service (TCP 9091), with the same protocol
 * as WebService's report detail download.
 */
public class TcpService extends WebService {
	public TcpService() {
		super(null, null);
	}

	public void setToken(String token) {
		this.token = token;
	}

	// 成功返回1，图像由getImageBytes取得；下载在工作线程中运行
	public int getSuppReportData(final String sha) {
		try {
			CommFunction.RunOffMainThread(new Callable<byte[][]>() {
				public byte[][] call() throws Exception {
					return loadReportPages(sha);
				}
			});
			return 1;
		} catch (Exception e) {
			CommFunction.SaveLog("补充报告下载失败：" + e, 12);
			return -1;
		}
	}
}
