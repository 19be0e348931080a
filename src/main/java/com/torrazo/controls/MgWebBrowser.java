/*
 * A WebView that keeps all navigation inside itself, remembers the last URL it loaded, and delays
 * the first load until layout. Both loadUrl overrides record currentUrl and set urlLoaded. Until
 * that flag is set, each onLayout loads getCurrentUrl(), so a URL given to setCurrentUrl before
 * the view is laid out becomes the first page. Page script can call MGExternalEvent on the
 * injected "external" object to raise an EXTERNAL_EVENT through WebBrowserEventHandler. Downloads
 * go to an ACTION_VIEW intent. File inputs that accept images or video open a chooser offering
 * picking or camera capture, and the result callback is parked on CoreApplication.
 */
package com.torrazo.controls;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.client.ClientManager;
import app.command3.FileUtil;
import app.common.PermissionUtils;

import com.torrazo.core.CoreApplication;
import com.torrazo.unipaas.gui.low.EventHandler;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.WebBrowserEventHandler;

import java.util.Map;

public class MgWebBrowser extends WebView
{
	public MgWebBrowser(Context context)
	{
		super(context);

		@SuppressWarnings("unused")
		CustomWebViewClient customWebViewClient = new CustomWebViewClient();

		setWebViewClient(new CustomWebViewClient());
		setWebChromeClient(new CustomWebChromeClient());

		// Exposed to page script as window.external, so a page can call
		// external.MGExternalEvent(...).
		addJavascriptInterface(new MyJavaScriptInterface(), "external");
		WebSettings webSetting = getSettings();
		webSetting.setJavaScriptEnabled(true);
		webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
		webSetting.setBuiltInZoomControls(true);
		// Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
		webSetting.setDisplayZoomControls(false);
		setDownloadListener(new DownloadListener()
	    {
	        @Override
	        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLenght)
	        {
	            // The download URL and its MIME type go to whichever app handles ACTION_VIEW,
	            // started from the application's current activity.
	            Intent i = new Intent(Intent.ACTION_VIEW);
	            i.setDataAndType(Uri.parse(url), mimetype);
	            CoreApplication.getInstance().currentActivity.startActivity(i);

	        }
	    });

	}

	private enum INTENT_TYPE
	{
		INTENT_TYPE_IMAGE, INTENT_TYPE_VIDEO, INTENT_TYPE_NONE
	}

	public void runJavascript(String javaScriptFunction)
	{
		 // Runs through the overridden loadUrl, so currentUrl becomes this javascript: URL and
		 // urlLoaded is set.
		 loadUrl(String.format("javascript:%s", javaScriptFunction));
	}
	private String currentUrl;

	public void setCurrentUrl(String newUrl)
	{
		currentUrl = newUrl;
	}
	/**
	 * Stays false until the first loadUrl call; onLayout keeps trying to load the current URL
	 * while it is false.
	 */
	private boolean urlLoaded = false;

	public boolean isUrlLoaded()
	{
		return urlLoaded;
	}

	@Override
	public void loadUrl(String url)
	{
		super.loadUrl(url);

		currentUrl = url;
		urlLoaded = true;
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
	{
		if (gainFocus)
		{
			// The soft keyboard is hidden whenever the browser gains focus.
			GuiUtils.hideKeyboard(this);
		}

		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	private class MyJavaScriptInterface
	{
		@JavascriptInterface
		public void MGExternalEvent(String param)
		{
			ExternalEventArgs eventArgs = new ExternalEventArgs();
			eventArgs.Param = param;
			// The page's string arrives as Param on an ExternalEventArgs and is dispatched with
			// this view as the source.
			dispatchExternalEvent(eventArgs);
		}
	}

	protected void dispatchExternalEvent(ExternalEventArgs args)
	{
		// Any exception from the dispatch is printed and swallowed, so it never propagates back
		// into the page's call.
		try
		{
		WebBrowserEventHandler.getInstance().dispatch(EventHandler.EventType.EXTERNAL_EVENT, this, args);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Stops ancestor views, such as enclosing scroll views, from intercepting gestures so the
		// page itself can scroll and zoom.
		getParent().requestDisallowInterceptTouchEvent(true);
		return super.onInterceptTouchEvent(ev);

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);

		// After any load has happened, later layout passes do not reload the page.
		if (!isUrlLoaded())
		{
			loadCurrentUrl();
		}
	}

	public void loadCurrentUrl()
	{
		loadUrl(getCurrentUrl());

	}

	private class CustomWebViewClient extends WebViewClient
	{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Link navigation is loaded in this same view through the overridden loadUrl, so
			// currentUrl follows it. Returning true tells WebView the load has been handled.
			view.loadUrl(url);
			return true;

		}
	}

	public class ExternalEventArgs
	{
		public String Param;
	}

	@Override
	public void loadUrl(String url, Map<String, String> additionalHttpHeaders)
	{
		super.loadUrl(url, additionalHttpHeaders);

		currentUrl = url;
		urlLoaded = true;

	}

	public String getCurrentUrl()
	{
		// A never-set URL reads as an empty string rather than null.
		return (currentUrl == null) ? "" : currentUrl;
	}

	private class CustomWebChromeClient extends WebChromeClient
	{
	    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
	    public boolean onShowFileChooser(
	            WebView webView, ValueCallback<Uri[]> filePathCallback,
	            FileChooserParams fileChooserParams)
	    {
	        INTENT_TYPE intent_Type = INTENT_TYPE.INTENT_TYPE_NONE;
	        boolean start_intent = false;

	        // A callback left from an earlier chooser is completed with null before a new request
	        // replaces it.
	        if(CoreApplication.getInstance().FilePathCallback != null)
	        {
	        	CoreApplication.getInstance().FilePathCallback.onReceiveValue(null);

	        }
		    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
	    	{
	    		for(String type : fileChooserParams.getAcceptTypes())
	            {
	            	if(type.equalsIgnoreCase("image/*"))
	            	{
	            		intent_Type = INTENT_TYPE.INTENT_TYPE_IMAGE;
	            		break;
	            	}
	            	else if(type.equalsIgnoreCase("video/*"))
	            	{
	            		intent_Type = INTENT_TYPE.INTENT_TYPE_VIDEO;
	            		break;
	            	}
	            }
	            if(intent_Type==INTENT_TYPE.INTENT_TYPE_NONE)
	            {
                	return false;
                }
	            // Kept on the application object so the code that receives the chooser result can
	            // deliver the picked URIs.
	            CoreApplication.getInstance().FilePathCallback = filePathCallback;

                String cacheDirPath = CoreApplication.getInstance().getBaseContext().getExternalCacheDir().toString();
                String appName = ClientManager.getInstance().getAppName();
                String fileName = null;

                Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
                Intent takeIntent = null;
	            if(intent_Type==INTENT_TYPE.INTENT_TYPE_IMAGE)
	            {
	            	// Camera capture image intent
	                takeIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
	                ComponentName cn = takeIntent.resolveActivity(CoreApplication.getInstance().currentActivity.getPackageManager());
	                // The chooser is built only if some app can handle the capture intent;
	                // otherwise start_intent stays false and the method returns false.
	                if(cn != null)
	                {
	                	// The capture target is <external cache>/<app name>/camera.jpg, or
	                	// video.3gp for video.
	                	fileName = cacheDirPath +"/" + appName +"/" +  "camera.jpg";
	                	pickIntent.setType("image/*");

	                	start_intent = true;
	                }
	            }
	            else if(intent_Type==INTENT_TYPE.INTENT_TYPE_VIDEO)
	            {
	            	takeIntent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
	                ComponentName cn = takeIntent.resolveActivity(CoreApplication.getInstance().currentActivity.getPackageManager());
	                if(cn != null)
	                {
	                	start_intent = true;
	                    fileName = cacheDirPath +"/" + appName +"/" +  "video.3gp";
	                	pickIntent.setType("video/*");
	                }
	            }
	            if(start_intent)
	            {
		            // Any old capture file is deleted and a fresh one ensured. Its file-provider
		            // URI is passed as EXTRA_OUTPUT so the camera writes the capture to that file.
		            FileUtil.deleteFile(fileName);
					Uri imageUri = CoreApplication.getInstance().getUriFromFileProvider(takeIntent,FileUtil.ensureFile(fileName));
					takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					Intent[] intentArray = new Intent[]{takeIntent};

					// The chooser's main intent is the content picker, and the capture intent is
					// added as an extra initial choice.
					Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
					chooserIntent.putExtra(Intent.EXTRA_INTENT, pickIntent);
					chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
					// On Android M and later the chooser is parked on CoreApplication and the
					// CAMERA permission is requested with code 202, leaving the launch to the
					// permission result. Earlier versions start it directly with request code 3.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
					{
						CoreApplication.getInstance().chooserIntent = chooserIntent;
						PermissionUtils.requestPermissionsFor(CoreApplication.getInstance().currentActivity, new String[] { Manifest.permission.CAMERA },
								202);
					}
					else
					{
						CoreApplication.getInstance().currentActivity.startActivityForResult(chooserIntent, 3);
					}

	            }
	    	}
	        // True only when a chooser was started or queued behind the permission request.
	        return start_intent;
	    }
	}
		

}
