/*
 * Base activity for the app's screens. It keeps a process-wide, newest-first history of query
 * strings, a legacy mode flag, and the lifecycle of an optional ad banner. onCreate loads the
 * legacy flag and then rebuilds the history from default shared preferences. onStop and onDestroy
 * write the history back under numbered keys. Every history addition is also broadcast to
 * BusWidget so the widget shows the latest entry.
 */
package mvh.transportation.busMaps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.util.LinkedList;

public abstract class BaseActivity extends Activity {

	public static final String TAG = "BusMaps";
	
	public static final String LEGACY_KEY = "legacy";
	public static final String WIDGET_TEXT = "widget_text";
	public static final String LEGACY_ON = "legacy on";
	public static final String LEGACY_OFF = "legacy off";
	public static final String willBeUpdated = "https://appsite.example/res/willbeupdated.JPG";
	public static final String HISTORY_KEY = "history";
	
	public static final Handler HANDLER = new Handler();

	public static final String oneBuckDonateId = "mvh.transportation.busMaps.oneBuckDonateId"; 

	/**
	 * Used both as the history length cap and as the number of numbered preference keys that are
	 * read and cleared.
	 */
	public static final int MAX_HISTORY_SIZE = 10;
	private static boolean isLegacy = false;
	/**
	 * Shared by all activity instances; it stays null until fillQueueFromPrefs runs, which
	 * replaces it with a new queue.
	 */
	public static HistoryQueue historyQueue = null;
	
	public static final String LINE_TEXT = "line_text";
	protected AdView adView = null;
	
	/**
	 * History list kept newest first with no duplicates; only add applies these rules.
	 */
	public static class HistoryQueue extends LinkedList<String> {
		private static final long serialVersionUID = 1L;
		private int limit = BaseActivity.MAX_HISTORY_SIZE;
		@Override
		public synchronized boolean add(String o) {
			// Re-adding an existing entry moves it to the front and keeps the size. A new entry on
			// a full queue of 10 makes the size 11, which exceeds limit, so the oldest entry is
			// dropped.
			Boolean isRemoved = super.remove(o);
			super.addFirst(o);
			if (!isRemoved && limit < this.size())
				super.removeLast();
			return true;
		}
		/**
		 * Takes the same lock as add, so a background query cannot change the list mid-copy.
		 */
		public synchronized LinkedList<String> getCopy() {
			return new LinkedList<String>(this);
		}
	}
	
	/**
	 * May run on a background thread. The broadcast has no action, which BusWidget.onReceive
	 * treats as a request to show WIDGET_TEXT.
	 */
	public void addStringToHistory(String toAdd) {
		historyQueue.add(toAdd);
		Log.d(TAG, "item added to histoy.");
		Intent i = new Intent(this, BusWidget.class);
		i.putExtra(WIDGET_TEXT, toAdd);
		this.sendBroadcast(i);
	}
	
	public synchronized void fillQueueFromPrefs() {
		Log.d(TAG, "get histoy from prefs.");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Reloaded entries go through addStringToHistory, so each one sends a widget broadcast and
		// the widget ends on the newest.
		historyQueue = new HistoryQueue();
		LinkedList<String> loaded = new LinkedList<String>();
		int i;
		// Stops at the first missing key. With history0=A and history1=B, loaded becomes [B, A]
		// and the adds below leave the queue as [A, B].
		for ( i = 0; i < MAX_HISTORY_SIZE; i++ ) {
			String s = prefs.getString(HISTORY_KEY + String.valueOf(i), null);
			if ( s == null )
				break;
			loaded.addFirst(s);
		}
		// add the oldest entry first so the newest one ends up at the front again
		for ( String s : loaded )
			this.addStringToHistory(s);
		Log.d(TAG, i + " items added to histoy from prefs.");
	}
	
	/**
	 * Requires historyQueue to be loaded. Writes entries front to back as history0 onward, then
	 * removes the remaining keys so older entries are not reloaded; with 3 entries, history3 to
	 * history9 are removed.
	 */
	public synchronized void saveQueueToPrefs() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		LinkedList<String> copy = historyQueue.getCopy();
		int i = 0;
		for ( String s : copy ) {
			editor.putString(HISTORY_KEY + String.valueOf(i), s);
			i++;
		}
		Log.d(TAG, i + " items saved to histoy in prefs.");
		while ( i< MAX_HISTORY_SIZE ) {
			editor.remove(HISTORY_KEY + String.valueOf(i));
			i++;
		}
		editor.commit();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The legacy flag is read before the history is loaded, and the history before a
		// subclass's onCreate reads historyQueue.
		updateLegacyFirst(this.getApplicationContext());
		this.fillQueueFromPrefs();
		try {
			Log.d(TAG, "activity created, ver:" + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public synchronized Boolean getIsConnected() {
		return Utils.isConnectedToInternet((ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE));
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	public void onPause() {
		if (adView!=null)
			adView.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView!=null)
			adView.resume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		saveQueueToPrefs();
	}
	
	@Override
	protected void onDestroy() {
		saveQueueToPrefs();
		if (adView!=null)
			adView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	public void showDialog(String string) {
		Toast.makeText(this, string, Toast.LENGTH_LONG).show();
	}

	public void showAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(R.string.alertTitle)).setMessage(
			getString(R.string.alertMessage));
		builder.setNegativeButton("back", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		}).setPositiveButton("rate in market", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				String link = "https://market.android.com/details?id=mvh.transportation.busMaps";
				startActivity( Utils.goToUrl(link) );
				dialogInterface.dismiss();
			}
		}).setNeutralButton("contact us", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialogInterface, int which) {
			startActivity( Utils.sendEmail("feedback@appsite.example", "regarding BusMaps:", "") );
			dialogInterface.dismiss();
		}
	});
		builder.create().show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, so unhandled items are also reported as consumed.
		switch (item.getItemId()) {
		case R.id.menuHelp:
			showAlert();
			break;
		}
		return true;
	}
	
	/**
	 * The static synchronized accessors share the class lock, which makes a new value visible to
	 * the query task thread that calls setLegacy.
	 */
	public synchronized static boolean isLegacy() {
		return isLegacy;
	}

	public synchronized static void setLegacy( boolean isLegacy, Context ctx) {
		// Preferences are written only when the value changes; the log line runs either way.
		if ( BaseActivity.isLegacy != isLegacy )
			setLegacyFirst(isLegacy, ctx);
		Log.d(TAG, "legacy is set to " + isLegacy);
	}

	public synchronized static void setLegacyFirst(boolean isLegacy, Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// commit is synchronous, so the stored value and the field agree once this returns.
		prefs.edit().putBoolean(LEGACY_KEY, isLegacy).commit();
		BaseActivity.isLegacy = isLegacy;
	}

	public synchronized static void updateLegacyFirst(Context ctx) {
		// Defaults to false when the key was never saved.
		BaseActivity.isLegacy = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(LEGACY_KEY, false);
		Log.d(TAG, "legacy is initially set to " + BaseActivity.isLegacy);
	}

}
