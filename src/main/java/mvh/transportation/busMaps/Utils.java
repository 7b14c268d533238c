/*
 * Static helpers for the app's screens: a connectivity check, hiding the keyboard, adding an ad
 * banner to a layout, building view and email intents, and reading text from the site. Both
 * network readers go through read, which fetches the whole response and decodes it as UTF-8.
 * getTXTFromUrl turns a read failure into an empty string, while QueryText lets IOException and
 * JSONException reach its caller.
 */
package mvh.transportation.busMaps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class Utils {

	public static final String SITE = "https://appsite.example";

	public static boolean isConnectedToInternet(ConnectivityManager cm) {
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline, as does a network that exists but
		// is not connected.
		return info != null && info.isConnected();
	}

	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	public static AdView adViewOnCreate(Activity activity, LinearLayout layout) {
		AdView adView = new AdView(activity);
		// The banner is appended, so it becomes the layout's last child; the caller keeps the
		// returned view to pause, resume and destroy it.
		layout.addView(adView);
		return adView;
	}

	public static Intent goToUrl(String link) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
	}

	public static Intent sendEmail(String to, String subject, String text) {
		// SENDTO with a mailto: URI lets only email apps handle the intent.
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, text);
		return i;
	}

	/** The text at the given address, or "" when it can't be read. */
	public static String getTXTFromUrl(String link) {
		try {
			return read(link);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/** Asks the site the free-text question and returns the HTML of its JSON answer. */
	public static String QueryText(String question) throws IOException, JSONException {
		// Encoding keeps spaces and non-Latin letters intact in the query string; the answer must
		// be a JSON object with a string "result", or JSONException is thrown.
		String answer = read(SITE + "/freetext?q=" + URLEncoder.encode(question, "UTF-8"));
		return new JSONObject(answer).getString("result");
	}

	// the site is the system property busmaps.site where it is set
	private static String read(String link) throws IOException {
		URL url = new URL(link.replace(SITE, System.getProperty("busmaps.site", SITE)));
		InputStream in = url.openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// For a non-empty buffer, InputStream.read gives at least one byte or -1, so the loop
			// ends exactly at end of stream.
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			// Decoding after all bytes are in keeps a UTF-8 character that was split across two
			// 4096-byte reads intact.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
