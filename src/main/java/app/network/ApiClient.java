/*
 * Sends HTTP requests and returns response bodies as strings, reporting failures with the strings
 * "Failed to Connect" or "Exception" instead of throwing. post chooses between two paths.
 * postVerified writes its form body only after a server certificate's public-key fingerprint
 * matches one of two certificates bundled in assets. The other path is a SyncHttpClient form post.
 * postForm posts without that check, httpGet and getText fetch text, and fetchServerDate reads a
 * remote Date header. Every call blocks the calling thread, and encodeParams builds the
 * URL-encoded body for the HttpURLConnection posts.
 */
package app.network;

import android.content.Context;
import android.util.Log;

import app.renmevel.AppConfig;
import app.renmevel.CertUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static ApiClient instance = null;
	/**
	 * When true, post goes through postVerified, and when false, through the SyncHttpClient form
	 * post.
	 */
	public static boolean useHttpUrlConnection = true;


	public static ApiClient getInstance(){
		if(instance==null){
			instance = new ApiClient();
		}
		return instance;
	}

	public String postVerified(final Context context, String urlAddress, JSONObject jsonObject){
		try {
			final String[] res = {""};

			URL url=new URL(urlAddress);

			HttpsURLConnection httpUrlConn = (HttpsURLConnection) url.openConnection();
			// Connect and read timeouts are each 5*60*1000 = 300,000 ms, five minutes.
			httpUrlConn.setConnectTimeout(5*60*1000);
			httpUrlConn.setReadTimeout(5*60*1000);
			httpUrlConn.setRequestMethod("POST");
			httpUrlConn.setDoInput(true);
			httpUrlConn.setDoOutput(true);
			// The connection must be made before getServerCertificates, which needs the completed
			// TLS handshake.
			httpUrlConn.connect();

			//add certificate


			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			// Generate the certificate from the certificate input stream
			InputStream is = context.getAssets().open("certificate/rpassrilcom.crt");
			Certificate theCert = null;

			try {
				theCert = cf.generateCertificate(is);
			} finally {
				is.close();
			}

			// Extract public key string from certificate
			PublicKey publicKey = theCert.getPublicKey();

			// The bundled key's toString is fingerprinted by CertUtils, and server keys go through
			// the same conversion so the strings compare like for like.
			String str = publicKey.toString();
			String publicKeyStringRAW = CertUtils.fingerprint(str);

			// A second bundled certificate is loaded the same way, and a match on either one is
			// accepted.
			CertificateFactory cf1 = CertificateFactory.getInstance("X.509");

			// Generate the certificate from the certificate input stream
			InputStream is1 = context.getAssets().open("certificate/rpassrilcomold.crt");
			Certificate theCert1 = null;

			try {
				theCert1 = cf1.generateCertificate(is1);
			} finally {
				is1.close();
			}

			// Extract public key string from certificate
			PublicKey publicKey1 = theCert1.getPublicKey();

			String str1 = publicKey1.toString();
			String publicKeyStringRAW1 = CertUtils.fingerprint(str1);
			boolean valid = false;

			// Accept the server only if one of its keys matches a bundled certificate
			Certificate[] certchain = httpUrlConn.getServerCertificates();

			for(Certificate c : certchain) {
				// A chain certificate is tested only when at least one bundled fingerprint is
				// non-empty. Any single match in the chain sets valid, and the loop still visits
				// every certificate.
				if(((publicKeyStringRAW !=null && !publicKeyStringRAW.isEmpty()) || (publicKeyStringRAW1 !=null && !publicKeyStringRAW1.isEmpty()))){

					if(c !=null){
						PublicKey pk = c.getPublicKey();
						String servercrt = pk.toString();
						String strServer = CertUtils.fingerprint(servercrt);
						if( strServer !=null && (strServer.equalsIgnoreCase(publicKeyStringRAW) || strServer.equalsIgnoreCase(publicKeyStringRAW1))) valid = true;
					}
				}
			}

			// With no match the connection is dropped before anything is written, so the form body
			// is never sent.
			if(!valid){
				httpUrlConn.disconnect();
				return  "Failed to Connect";
			}

			OutputStream os = httpUrlConn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, "UTF-8"));
			// The body is the encodeParams output written as UTF-8.
			writer.write(encodeParams(jsonObject));
			writer.flush();
			writer.close();
			os.close();

			int responseCode = httpUrlConn.getResponseCode();

			// Lines are joined without separators, so a body "a\nb" comes back as "ab".
			if (responseCode == HttpsURLConnection.HTTP_OK) {

				BufferedReader br = new BufferedReader(new InputStreamReader(httpUrlConn.getInputStream()));
				String line;

				try {
					while ((line = br.readLine()) != null) {
						res[0] += line;
					}
				} finally {
					br.close();
					httpUrlConn.disconnect();
				}
				return res[0];

			} else {
				Log.e("TAG", "14 - False - HTTP_OK");
				res[0] = "Failed to Connect";
			}

			httpUrlConn.disconnect();
			return  "Failed to Connect";
		} catch (Exception e) {
			if(AppConfig.debug){
				e.printStackTrace();
			}
		}
		return  "Failed to Connect";
	}

	public String fetchServerDate(Context context){
		try {
			// Starts as the device time in epoch milliseconds and is returned unchanged if the
			// request fails or no Date header parses.
			final String[] serverDate = {""+new Date().getTime()};
			SyncHttpClient client = new SyncHttpClient();
			// SyncHttpClient runs the handler before get returns, so serverDate is settled when it
			// is read afterwards.
			client.get("https://www.google.com", new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					if(headers!=null){
						try {
							for (int i = 0; i < headers.length; i++) {
								Header header=headers[i];
								String name=header.getName();
								String value=header.getValue();
								if(name!=null){
									if(name.equalsIgnoreCase("Date")){
										// Pattern of the HTTP Date header, with Locale.US so that
										// English day and month names parse on any device locale.
										SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
										Date date = simpleDateFormat.parse(value);
										serverDate[0] = date.getTime()+"";
										// The first Date header wins, and a parse failure keeps
										// the device time.
										return;
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});

			return serverDate[0];
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only if setting up or running the request itself throws.
		return "Exception";
	}


	/**
	 * Copies each top-level key and its value, unconverted, into RequestParams for the
	 * SyncHttpClient post.
	 */
	public RequestParams toMap(JSONObject object) throws JSONException {
		RequestParams map = new RequestParams();
		Iterator<String> keysItr = object.keys();
		while(keysItr.hasNext()) {
			String key = keysItr.next();
			Object value = object.get(key);
			map.put(key, value);
		}
		return map;
	}

	/**
	 * Builds key=value pairs joined by &, each side URL-encoded as UTF-8. For example {"a":"x
	 * y","b":2} gives a=x+y&b=2, in the order of JSONObject.keys(). An empty object gives "", and
	 * a JSON null value becomes the text "null".
	 */
	public String encodeParams(JSONObject jsonObject) throws UnsupportedEncodingException, JSONException {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		Iterator<String> iterator = jsonObject.keys();
		while (iterator.hasNext()){
			String key = iterator.next();
			Object value = jsonObject.get(key);
			// The & goes only between pairs, never before the first.
			if (first)
				first = false;
			else
				result.append("&");
			result.append(URLEncoder.encode(key, "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(value.toString(), "UTF-8"));
		}
		// The body holds keys and personal data, so it is logged only in a debug build.
		if(AppConfig.debug){
			Log.e("params", result.toString());
		}
		return result.toString();
	}


	public String httpGet(Context context, String urlStr) {
		String res = "Exception";
		try {
			URL url = new URL(urlStr);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(5*60*1000);
			urlConnection.setReadTimeout(5*60*1000);

			// getResponseCode opens the connection. Any status other than 200 reaches the outer
			// catch and returns "Exception".
			int responseCode = urlConnection.getResponseCode();

			if (responseCode != 200)
				throw new Exception("Failed to connect");

			InputStream inputStream = urlConnection.getInputStream();
			StringBuilder sb = new StringBuilder();

			BufferedReader bufferedReader = null;
			try{
				bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					sb.append(line);
				}
			}catch (Exception e){
				if(AppConfig.debug){
					e.printStackTrace();
				}
			}finally {
				if(bufferedReader !=null) {
					try{
						bufferedReader.close();
					}catch (Exception e){
						if (AppConfig.debug) {
							e.printStackTrace();
						}
					}
				}
			}
			// Lines are concatenated without separators, as in the POST paths.
			res = sb.toString();
		} catch (Exception e) {
			res = "Exception";
		}
		return res;
	}

	public String getText(final Context context, String urlStr){
		final String[] res = {""};
		try {
			SyncHttpClient client = new SyncHttpClient();
			// The handler runs synchronously, so res holds the body or "Failed to Connect" by the
			// time get returns.
			client.get(urlStr, new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					Log.e("TAG", "14 - False - HTTP_OK");
					res[0] = "Failed to Connect";
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						// Bytes are decoded with the platform default charset.
						res[0] = new String(responseBody);
						if(AppConfig.debug){
							Log.e("res", ""+ res[0]);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			return  res[0];
		} catch (Exception e) {
			res[0] = "Failed to Connect";
		}
		return  "Failed to Connect";
	}

	public String postForm(Context context, String urlAddress, JSONObject jsonObject){
		try {

			// A null argument is posted as an empty body.
			if(jsonObject ==null){
				jsonObject = new JSONObject();
			}
			final String[] res = {""};

			URL url=new URL(urlAddress);
			// There is no certificate check on this path, and getOutputStream opens the connection
			// implicitly.
			HttpURLConnection httpUrlConn=(HttpURLConnection) url.openConnection();
			httpUrlConn.setConnectTimeout(5*60*1000);
			httpUrlConn.setReadTimeout(5*60*1000);
			httpUrlConn.setRequestMethod("POST");
			httpUrlConn.setDoInput(true);
			httpUrlConn.setDoOutput(true);

			OutputStream os = httpUrlConn.getOutputStream();

			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(encodeParams(jsonObject));
			writer.flush();
			writer.close();
			os.close();

			int responseCode = httpUrlConn.getResponseCode();

			// Only 200 returns the joined body, and any other status returns the failure string.
			if (responseCode == HttpsURLConnection.HTTP_OK) {

				BufferedReader br = new BufferedReader(new InputStreamReader(httpUrlConn.getInputStream()));
				String line;

				try {
					while ((line = br.readLine()) != null) {
						res[0] += line;
					}
				} finally {
					br.close();
					httpUrlConn.disconnect();
				}
				return res[0];

			} else {
				Log.e("TAG", "14 - False - HTTP_OK");
				res[0] = "Failed to Connect";
			}
			httpUrlConn.disconnect();
			return  "Failed to Connect";
		} catch (Exception e) {
			if(AppConfig.debug) {
				e.printStackTrace();
			}
		}
		return  "Failed to Connect";
	}


	public String post(Context context, String urlAddress, JSONObject jsonObject){
		try {

			// Null becomes an empty object before either path runs.
			if(jsonObject ==null){
				jsonObject = new JSONObject();
			}

			if(useHttpUrlConnection){
				return postVerified(context,urlAddress,jsonObject);
			}


			final String[] res = {""};
			RequestParams requestParams = toMap(jsonObject);
			SyncHttpClient client = new SyncHttpClient();
			// Runs synchronously, and the handler fills res before post returns. res stays "" if
			// neither callback sets it.
			client.post(urlAddress, requestParams, new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					Log.e("TAG", "14 - False - HTTP_OK");
					res[0] = "Failed to Connect";
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						res[0] = new String(responseBody);
						if(AppConfig.debug){
							Log.e("res", ""+ res[0]);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			return  res[0];
		} catch (Exception e) {
			if(AppConfig.debug) {
				e.printStackTrace();
			}
		}
		return  "Failed to Connect";
	}




}
