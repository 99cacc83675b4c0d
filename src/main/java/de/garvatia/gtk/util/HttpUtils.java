/*
 * Static helpers that send HTTP GET requests through a new Apache HttpClient on each call and turn
 * the responses into text, JSON, bitmaps saved to disk, or a ZIP archive that is verified and then
 * extracted. fetchJson builds on fetchText, which builds on fetchString, and the text helpers log
 * failures and return null instead of throwing. downloadAndVerify streams the body into a
 * temporary file while hashing it and compares the lower-case SHA-256 hex digest with the expected
 * value. On a match it clears the destination, keeping .nomedia entries, and hands the file to
 * ZipUtils. The bitmap and ZIP paths rethrow checked exceptions through sneakyThrow without
 * declaring them.
 */
package de.garvatia.gtk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility for HTTP operations
 */
public class HttpUtils {

	/**
	 * Returns true as soon as any interface that is up has a name starting with tun or ppp; if the
	 * interfaces cannot be listed, the error is logged and the result is false.
	 */
	public static boolean isVpnActive() {
		try {
			List<NetworkInterface> ifaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface iface : ifaces) {
				if (iface.isUp()) {
					if (iface.getName().startsWith("tun") ||
							iface.getName().startsWith("ppp")) {
						return true;
					}
				}
			}
		} catch (SocketException e) {
			Log.e("NetworkUtils", "Failed to detect if VPN is in use", e);
		}
		return false;
	}

	public static Bitmap downloadBitmap(final String url, File file) throws IOException {
		return fetchBitmapToFile(url, file, Bitmap.CompressFormat.PNG);
	}

	/**
	 * The body is decoded straight from the entity stream, so the file is opened only after a
	 * successful decode; an undecodable body raises IOException before anything is written, and
	 * sneakyThrow rethrows it although no throws clause declares it.
	 */
	private static Bitmap fetchBitmapToFile(final String url, File file, Bitmap.CompressFormat format) {
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();

			// content is an inputStream
			InputStream content = entity.getContent();
			Bitmap bmp = BitmapFactory.decodeStream(content);
			if (bmp == null)
				throw new IOException("No image at " + url);

			FileOutputStream out = new FileOutputStream(file);
			try {
				// PNG is lossless, so the quality argument 0 does not lower the quality of what
				// downloadBitmap stores.
				bmp.compress(format, 0, out);
			} finally {
				out.close();
			}
			return bmp;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public static String fetchText(String url) {
		return fetchString(url, new BasicHeader[]{});
	}

	/**
	 * Only a 200 status yields the body, decoded as UTF-8; any other status or thrown error is
	 * logged and returns null, so callers must check for null.
	 */
	public static String fetchString(String url, BasicHeader[] headers) {
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);

		get.setHeaders(headers);

		try {
			HttpResponse response = client.execute(get);

			if (response.getStatusLine().getStatusCode() == 200) {
				return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8.name());
			}
			else {
				Log.e(HttpUtils.class.toString(), "Error fetching data from url: " + url + " ### StatusCode: " + response.getStatusLine().getStatusCode() + " - Reason: " + response.getStatusLine().getReasonPhrase());
				return null;
			}
		} catch (Throwable e) {
			Log.e(HttpUtils.class.toString(), "Error fetching data from url: " + url, e);
		}
		return null;
	}

	/**
	 * Each byte is masked to 0..255 and offset by 0x100 so the base-16 text always has three
	 * digits; dropping the first digit leaves a zero-padded lower-case pair, e.g. 0x0a gives 10a
	 * and then 0a.
	 */
	private static String toHex(byte[] array) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			buffer.append(Integer.toString((array[i] & 0xff) + 0x100, 16).substring(1));
		}
		return buffer.toString();
	}

	/**
	 * @param url
	 * @return an org.json.JSONObject of the parsed data from the url, or null of the data could not be obtained or the parsing failed.
	 */
	public static JSONObject fetchJson(final String url) {
		try {
			String result = fetchText(url);
			if (result != null) {
				// A top-level JSON array is wrapped under the key array so callers always get a
				// JSONObject; other text is parsed as an object, and a parse failure is logged and
				// yields null.
				if (result.startsWith("["))
					return new JSONObject().put("array", new JSONArray(result));
				else
					return new JSONObject(result);
			}
		} catch (final JSONException e) {
			Log.e(HttpUtils.class.toString(), "Error fetching data from url: " + url, e);
		}
		return null;
	}

	/**
	 * Deletes everything below dir but keeps dir itself; a plain file passed as dir is left
	 * untouched.
	 */
	private static void deleteContents(File dir) {
		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			for (File f : files)
				deleteFileTree(f);
		}
	}

	private static void deleteFileTree(File f) {
		// A .nomedia entry is skipped at any depth, and because delete fails on a non-empty
		// directory, every directory above a surviving marker stays as well.
		if (f.getName().equals(".nomedia"))
			return;
		if (f.isDirectory())
			deleteContents(f);
		f.delete();
	}

	/**
	 * Downloads a ZIP file, verifies its SHA-256 checksum and extracts it to <strong>dest</strong>.
	 *
	 * @param url
	 * @param hash
	 *                     expected SHA-256 checksum as lower-case hex string
	 * @param dest
	 */
	public static void downloadAndVerify(final String url, final String hash, final String dest) throws DownloadException {
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			File tmp = null;

			try {

				HttpResponse response = client.execute(request);

				// A non-200 status stops the download before any temporary file is created.
				if (response.getStatusLine().getStatusCode() != 200) {
					Log.e(HttpUtils.class.toString(), "Error fetching data from url: " + url);
					throw new DownloadException("Error fetching data from url: " + url);
				}

				MessageDigest digest = MessageDigest.getInstance("SHA-256");

				// The finally block deletes this file whether verification and extraction succeed
				// or fail.
				tmp = File.createTempFile("gtk", null);

				HttpEntity entity = response.getEntity();
				// get an input stream for reading
				InputStream in = new BufferedInputStream(entity.getContent());
				// and an output stream for writing
				OutputStream out = null;
				out = new BufferedOutputStream(new FileOutputStream(tmp));

				// this is storage overwritten on each iteration with bytes
				int bufferSize = 1024 * 8;
				byte[] buffer = new byte[bufferSize];

				int n = 0;
				// Each chunk is written and hashed in the same pass, so the digest covers exactly
				// the bytes stored in the temporary file.
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					digest.update(buffer, 0, n);
				}
				out.close();
				in.close();
				String dHash = toHex(digest.digest());
				// The comparison is case-sensitive against the lower-case output of toHex, so an
				// upper-case expected hash never matches.
				if (!dHash.equals(hash)) {
					throw new DownloadException(hash, dHash);
				}

				File outDir = new File(dest);
				// The destination is cleared only after the checksum matches, so a failed download
				// leaves existing content in place; extraction then runs without writing .nomedia
				// markers.
				deleteContents(outDir);
				ZipUtils.unzipWithNoMedia(tmp, outDir, false);
			} catch (ClientProtocolException e) {
				Log.e(HttpUtils.class.toString(), "Error fetching data from url: " + url, e);
				throw new DownloadException(e);
			} catch (IOException e) {
				Log.e(HttpUtils.class.toString(), "Error fetching data from url: " + url, e);
				throw new DownloadException(e);
			} catch (NoSuchAlgorithmException e) {
				Log.e(HttpUtils.class.toString(), "Error loading cryptography classes", e);
				throw new DownloadException(e);
			} catch (Throwable e) {
				Log.e(HttpUtils.class.toString(), "Unexpected error", e);
				throw new DownloadException(e);
			} finally {
				if (tmp != null)
					tmp.delete();
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
