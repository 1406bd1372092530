package elrevan.Health365Mobile;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Reads the version file of the update server. Called from FunctionSel's update-check thread.
 */
public class GetUpdateInfo {
	public static String getUpdataVerJSON(final String url) throws Exception {
		HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
		if (response.getStatusLine().getStatusCode() != 200)
			throw new Exception("HTTP " + response.getStatusLine().getStatusCode());
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}
}
