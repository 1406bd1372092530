package elrevan.Health365Mobile;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Reads the version file of the update server, on a worker thread (no network on the main
 * thread).
 */
public class GetUpdateInfo {
	public static String getUpdataVerJSON(final String url) throws Exception {
		final Object[] result = new Object[1];
		Thread worker = new Thread() {
			public void run() {
				try {
					HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
					if (response.getStatusLine().getStatusCode() != 200)
						throw new Exception("HTTP " + response.getStatusLine().getStatusCode());
					result[0] = EntityUtils.toString(response.getEntity(), "UTF-8");
				} catch (Exception e) {
					result[0] = e;
				}
			}
		};
		worker.start();
		worker.join();
		if (result[0] instanceof Exception)
			throw (Exception) result[0];
		return (String) result[0];
	}
}
