/*
 * The constructor builds the whole dialog and starts the page load, so the caller only has to call
 * show(). Every link the page follows is sorted by its scheme: web links load in place, the close
 * URL dismisses, and anything else goes to the engagement module first and then to an ACTION_VIEW
 * intent.
 */
package com.daldavel.module.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.daldavel.module.manager.ModuleEngagement;

/**
 * A full-screen web page over the game, for the promotion and offerwall pages. The page closes
 * itself by going to c2s://close; interwork: links go to the engagement module, from the module
 * that shows the page (a ModuleEngagement.MODULE_NAME value); links of other schemes (market:,
 * mail:…) open their apps.
 */
public class WebViewDialog extends Dialog {
	public static final String CLOSE_URL = "c2s://close";

	public WebViewDialog(final Activity activity, final String from, String url) {
		super(activity, android.R.style.Theme_NoTitleBar_Fullscreen);

		WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String link) {
				// Returning false lets the WebView load web pages itself; every other scheme is
				// handled here and returns true, so the WebView never tries to load it.
				if (link.startsWith("http:") || link.startsWith("https:")) {
					return false;
				}
				if (link.startsWith(CLOSE_URL)) {
					dismiss();
				} else if (!ModuleEngagement.processHiveEngagement(from, link)) {
					try {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
					} catch (ActivityNotFoundException e) {
						// no installed app handles this link
					}
				}
				return true;
			}
		});
		// The content is set before loading, so the page is already loading before the caller
		// shows the dialog.
		setContentView(webView);
		webView.loadUrl(url);
	}
}
