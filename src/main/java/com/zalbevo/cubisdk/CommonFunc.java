package com.zalbevo.cubisdk;

import android.util.Log;

import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

/**
 * Helpers shared by CubiPlayer and FragmentTrailerPlayer.
 */
public class CommonFunc {

	/**
	 * A client for the middleware's http URLs. Android ships its own copies of a few org.apache.http
	 * classes, the hostname verifiers among them, which keep httpclient's SSL socket factory from
	 * loading; so only plain http is registered.
	 */
	public static HttpClient getNewHttpClient() {
		// Only the "http" scheme is registered, so httpclient rejects an https URL as an
		// unsupported scheme. The basic connection manager holds a single connection, so one
		// client serves one request at a time.
		return HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build();
	}

	/**
	 * Returns R.className.name of the given package's R class, so the SDK can find the host app's
	 * views and drawables; 0 when there is none.
	 */
	public static int getResourceIdByName(String packageName, String className, String name) {
		try {
			// Nested R classes are named with '$', as in R$id. The fields are static, hence
			// getInt(null). For example, ("com.garravik.asianettv", "id", "player") reads
			// R.id.player.
			return Class.forName(packageName + ".R$" + className).getField(name).getInt(null);
		} catch (Exception e) {
			// Any failure gives 0: a missing class, a missing field or a field that is not an int.
			// Android never hands out 0 as a resource id.
			Log.e("CUBI_SDK", "No resource " + className + "/" + name + " in " + packageName);
			return 0;
		}
	}
}
