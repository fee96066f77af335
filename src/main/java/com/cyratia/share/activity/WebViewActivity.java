/*
 * Shows a single full-window WebView that opens the URL and initial zoom passed in the launching
 * Intent. Link navigation stays inside the view, and downloads go to whatever external app handles
 * ACTION_VIEW for the URL. onCreate must run first: it creates web_view and sets home_url, which
 * the HTTP auth callback later compares hosts against. Toasts and the progress dialog are posted
 * through runOnUiThread, so the helpers can be called from any thread. The back key walks the
 * WebView history before leaving the activity.
 */
package com.cyratia.share.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spanned;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cyratia.share.compat.HtmlCompat;
import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.share.system.MyThread;

public class WebViewActivity extends Activity {

	/**
	 * System UI flags joined by bitwise OR into one visibility bitmask.
	 */
	static int full_screen = View.SYSTEM_UI_FLAG_IMMERSIVE|
			View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
	/**
	 * The default is overwritten in onCreate by the Intent's "url" extra.
	 */
	String home_url = "http://www.google.de";
	/**
	 * Zoom in percent; onCreate replaces it with the "scale" extra, falling back to 100 when that
	 * extra is absent.
	 */
	int scale = 200;
	
	/**
	 * Non-null from progress_start until the dismiss posted by progress_finish has run on the UI
	 * thread.
	 */
	MyProgressDialog progress_dialog;

	WebView web_view;
	Display display;
	
	/**
	 * The final local lets the anonymous Runnable reach the activity, and posting through
	 * runOnUiThread lets non-UI threads show a toast.
	 */
	void show_toast(final String toast) {
		final Activity activity = this;
		runOnUiThread(new Runnable() { 
			public void run() { 
		    	Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show(); 
		    } 
		});
	}

	/**
	 * Resets the zoom to 100 percent rather than the Intent's scale, then echoes the URL as a
	 * toast.
	 */
	void load_url(final String url) {
		web_view.setInitialScale(100);
		web_view.loadUrl(url);
		show_toast(url);
	}

	/**
	 * The early return makes repeated calls no-ops until progress_finish clears the field. txt is
	 * wrapped in a big tag and parsed as HTML, so any markup in it is rendered.
	 */
	void progress_start(final String txt) {
		if ( progress_dialog != null ) return;
		progress_dialog = new MyProgressDialog(this);
		runOnUiThread(new Runnable() {				
			public void run() { 
				Spanned message = 
					HtmlCompat.fromHtml("<big>"+txt+"</big>");
				progress_dialog.setMessage(message);	    	
				progress_dialog.setProgressStyle(
						MyProgressDialog.PROGRESS_STYLE_SPINNER);
				progress_dialog.show(); 
			}
		});
	}
	
	/**
	 * The field is cleared only inside the posted Runnable, so a progress_start that arrives
	 * before it runs still returns early.
	 */
	void progress_finish() {
		if ( progress_dialog == null ) return;
		runOnUiThread(new Runnable() { 
			public void run() {
				if ( progress_dialog.isShowing() )
					progress_dialog.dismiss();
				progress_dialog = null;
			}
		});
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web_view = new WebView(this);
        setContentView(web_view);
        
        // On API 35 and above, the view gets top and bottom margins equal to the system status and
        // navigation bar heights, looked up by name among the android package's dimensions. The
        // cast relies on setContentView having placed the view in a FrameLayout.
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM){
        Resources resources = getResources();
        int status_height = resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen","android"));
        int navigation_height = resources.getDimensionPixelSize(resources.getIdentifier("navigation_bar_height", "dimen","android"));
        	((FrameLayout.LayoutParams) web_view.getLayoutParams()).topMargin = status_height;
	        ((FrameLayout.LayoutParams) web_view.getLayoutParams()).bottomMargin = navigation_height;
        }
        
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    	display = wm.getDefaultDisplay();
    		
    	Intent intent = getIntent();
    	home_url = intent.getStringExtra("url");
    	scale = intent.getIntExtra("scale", 100);
    	
        web_view.setWebViewClient(new MyWebViewClient(this));
        web_view.setWebChromeClient(new MyWebChromeClient(this));
        web_view.getSettings().setJavaScriptEnabled(true);
        web_view.getSettings().setBuiltInZoomControls(true);
        web_view.getSettings().setDisplayZoomControls(false);
        web_view.setVerticalScrollBarEnabled(false);
        web_view.setHorizontalScrollBarEnabled(false);
        // The scale is a percentage; for example, an extra of 200 opens the page at twice its
        // default size.
        web_view.setInitialScale(scale);

        // hand downloads over to an external app via ACTION_VIEW
        web_view.setDownloadListener(new DownloadListener() {
                public void onDownloadStart(String url, String userAgent,
                        String contentDisposition, String mimetype,
                        long contentLength) {
                    // If no installed app can view the URL, startActivity throws
                    // ActivityNotFoundException and a toast is shown instead.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        show_toast("No app found to open this file");
                    }
                }
        });
        web_view.loadUrl(home_url);
    }

    private class MyWebChromeClient extends WebChromeClient {
    	WebViewActivity activity;
    	MyWebChromeClient(WebViewActivity activity) {
    		this.activity = activity;
    	}
    	public void onProgressChanged(WebView view, int progress) {}
    }
    
    private class MyWebViewClient extends WebViewClient {
    	WebViewActivity activity;
    	MyWebViewClient(WebViewActivity activity) {
    		this.activity = activity;
    	}
    	
    	int load_count=0;
    	
    	public void onReceivedHttpAuthRequest(WebView view,
    		       HttpAuthHandler handler, String host, String realm) {
    		// The account is given only to the host of the page that the activity was started with.
    		if (host.equals(Uri.parse(activity.home_url).getHost()))
    			handler.proceed("USERNAME", "PASSWORD");
    		else
    			handler.cancel();
		}
    	
    	public void onPageFinished(WebView view, String url) {
        	new MyThread() {
        		@Override
        		public void run() {
        			runOnUiThread(new Runnable() {
       					public void run() {}
       				});
        		}
        	}.start();
    	}
        
    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
    	}
    	
		@Override
  	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
		
        @Override
        public void onReceivedError(WebView view,int errorCode, String description, String failingUrl) {
       		show_toast( "Error: " + description );  
        }
    	
    	
    }
    
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
    public void onBackPressed() {
        // Each back press steps one page back in the WebView history. Only when no history remains
        // does the activity close.
        if (web_view.canGoBack())
        	web_view.goBack();
        else
        	super.onBackPressed();
    }
	
}
