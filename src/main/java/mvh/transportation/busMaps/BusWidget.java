/*
 * Home-screen widget that shows the latest history entry and opens FreeTextActivity when tapped.
 * Action-less broadcasts, such as those sent by addStringToHistory, are passed to myService along
 * with their WIDGET_TEXT extra. System updates reach onUpdate, which starts the service with no
 * text. The service rebuilds the widget views off the main thread and pushes them to every
 * instance of this provider.
 */
package mvh.transportation.busMaps;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

public class BusWidget extends AppWidgetProvider {

	private enum MODES{SILENT, WIFI, AIRPLANE, BLUETOOTH};
	private static final String[] MODESTRINGS = new String[]{"SILENT", "WIFI", "AIRPLANE", "BLUETOOTH"};
	private static MODES mode = MODES.SILENT;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only explicit in-app broadcasts arrive with a null action. Anything else goes to
		// AppWidgetProvider, which dispatches update requests to onUpdate.
		if (intent.getAction() == null) {
			Log.d(BaseActivity.TAG, "got widget on receive with action null");
			Intent i = new Intent(context, myService.class);
			String extra = intent.getStringExtra(BaseActivity.WIDGET_TEXT);
			if (extra != null)
				i.putExtra(BaseActivity.WIDGET_TEXT, extra);
			context.startService(i);
		} else {
			Log.d(BaseActivity.TAG, "got widget on receive with action: " + intent.getAction());
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.d(BaseActivity.TAG, "got widget on update");
		context.startService(new Intent(context, myService.class));
	}

	public static class myService extends IntentService {

		public myService() {
			super("AppCustomizerUpdaterService");
		}

		/**
		 * Updates the widget, showing the given text if there is one.
		 */
		@Override
		protected void onHandleIntent(Intent intent) {
			ComponentName me = new ComponentName(this, BusWidget.class);
			AppWidgetManager mgr = AppWidgetManager.getInstance(this);
			String extra = intent.getStringExtra(BaseActivity.WIDGET_TEXT);
			mgr.updateAppWidget(me, RemoteViewsToUpdate(this, extra));
		}

		private RemoteViews RemoteViewsToUpdate(Context context, String text) {
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget);
			// A new RemoteViews replaces the widget's views, so with no text the text view shows
			// what the widget layout declares.
			if (text != null) 
				updateViews.setTextViewText(R.id.editFreeTextWidget, text);
			Intent i = new Intent(context, FreeTextActivity.class);			
			// Request code 0 and flags 0 give the same PendingIntent each time; the image button
			// and the text view both use it.
			PendingIntent pi = PendingIntent.getActivity(context, 0, i, 0);
			updateViews.setOnClickPendingIntent(R.id.goFreeTextButtonImage, pi);
			updateViews.setOnClickPendingIntent(R.id.editFreeTextWidget, pi);
			return updateViews;
		}
	}

}
