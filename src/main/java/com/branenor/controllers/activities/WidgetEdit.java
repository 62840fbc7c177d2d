/*
 * Shows a widget's web edit page in a WebView for one business card and lets the user delete that
 * widget from the card. onCreate reads the widget and the card from the intent extras, loads the
 * URL built by BusinesscardCalls, and wires up page, file-chooser and cookie handling. Later page
 * loads and file picks set RESULT_OK so the launching screen can tell that something changed.
 * Deletion goes from a confirmation dialog to an asynchronous BusinesscardCalls request, whose
 * reply arrives in recieveReturnData and is matched by TAG_DELETE_WIDGET. The file chooser keeps
 * the page's upload callback in mUploadMessage until onActivityResult answers it.
 */
package com.branenor.controllers.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.branenor.domain.BusinessCard;
import com.branenor.domain.ConnectionStatus;
import com.branenor.domain.Widget;
import com.branenor.flextownapp.BranenorApplication;
import com.branenor.flextownapp.R;
import com.branenor.interfaces.OnAsyncDone;
import com.branenor.models.external.BusinesscardCalls;

public class WidgetEdit extends Activity implements OnAsyncDone {

	private final String TAG = WidgetEdit.class.getName();
	
	/**
	 * Extra keys the launching activity must fill; onCreate reads both with getSerializable and
	 * expects both to be present.
	 */
	public final static String BUNDLE_ADDED_WIDGET = "com.branenor.selected.widget";
	public final static String BUNDLE_CURRENT_CARD = "com.branenor.current.card";
	
	private WebView webView;
	private Widget selectedWidget;
	private BusinessCard currentCard;
	private BranenorApplication flexApp;
	private ProgressBar pgbLoading;

	
	/**
	 * Tag sent with the delete request so recieveReturnData can recognise its reply.
	 */
	private final static int TAG_DELETE_WIDGET = 921;
	
