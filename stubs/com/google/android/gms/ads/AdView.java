// Stand-in for the ad service's banner view (play-services-ads is not served by any registry here):
// a plain, empty View with only the members the app calls; it shows and loads no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	/**
	 * Does nothing here, unlike the real AdView, which pauses its ad.
	 */
	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
