package com.evtevik.khmersong.server;

import android.content.Context;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.RestClientException;

import evtevik.tool.Debug;
import evtevik.tool.DeviceUtils;

/**
 * Checks connectivity before every request. context and apiCallErrorListner are static, so they
 * must be set before the first call.
 */
public class HttpInterceptor implements ClientHttpRequestInterceptor {
	public static Context context;
	public static ApiCallErrorListner apiCallErrorListner;

	@Override
	public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
		ClientHttpResponse res = null;

		Debug.log(new Exception());
		// When offline, the listener is told and the request fails with an IOException, which the
		// REST client rethrows as a ResourceAccessException.
		if (!DeviceUtils.isOnline(context)) {
			if (apiCallErrorListner != null) {
				apiCallErrorListner.onNoInternet();
			}
			throw new IOException("No internet");
		}else{
			// connectivity check: fetch the public IP before sending the real request
			try {
				Debug.log(new Exception());
				long start = System.currentTimeMillis();
				String ip = readContentFromUrl(ConstantURL.URL_GET_IP);
				long end = System.currentTimeMillis();
				Debug.log(new Exception(), (end-start) + " : "+ ip);
				// A null body from the IP lookup means no real connectivity, so the request is not
				// sent and fails as offline. That applies only when a listener is set.
				if (ip == null && apiCallErrorListner != null) {
					apiCallErrorListner.onNoInternet();
					throw new IOException("No internet");
				}
			} catch (RuntimeException e) {
				Debug.log(new Exception(), new Gson().toJson(e));
				if (apiCallErrorListner != null) {
					// Both branches do the same thing: report no internet and fail the request.
					if (DeviceUtils.isOnline(context)) {
						apiCallErrorListner.onNoInternet();
						throw new IOException("No internet");
					}else{
						apiCallErrorListner.onNoInternet();
						throw new IOException("No internet");
					}
				}
			}
			try {
				// Asks the server for a compressed body.
				request.getHeaders().set("Accept-Encoding", "gzip");
				String url = request.getURI().toString();
				Debug.log(new Exception(), url);
				res = execution.execute(request, body);
				// Marks the start of the response stream so a later reader can reset to it.
				res.getBody().mark(0);
			} catch (Exception e) {
				Debug.log(new Exception(), "Error "+ e.getMessage());
				if (!DeviceUtils.isOnline(context) && apiCallErrorListner != null) {
					apiCallErrorListner.onNoInternet();
				}
				// Every failure is rethrown as a RestClientException with an empty message; the
				// original cause is not kept.
				throw new RestClientException("");
			}
		}
		return res;
	}
	/**
	 * Returns only the first line of the response, or null on any I/O or URL error. Each timeout
	 * is 5000 ms, so a total of 10 s or more is possible.
	 */
	public static String readContentFromUrl(String uri){
		try{
			URL url = new URL(uri);
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			try {
				return reader.readLine();
			} finally {
				reader.close();
			}
		} catch(MalformedURLException e){
		} catch (IOException e) {
		}
		return null;
	}
}
