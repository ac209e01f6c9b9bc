/*
 * Wraps one shared OkHttpClient with 15-second connect and read timeouts behind a lazily built
 * singleton. get sends a request asynchronously and hands the response to a MyCallback. getTPNS
 * does the same and also tells the single registered TPNSListener whether the command succeeded.
 */
package http;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import push.TPNSListener;

/** GET requests over OkHttp; the callbacks arrive on OkHttp's thread, not the UI thread. */
public class HttpClient {

	private static HttpClient instance;

	private final OkHttpClient client = new OkHttpClient.Builder()
			.connectTimeout(15, TimeUnit.SECONDS)
			.readTimeout(15, TimeUnit.SECONDS)
			.build();
	private TPNSListener tpnsListener;

	/**
	 * synchronized, so concurrent first calls build only one instance; the context is not used.
	 */
	public static synchronized HttpClient getInstance(Context context) {
		if (instance == null) {
			instance = new HttpClient();
		}
		return instance;
	}

	public void get(String url, MyCallback callback) {
		Request request = new Request.Builder().url(url).build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				callback.failed(e);
			}

			@Override
			public void onResponse(Call call, Response response) {
				// The response is closed once success returns, so the body must be read inside
				// success; an IOException that success throws is passed to failed.
				try (Response res = response) {
					callback.success(res);
				} catch (IOException e) {
					callback.failed(e);
				}
			}
		});
	}

	/**
	 * A push-server command (type 0 register, 1 mapping, 2 rm_mapping, 3 mapsync); the registered
	 * TPNSListener also hears whether the server took it.
	 */
	public void getTPNS(String url, int type, MyCallback callback) {
		get(url, new MyCallback() {
			@Override
			public void success(Response res) throws IOException {
				// The listener hears first, then the caller; a non-2xx response still reaches
				// callback.success.
				if (tpnsListener != null)
					tpnsListener.httpResponse(res.isSuccessful(), type);
				callback.success(res);
			}

			@Override
			public void failed(IOException e) {
				if (tpnsListener != null)
					tpnsListener.httpResponse(false, type);
				callback.failed(e);
			}
		});
	}

	public void registTPNSListener(TPNSListener listener) {
		// Only one listener is kept: registering replaces the previous one, and null stops the
		// reports.
		tpnsListener = listener;
	}

	public interface MyCallback {
		void success(Response res) throws IOException;

		void failed(IOException e);
	}
}
