/*
 * Hosts an HTML game in a WebView: it loads main.htm from assets and exposes a Score object to the
 * page under the JavaScript name "Score". Resource ids are found by reflection on the app's R
 * classes, may be overridden by GetIDs, and are all settled before the layout is set. When a
 * subclass enables UseAccel, accelerometer readings are pushed into the page as Sensor(x,y,z)
 * calls, registered in onResume and removed in onPause. The menu and back key use an inflated
 * menu, or call the page's $.help handlers when no menu resource exists.
 */
package com.gs.js;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

public class WebGame extends Activity implements SensorEventListener {
	public final Context app = this;
    public Score        scr = null;
    public SensorManager mSensor = null;
    public Sensor        mAccel = null;
    public WebView       www = null;
    
    int idLayout  = 0;
    int idWeb     = 0;
    int idMenu 	  = 0;
    int idAdView  = 0;
    
    /**
     * Subclasses return true to obtain the sensor manager in onCreate.
     */
    public boolean UseAccel() { return false; }
    /**
     * Entries in order are layout, web view and menu. The default zeros leave every reflected id
     * in place.
     */
    public int[] GetIDs() { return new int[3]; }

    /**
     * Reads the static int field fld of class pkg.c, where "$" gives the binary name of a nested
     * class. For example, "R$layout", "main" reads R.layout.main. Returns 0 when the class or
     * field is absent.
     */
    int getField(String pkg, String c, String fld) {
		int i = 0;
		try {
			Class <?> cls = Class.forName(pkg + "." + c);
            i = (Integer) cls.getField(fld).get(null);
		} catch (Throwable e) {
		}
		return i;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	String pkg = getPackageName();
    	idLayout = getField(pkg, "R$layout", "main");
        idWeb   = getField(pkg, "R$id", "web");
        idMenu = getField(pkg, "R$menu", "menu");
        idAdView = getField(pkg, "R$id", "ad");
    	// пытаемся получить идентификаторы полей
    	int[] ids = GetIDs();
    	// Only nonzero entries replace the reflected ids.
    	if ( ids.length > 0 && ids[0] != 0 ) idLayout = ids[0];
    	if ( ids.length > 1 && ids[1] != 0 ) idWeb    = ids[1];
    	if ( ids.length > 2 && ids[2] != 0 ) idMenu   = ids[2];
    	
        super.onCreate(savedInstanceState);
        
        setContentView(idLayout);
        www = findViewById(idWeb);
        WebSettings s = www.getSettings();
        s.setJavaScriptEnabled(true);
        s.setNeedInitialFocus(false);
        www.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        if ( UseAccel() )
            mSensor = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
               
        WebViewDatabase wvdb = WebViewDatabase.getInstance(this);
        View adView = findViewById(idAdView);
        // Without a WebViewDatabase the ad is hidden, and null is passed to Score so no banner
        // room is reserved.
        if ( adView != null && wvdb == null ) {
        	adView.setVisibility(View.GONE);
        }
        if ( wvdb == null )
            adView = null;
        
        scr = new Score(this, adView, www);
        www.addJavascriptInterface(scr, "Score");
        
        // нужно узнать родное разрешение экрана, если оно не
        // из обычных, то зумить пропорционально
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Example: a portrait screen 1080 px wide has scale 320, giving an initial scale of
        // 1080*100/320 = 337 percent. Screens no wider than the reference keep the default zoom.
        int scale = (dm.heightPixels < dm.widthPixels) ? 480 : 320;
        if ( dm.widthPixels > scale ) {
        	www.setInitialScale( dm.widthPixels * 100 / scale );
        }
        www.loadUrl("file:///android_asset/main.htm");
    }

    protected void onResume() {
    	super.onResume();
        // The mAccel check keeps a repeated resume from registering the listener twice.
        if ( mSensor != null && mAccel == null ) {
            mAccel = mSensor.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        	mSensor.registerListener(this, mAccel, SensorManager.SENSOR_DELAY_GAME);
        }
    }
    
    protected void onPause() {
    	// All sound stops whenever the activity leaves the foreground.
    	scr.sndClear();
    	super.onPause();
    	if ( mSensor != null && mAccel != null ) {
    		 mSensor.unregisterListener(this);
    		mAccel = null;
    	}
    }
    
	public void jScript(String js) {
		// Runs the snippet in the page by loading a javascript: URL.
		www.loadUrl("javascript:" + js);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent e) {
		float x = e.values[0];
		float y = e.values[1];
		float z = e.values[2];
	    // Each reading becomes one page call, with the floats written in Java's default text form.
	    www.loadUrl("javascript:Sensor(" + x + "," + y + "," + z + ")");
	}

    public boolean onCreateOptionsMenu(Menu menu) {
    	boolean r = true;
    	// With no menu resource, returning false suppresses the native menu and the page toggles
    	// its own menu instead.
    	if ( idMenu == 0 ) {
    		menu.close();
    		www.loadUrl("javascript:$.help.menuToggle();");
    		r = false;
    	} else {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(idMenu, menu);
    	}
        return r;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Items are matched by substrings of their lowercased titles, tested in this order, so
    	// titles must contain these words. Any other item is ignored but still reported as
    	// handled.
    	String t = item.getTitle().toString().toLowerCase();
    	if ( t.indexOf("help") >= 0 ) {
            www.loadUrl("javascript:$.help.show()");
    	} else if ( t.indexOf("score") >= 0 ) {
        	www.loadUrl("javascript:$.score.show('Score', 0);");
    	} else if ( t.indexOf("more games") >= 0 ) {
    		scr.MoreGames();
    	} else if ( t.indexOf("quit") >= 0 ) {
    		scr.Quit();
    	}
    	return true;
    }
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean r;
    	// The back key goes to the page only when there is no native menu; otherwise the default
    	// handling applies.
    	if ( idMenu == 0 && keyCode == KeyEvent.KEYCODE_BACK ) {
    		www.loadUrl("javascript:$.help.menuBack();");
    		r = true;
    	} else {
        	r = super.onKeyDown(keyCode, event);
    	}
    	return r;
    }
}
