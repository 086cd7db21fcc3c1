/*
 * An activity that inflates R.layout.help and points the WebView found in it at the bundled help
 * page through Android's asset URL scheme.
 */
package me.key.iwifimanager2;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the help page shipped with the app in assets/help.html.
 */
public class HelpActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.loadUrl("file:///android_asset/help.html");
	}
}
