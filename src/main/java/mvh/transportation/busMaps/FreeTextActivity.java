/*
 * Free-text search screen: the user types a query or picks a past one, and freeTextGetter runs it
 * in the background and shows the returned HTML in a web view. A successful query is added to the
 * shared history, which also updates the widget. The spinner is rebuilt from a new copy of the
 * history after each query and on resume. The texts legacy on and legacy off switch the legacy
 * flag instead of being searched. On each create, whatsNewGetter fetches a numbered announcement
 * and shows it if its number is above the stored one.
 */
package mvh.transportation.busMaps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONException;

public class FreeTextActivity extends BaseActivity {

	EditText editFreeText;
	Button goButton;
	ImageButton historyButton;
	WebView webView;
	static final String ERROR_STRING = "error in getting the inforamtion, please try again later";
	Spinner historySpinner = null;
	ArrayAdapter<String> adapterForSpinner;

	/**
	 * The adapter holds a copy, so history changes appear only when this runs again.
	 */
	public synchronized void refreshAdapter() {
		adapterForSpinner = new ArrayAdapter<String>(this, R.layout.list_item, historyQueue.getCopy());
		historySpinner.setAdapter(adapterForSpinner);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.free_search);
		adView = Utils.adViewOnCreate(this, (LinearLayout) findViewById(R.id.freeSearchLayout));
		historySpinner = (Spinner) findViewById(R.id.historySpinner);

		refreshAdapter();
		adapterForSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		historySpinner.setAdapter(adapterForSpinner);
		historySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Choosing an entry only fills the text box; the search still needs Enter or the
				// go button.
				String text = parent.getItemAtPosition(position).toString();
				editFreeText.setText(text);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				Log.d(TAG, "nothing is selected");
			}
		});

		editFreeText = (EditText) findViewById(R.id.editFreeText);
		editFreeText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// If the event is a key-down event on the "enter" button
				if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
					Utils.hideKeyboard(FreeTextActivity.this);

					new freeTextGetter().execute(editFreeText.getText().toString());
				}
				// Returning false lets the EditText handle the key too. Because only the key-down
				// half of Enter is matched, one press runs one query.
				return false;
			}
		});

		webView = (WebView) findViewById(R.id.webView);

		goButton = (Button) findViewById(R.id.goFreeTextButton);
		goButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.hideKeyboard(FreeTextActivity.this);
				new freeTextGetter().execute(editFreeText.getText().toString());
			}
		});

		historyButton = (ImageButton) findViewById(R.id.historyButton);
		historyButton.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the spinner's drop-down by simulating a tap on it.
				historySpinner.performClick();
			}
		});

		new whatsNewGetter().execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshAdapter();
	}

	public void makeLongToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	public void showAlertWhatsNew(final int messageNumber, String Text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("What's New?").setMessage(Text);
		builder.setNegativeButton("back", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		}).setPositiveButton("back", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.dismiss();
			}
		}).setNegativeButton("don't show again", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FreeTextActivity.this);
				prefs.edit().putInt("whatsnew", messageNumber).commit();
				dialogInterface.dismiss();
			}
		});
		builder.create().show();
	}

	public class whatsNewGetter extends AsyncTask<Void, Void, Void> {

		SharedPreferences prefs;
		Integer current = 0;
		String message = "";
		boolean isConnectedInSession;

		@Override
		protected void onPreExecute() {
			prefs = PreferenceManager.getDefaultSharedPreferences(FreeTextActivity.this);
			// Read on the main thread before the fetch; 0 when no message was ever dismissed.
			current = prefs.getInt("whatsnew", 0);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... link) {
			isConnectedInSession = getIsConnected();
			// Without a connection nothing is fetched and onPostExecute shows nothing.
			if (isConnectedInSession) {
				message = Utils.getTXTFromUrl("https://appsite.example/res/whatsnew.txt");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			if (isConnectedInSession) {
				// Expects a number, the separator @@@, then the text. For 3@@@New lines and a
				// stored value of 2, the dialog shows New lines with number 3.
				String[] result = TextUtils.split(message, "@@@");
				Integer newMessageNumber = Integer.decode(result[0]);
				if (newMessageNumber > current) {
					showAlertWhatsNew(newMessageNumber, result[1]);
				}
			}
		}
	}

	public class freeTextGetter extends AsyncTask<String, Void, String> {

		Bitmap b;
		Boolean Connected = false;

		@Override
		protected void onPreExecute() {
			setTextWebView("searching for the best options, please wait...");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... queryText) {
			// Legacy commands return the command text before any network access and are not added
			// to history.
			String query = queryText[0];
			String result = "";
			if ( setStringLegacy(query) != null )
				return (query);
			try {
				Connected = Utils.isConnectedToInternet((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
				if (Connected) {
					String resultRaw = Utils.QueryText(query);
					// A fixed phrase in the result is replaced by ?, and if any replacement
					// happened a request to rephrase is appended.
					result = resultRaw.replace("לחץ כאן", "?");
					if (!result.equals(resultRaw)) {
						result += "<br><br> אנא נסח את הבקשה מחדש ונסה שוב... <br><br> please rephrase and try again...  ";
					}
					Log.d(TAG, "adding query to history");
					// Only reached when the query returned without throwing, so failed or offline
					// queries stay out of the history.
					addStringToHistory(query);
				} else {
					result += "<br><br> Couldn't connect to the internet, please try again later";
				}
				query = result;
			} catch (IOException e) {
				e.printStackTrace();
				query = "error has occurred...";
			} catch (JSONException e) {
				e.printStackTrace();
				query = "error has occurred...";
			} catch (Exception e) {
				e.printStackTrace();
				query = "error has occurred...";
			}
			return query;
		}

		private String setStringLegacy(String query) {
			// Matching ignores case, so Legacy On also counts.
			if (BaseActivity.LEGACY_ON.equalsIgnoreCase(query)) {
				BaseActivity.setLegacy(true, FreeTextActivity.this);
				return BaseActivity.LEGACY_ON;
			}
			if (LEGACY_OFF.equalsIgnoreCase(query)) {
				BaseActivity.setLegacy(false, FreeTextActivity.this);
				return LEGACY_OFF;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Rebuilds the spinner so a query just added to history appears in it.
			refreshAdapter();
			if (LEGACY_ON.equalsIgnoreCase(result) || LEGACY_OFF.equalsIgnoreCase(result))
				makeLongToast(result);
			// An empty string only comes from a connected query with an empty response, and it is
			// shown as a connection hint.
			if (!result.equals("")) {
				setTextWebView(result);
			} else {
				setTextWebView("please check your internet connection...");
			}
		}

		public void setTextWebView(String text) {
			// The text is inserted as HTML, so the added br tags render as line breaks, and the
			// body is laid out right to left.
			String html = "<html><body dir=\"rtl\">" + text + "</body></html>";
			webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		}
	}
}
