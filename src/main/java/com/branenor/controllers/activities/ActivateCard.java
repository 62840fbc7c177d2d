/*
 * Shows a web page in a WebView, taking the URL from one of two intent extras. A QR code URL is
 * loaded as given, while a web URL is first turned into a preview URL by BusinesscardCalls. The
 * WebViewClient callbacks turn the action-bar spinner on and off and fade the page in when it
 * finishes. Load errors and SSL errors both go to error(), which hides the WebView and shows a
 * message with a retry button. Retry goes through loadUrl, which clears the errorOccurred flag
 * that onPageFinished checks before the page is shown again.
 */
package com.branenor.controllers.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.branenor.flextownapp.BranenorApplication;
import com.branenor.flextownapp.R;
import com.branenor.models.external.BusinesscardCalls;

public class ActivateCard extends Activity {

	public static final String TAG_QR_CODE_URL = "activate.card.url";
	public static final String TAG_WEB_URL = "open.this.web.url";
	
	private WebView webView;
	private String url;

	private TextView tvErrorMsg;
	private Button btnRetry;

	private BranenorApplication flexApp;

	/**
	 * Set by error() and cleared by loadUrl. onPageFinished still fires for a failed page, so this
	 * flag keeps the failed page hidden.
	 */
	private boolean errorOccurred = false;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item, including the home icon, closes the activity.
		finish();
		return super.onOptionsItemSelected(item);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, because Android throws if
		// content has already been added.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_webview);

		ActionBar actionBar = getActionBar();

		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(R.drawable.left_white);

		flexApp = (BranenorApplication) getApplication();
		flexApp.getTracker().trackScreenView("/menu/main/editcard/preview","Preview Card");

		flexApp.stopProgressDialog();

		tvErrorMsg = (TextView) findViewById(R.id.webview_tv_error);
		btnRetry = (Button) findViewById(R.id.webview_btn_retry);
		btnRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadUrl(url);
			}
		});

		Intent in = getIntent();
		
		// When both extras are present, the QR code extra wins and no preview URL is built.
		if(in.hasExtra(TAG_QR_CODE_URL)){
			url = in.getStringExtra(TAG_QR_CODE_URL);
			actionBar.setTitle("Back to login");
		}
		else if(in.hasExtra(TAG_WEB_URL)){
			url = in.getStringExtra(TAG_WEB_URL);
			url = new BusinesscardCalls(this, null).getPreviewUrl(url);
			actionBar.setTitle("       ");
		}
		
		
		
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Skipped after an error so the error message stays visible instead of the failed
				// page.
				if (!errorOccurred) {
					Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
					fadeIn.setDuration(500);
					webView.setAnimation(fadeIn);
					webView.setVisibility(View.VISIBLE);
					findViewById(R.id.rl_webview).setBackgroundColor(Color.BLACK);
					setProgressBarIndeterminateVisibility(false);
				}
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				setProgressBarIndeterminateVisibility(true);
				// Shows the layout background again while loading; error() hides it.
				findViewById(R.id.rl_webview).getBackground().setVisible(true, true);
				
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				error();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				error();

			}

		});
		webView.setWebChromeClient(new WebChromeClient());
		webView.setFocusable(true);
		webView.setFocusableInTouchMode(true);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// erase cookies
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();

		// The first load calls the WebView directly, because errorOccurred already starts false.
		webView.loadUrl(url);
	}

	/**
	 * Switches to the error state: stops the spinner, hides the WebView and background, and shows
	 * the message and retry button. It sets errorOccurred so the onPageFinished that follows does
	 * nothing.
	 */
	public void error() {
		
		setProgressBarIndeterminateVisibility(false);
		findViewById(R.id.rl_webview).setBackgroundColor(Color.WHITE);
		errorOccurred = true;
		tvErrorMsg.setVisibility(TextView.VISIBLE);
		btnRetry.setVisibility(Button.VISIBLE);
		webView.setVisibility(View.GONE);
		findViewById(R.id.rl_webview).getBackground().setVisible(false, true);
	}
	
	/**
	 * The parameter hides the field. Retry passes the field, so it reloads the URL resolved in
	 * onCreate, including the preview conversion.
	 */
	public void loadUrl(String url){
		errorOccurred = false;
		tvErrorMsg.setVisibility(TextView.GONE);
		btnRetry.setVisibility(Button.GONE);
		webView.setVisibility(View.VISIBLE);
		webView.loadUrl(url);
	}
}
