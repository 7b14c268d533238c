/*
 * Robolectric tests drive FreeTextActivity through its views, menu, dialogs and widget against a
 * local SiteStandIn server. Before each test the server starts, and busmaps.site points Utils.read
 * at it; after each test both are undone. AsyncTasks run inline on the click, but their results
 * are posted to the main looper, so ask and click idle the looper before the page or the started
 * intents are read. BaseActivity's static history and legacy flag, and the app's default
 * preferences, persist across activities within a test, and the test methods read them directly.
 */
package mvh.transportation.busMaps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import appsite.SiteStandIn;
import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/** What the app does, from its launcher activity, against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FreeTextActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * These are the default preferences the activity saves to, so the tests can check what it
	 * stored.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private HttpServer site;

	@Before
	public void startSite() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from getAddress.
		site = SiteStandIn.start(0);
		System.setProperty("busmaps.site", "http://127.0.0.1:" + site.getAddress().getPort());
		// AsyncTasks work at once; their results come when the main looper idles
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopSite() {
		// Clearing the property sends later reads back to SITE, including after a test points it
		// at a different server.
		System.clearProperty("busmaps.site");
		site.stop(0);
	}

	private static FreeTextActivity start() {
		// setupActivity takes the activity through create, start and resume and makes it visible,
		// so its views and menu are ready.
		return Robolectric.setupActivity(FreeTextActivity.class);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String page(FreeTextActivity activity) {
		// This is the HTML last passed to loadDataWithBaseURL, which holds both the waiting text
		// and the answer.
		return shadowOf(activity.webView).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * The question goes through editFreeText and goButton as a user's would; idling delivers the
	 * task's result before the page is read.
	 */
	private static String ask(FreeTextActivity activity, String question) {
		activity.editFreeText.setText(question);
		activity.goButton.performClick();
		idle();
		return page(activity);
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void questionShowsTheLinesBetweenItsStops() {
		FreeTextActivity activity = start();
		activity.editFreeText.setText("from Central Station to City Hall");
		activity.goButton.performClick();
		// Before idling, only the waiting text is on the page, because the result is still queued
		// on the main looper.
		assertTrue(page(activity).contains("searching for the best options"));
		idle();
		// Names follow the language of the first stop in the question: English here and Hebrew in
		// the next question, each wrapped in an rtl body.
		assertEquals("<html><body dir=\"rtl\">קו 1: Central Station, Market, City Hall<br>"
			+ "קו 4: Central Station, Hospital, City Hall<br></body></html>", page(activity));
		assertTrue(ask(activity, "מעירייה לתחנה מרכזית").contains(">קו 7: עירייה, שוק, תחנה מרכזית<br><"));
	}

	@Test
	public void questionWithoutTwoKnownStopsAsksToRephrase() {
		String page = ask(start(), "when is the next bus?");
		// The site's "no stops found" text comes back, but the page must drop its Hebrew link part
		// and ask the user to rephrase.
		assertFalse(page.contains("לחץ כאן"));
		assertTrue(page.contains("?") && page.contains("please rephrase and try again"));
	}

	@Test
	public void noConnectionOrBrokenAnswerShowsAnError() throws Exception {
		FreeTextActivity activity = start();
		HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A 200 response with no body makes the JSON parse fail; once this server stops, the
		// connection itself fails, and both cases must show the same error.
		broken.createContext("/", exchange -> exchange.sendResponseHeaders(200, -1));
		broken.start();
		System.setProperty("busmaps.site", "http://127.0.0.1:" + broken.getAddress().getPort());
		assertTrue(ask(activity, "from Market to University").contains("error has occurred..."));
		broken.stop(0);
		assertTrue(ask(activity, "from Market to University").contains("error has occurred..."));

		// With no active network, isConnectedToInternet is false and the page must report it.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertTrue(ask(activity, "from Market to University").contains("Couldn't connect to the internet"));
		// Questions that failed must not enter the history.
		assertTrue(BaseActivity.historyQueue.isEmpty());
	}

	@Test
	public void historyKeepsQuestionsNewestFirstAcrossRestarts() {
		// A kept controller lets this activity be paused, stopped and destroyed, so the history
		// checked below must survive the restart.
		ActivityController<FreeTextActivity> first = Robolectric.buildActivity(FreeTextActivity.class).setup();
		ask(first.get(), "from Beach to Market");
		first.get().editFreeText.setText("from Zoo to Old City");
		// Pressing Enter in the field must ask just as the Go button does.
		first.get().editFreeText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle();
		// Asking the same question again moves it to the front instead of adding a copy, so the
		// next activity sees two entries with this one first.
		ask(first.get(), "from Beach to Market");
		first.pause().stop().destroy();

		FreeTextActivity activity = start();
		assertEquals(2, activity.historySpinner.getCount());
		assertEquals("from Beach to Market", activity.historySpinner.getItemAtPosition(0));
		// The history button must open the spinner's dropdown popup, and choosing an entry copies
		// it into the text field.
		activity.historyButton.performClick();
		assertTrue(ShadowListPopupWindow.getLatestListPopupWindow().isShowing());
		activity.historySpinner.setSelection(1);
		idle();
		assertEquals("from Zoo to Old City", activity.editFreeText.getText().toString());

		// Adding 12 questions and then "question 5" again leaves MAX_HISTORY_SIZE items, newest
		// first. The asserts hold only for a bound of 10: questions 0 and 1 fall off, and 5 moves
		// to the front without raising the count, so 2 is last.
		BaseActivity.HistoryQueue queue = new BaseActivity.HistoryQueue();
		for (int i = 0; i < 12; i++)
			queue.add("question " + i);
		queue.add("question 5");
		assertEquals(BaseActivity.MAX_HISTORY_SIZE, queue.size());
		assertEquals("question 5", queue.getFirst());
		assertEquals("question 2", queue.getLast());
	}

	@Test
	public void legacyOnAndOffAreToldAndSaved() {
		FreeTextActivity activity = start();
		// "Legacy On" is a command rather than a question: it is echoed on the page and in a
		// toast, and saved under LEGACY_KEY.
		assertTrue(ask(activity, "Legacy On").contains("Legacy On"));
		assertEquals("Legacy On", ShadowToast.getTextOfLatestToast());
		assertTrue(prefs.getBoolean(BaseActivity.LEGACY_KEY, false));
		assertTrue(BaseActivity.isLegacy());
		// Case is ignored, so lowercase "legacy off" clears the flag.
		assertTrue(ask(activity, "legacy off").contains("legacy off"));
		assertEquals("legacy off", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.getBoolean(BaseActivity.LEGACY_KEY, true));

		ask(activity, "legacy on");
		// A new activity must read the saved flag back.
		activity = start();
		assertTrue(BaseActivity.isLegacy());
		ask(activity, "legacy off");
		assertFalse(prefs.getBoolean(BaseActivity.LEGACY_KEY, true));
		// Commands never enter the history.
		assertTrue(BaseActivity.historyQueue.isEmpty());
	}

	@Test
	public void helpMenuRatesInMarketAndContactsUs() {
		FreeTextActivity activity = start();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menuHelp));
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.alertTitle), shadowOf(help).getTitle());
		assertEquals(activity.getString(R.string.alertMessage), shadowOf(help).getMessage());
		// The positive button opens the app's market page, the neutral one an email to feedback,
		// and the negative one only closes the dialog.
		click(help, AlertDialog.BUTTON_POSITIVE);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("https://market.android.com/details?id=mvh.transportation.busMaps", market.getDataString());

		// showAlert reopens the help dialog directly, without the menu.
		activity.showAlert();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		Intent email = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto:feedback@appsite.example", email.getDataString());

		activity.showAlert();
		help = ShadowAlertDialog.getLatestAlertDialog();
		click(help, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(help.isShowing());
	}

	@Test
	public void whatsNewShowsUntilToldNotTo() {
		start();
		// The What's New dialog appears only after the looper idles.
		idle();
		AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("What's New?", shadowOf(whatsNew).getTitle());
		assertTrue(shadowOf(whatsNew).getMessage().toString().startsWith("Ask in free text"));
		// Its negative button stores 1 under "whatsnew"; on the next start no new dialog may
		// appear, so the latest dialog is still this one.
		click(whatsNew, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, prefs.getInt("whatsnew", 0));

		start();
		idle();
		assertSame(whatsNew, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Robolectric's widget manager updates widgets by id only; this one also by provider. */
	@Implements(AppWidgetManager.class)
	public static class ShadowWidgetManager extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// The provider is mapped to its widget ids and the id-based update is reused, so
			// widgets made with createWidget receive the views.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	@Test
	@Config(shadows = ShadowWidgetManager.class)
	public void widgetShowsTheLastQuestionAndOpensTheScreen() {
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
		// This checks the manifest: the app's APPWIDGET_UPDATE receiver names R.xml.bus_widget as
		// its widget info.
		assertEquals(R.xml.bus_widget, app.getPackageManager().queryBroadcastReceivers(update, PackageManager.GET_META_DATA)
			.get(0).activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
		ShadowWidgetManager widgets = (ShadowWidgetManager) shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(BusWidget.class, R.layout.widget);
		ask(start(), "from Hospital to Beach");
		Intent started;
		// Robolectric only records started services, so each intent queued by the question is
		// checked against the manifest and handled here by hand.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			assertNotNull(app.getPackageManager().resolveService(started, 0));
			Robolectric.buildIntentService(BusWidget.myService.class, started).create().get().onHandleIntent(started);
		}

		// The widget shows the last question, and both its text and its go image must open
		// FreeTextActivity.
		TextView text = widgets.getViewFor(id).findViewById(R.id.editFreeTextWidget);
		assertEquals("from Hospital to Beach", text.getText().toString());
		text.performClick();
		assertEquals(FreeTextActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		widgets.getViewFor(id).findViewById(R.id.goFreeTextButtonImage).performClick();
		assertEquals(FreeTextActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// A plain onUpdate must start myService without WIDGET_TEXT.
		new BusWidget().onUpdate(app, AppWidgetManager.getInstance(app), new int[] {id});
		started = shadowOf(app).getNextStartedService();
		assertEquals(BusWidget.myService.class.getName(), started.getComponent().getClassName());
		assertNull(started.getStringExtra(BaseActivity.WIDGET_TEXT));
	}

	@Test
	public void adBannerFollowsTheScreen() {
		ActivityController<FreeTextActivity> controller = Robolectric.buildActivity(FreeTextActivity.class).setup();
		LinearLayout layout = controller.get().findViewById(R.id.freeSearchLayout);
		assertSame(controller.get().adView, layout.getChildAt(layout.getChildCount() - 1));

		StringBuilder calls = new StringBuilder();
		// This replacement records which lifecycle calls reach the banner. Pause, resume, pause,
		// stop, destroy must give "pause resume pause destroy", so stop makes no call.
		controller.get().adView = new AdView(app) {
			@Override public void pause() { calls.append("pause "); }
			@Override public void resume() { calls.append("resume "); }
			@Override public void destroy() { calls.append("destroy"); }
		};
		controller.pause().resume().pause().stop().destroy();
		assertEquals("pause resume pause destroy", calls.toString());
	}
}
