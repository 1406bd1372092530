package elrevan.Health365Mobile;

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

	// 成功返回1，图像由getImageBytes取得；网络部分在工作线程中运行（主线程不允许联网）
	public int getSuppReportData(final String sha) {
		final int[] result = { -1 };
		Thread worker = new Thread() {
			public void run() {
				try {
					loadReportPages(sha);
					result[0] = 1;
				} catch (Exception e) {
					CommFunction.SaveLog("补充报告下载失败：" + e, 12);
				}
			}
		};
		worker.start();
		try {
			worker.join();
		} catch (InterruptedException e) {
			return -1;
		}
		return result[0];
	}
}