	/**
	 * Number of page loads started in the WebView. The first is the initial edit page, so only a
	 * count above one marks the result as changed.
	 */
	private int counter;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_edit_widget, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	            return true;
	        case R.id.menu_widget_delete:
	        	deleteWidgetPopUp();
			default:
				return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Asks for confirmation before deleting. On "Yes" it checks the network, shows the title-bar
	 * spinner and starts the asynchronous delete, whose outcome is handled in recieveReturnData;
	 * "No" only closes the dialog.
	 */
	public void deleteWidgetPopUp() {
		
		new AlertDialog.Builder(this)
		.setTitle("")
		.setMessage("Are you sure you want to remove this widget?")
		.setPositiveButton("Yes, remove", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(flexApp.isNetworkConnected()) {
					flexApp.getTracker().trackEvent("ClickEvent", "Deleted_Widget_On_Card");
					WidgetEdit.this.setProgressBarIndeterminateVisibility(true);
					BusinesscardCalls bc = new BusinesscardCalls(WidgetEdit.this, WidgetEdit.this);
					bc.deleteWidgetFromCard(currentCard, selectedWidget, TAG_DELETE_WIDGET);
				} else {
					Toast.makeText(WidgetEdit.this, "No network connection", Toast.LENGTH_SHORT).show();
				}
			}
		})
		.setNegativeButton("No, cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		})
		.setIcon(android.R.drawable.ic_dialog_alert)
		.show();
		
	}
	
	@SuppressLint({ "SetJavaScriptEnabled"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Window features must be requested before setContentView, or the platform throws. The
		// indeterminate progress feature is what setProgressBarIndeterminateVisibility toggles
		// throughout this class.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_widget_edit);
		
		flexApp = (BranenorApplication) getApplication();
		
		//Retrieve the selected widget from the previous view (intent)
		Bundle extras = getIntent().getExtras();
		// getExtras returns null when no extras were set, so launching without both keys fails
		// here or when the values are first used.
		selectedWidget = (Widget) extras.getSerializable(BUNDLE_ADDED_WIDGET);
		currentCard = (BusinessCard) extras.getSerializable(BUNDLE_CURRENT_CARD);
		
		ActionBar ab = getActionBar();
		ab.setTitle("      ");
		ab.setDisplayShowHomeEnabled(true);
		ab.setIcon(R.drawable.left_white);
		ab.setHomeButtonEnabled(true);
		
		pgbLoading = (ProgressBar) findViewById(R.id.a_widget_edit_pgb);
		setProgressBarIndeterminateVisibility(true);
		
		webView = (WebView) findViewById(R.id.a_widget_edit_wv);
		webView.setFocusable(true);
		webView.setFocusableInTouchMode(true);
		// JavaScript, DOM storage, database and app cache are switched on so the web edit page can
		// run its scripts and keep client-side state.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		BusinesscardCalls bc = new BusinesscardCalls(this, this);
		
		String editUrl = bc.signingWidgetEditUrl(selectedWidget, 0);
		
		webView.loadUrl(editUrl);
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
		    public void onPageFinished(WebView view, String url) {
				WidgetEdit.this.setProgressBarIndeterminateVisibility(false);
		        super.onPageFinished(view, url);
		    }
			
			@Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
				WidgetEdit.this.setProgressBarIndeterminateVisibility(true);
				// Example: the initial load makes counter 1 and leaves the result untouched. A
				// submit or link inside the page then starts a second load, counter becomes 2, and
				// RESULT_OK is set.
				counter++;
				
				// Any page after the first one means the widget was edited
				if(counter > 1) {
					WidgetEdit.this.setResult(RESULT_OK);
				}
				
		        super.onPageStarted(view, url, favicon);
		    }
			
		});
		
		final WebChromeClient webChromeClient = new WebChromeClient() {
			
			// Three openFileChooser signatures are provided for the WebView to call. The
			// one-argument and three-argument forms forward here with an empty accept type, so the
			// picker always asks for images whatever the page requests.
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
				// Update message
				WidgetEdit.this.setResult(RESULT_OK);
			    // Kept until onActivityResult passes it the chosen file; a new call replaces any
			    // callback that has not yet been answered.
			    mUploadMessage = uploadMsg;

			    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			    i.addCategory(Intent.CATEGORY_OPENABLE);
			    i.setType("image/*");

			    // Create file chooser intent
			    Intent chooserIntent = Intent.createChooser(i, "File Browser");

			    // On select image call onActivityResult method of activity
			    startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);

			}
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				openFileChooser(uploadMsg, "");
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				openFileChooser(uploadMsg, "");
			}
		};

		webView.setWebChromeClient(webChromeClient);

		
		// Clears every cookie in the WebView cookie store on each create, so the edit page starts
		// without earlier session cookies. CookieSyncManager is created first for the legacy
		// cookie sync.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();

		super.onCreate(savedInstanceState);
	}
	
	
	
	private ValueCallback<Uri> mUploadMessage;
	private final static int FILECHOOSER_RESULTCODE = 1;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		if (requestCode == FILECHOOSER_RESULTCODE){

 
			if (null == mUploadMessage)
				return;
			// A cancelled pick or a missing result intent yields null, which still answers the
			// page's callback. Clearing the field afterwards keeps a stale callback from being
			// answered twice.
			Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;

		}
	}

	/**
	 * Reply from BusinesscardCalls. On a successful delete the widget is dropped from this
	 * activity's card object, RESULT_OK is returned and the screen closes; a failed delete only
	 * shows a toast. Every reply hides the spinner.
	 */
	@Override
	public void recieveReturnData(int tag, ConnectionStatus resultCode, Object... objs) {
		if(resultCode == ConnectionStatus.SUCCESS) {
			if(tag == TAG_DELETE_WIDGET) {
				currentCard.getWidgets().remove(selectedWidget);
				setResult(RESULT_OK);
				finish();
			}
		} else {
			if(tag == TAG_DELETE_WIDGET) {
				Toast.makeText(this, "Couldn't delete widget", Toast.LENGTH_SHORT).show();
			}
		}
		setProgressBarIndeterminateVisibility(false);
	}
	
}
