/*
 * Robolectric tests for WebGame, run through Solitaire and a test subclass that turns on the
 * accelerometer. They check that startup loads the bundled page into the layout's WebView with
 * JavaScript on, binds the Score object and sets the initial scale from the screen width. They
 * check that menu items and the back key become javascript: URLs run in the page. They also check
 * that accelerometer readings reach the page only between resume and pause. Page calls are
 * observed as the WebView shadow's last loaded URL.
 */
package com.gs.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.PopupMenu;

import com.sg.js.Solitaire.R;
import com.sg.js.Solitaire.Solitaire;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebGameTest {
    /** A game with the accelerometer on and its menu id given by GetIDs. */
    public static class AccelGame extends WebGame {
        /**
         * Returning true makes the activity fetch the sensor manager into mSensor; Solitaire
         * leaves it null.
         */
        @Override public boolean UseAccel() { return true; }
        /**
         * The third entry becomes idMenu, which the accelerometer test checks as 1.
         */
        @Override public int[] GetIDs() { return new int[] { 0, 0, 1 }; }
    }

    /** Records the initial scale, which Robolectric's WebView otherwise drops. */
    @Implements(WebView.class)
    public static class ScaleShadow extends ShadowWebView {
        /**
         * The percent last passed to setInitialScale.
         */
        int scale;
        @Implementation protected void setInitialScale(int percent) { scale = percent; }
    }

    /**
     * Page loads and javascript: snippets both show up as the last loaded URL.
     */
    static String lastUrl(WebGame a) {
        return shadowOf(a.www).getLastLoadedUrl();
    }

    /**
     * A width of 360dp at xhdpi is 720 px, so the expected scale is 720*100/320 = 225 percent,
     * fitting a logical width of 320 to the screen.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xhdpi", shadows = ScaleShadow.class)
    public void startLoadsPageWithScoreBridge() throws Exception {
        Solitaire a = Robolectric.buildActivity(Solitaire.class).setup().get();
        WebView web = a.findViewById(R.id.web);
        assertSame(a.www, web);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertSame(a.scr, shadowOf(web).getJavascriptInterface("Score"));
        assertEquals("file:///android_asset/main.htm", lastUrl(a));
        // Opening and closing the asset throws, and so fails the test, if main.htm is not
        // packaged.
        a.getAssets().open("main.htm").close();
        // Solitaire does not use the accelerometer, so no sensor manager is fetched.
        assertNull(a.mSensor);
        assertEquals(720 * 100 / 320, ((ScaleShadow) Shadow.extract(web)).scale);
    }

    @Test
    public void menuItemsDriveThePage() {
        Solitaire a = Robolectric.buildActivity(Solitaire.class).setup().get();
        // The PopupMenu supplies a real Menu to inflate the options into.
        Menu menu = new PopupMenu(a, a.www).getMenu();
        assertTrue(a.onCreateOptionsMenu(menu));
        // The four items, in order, are help, score, store and quit.
        assertEquals(4, menu.size());
        a.onOptionsItemSelected(menu.getItem(0));
        assertEquals("javascript:$.help.show()", lastUrl(a));
        a.onOptionsItemSelected(menu.getItem(1));
        assertEquals("javascript:$.score.show('Score', 0);", lastUrl(a));
        a.onOptionsItemSelected(menu.getItem(2));
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://search?q=pub:SampleDev", store.getDataString());
        // jScript runs a snippet by loading it with a "javascript:" prefix.
        a.jScript("go()");
        assertEquals("javascript:go()", lastUrl(a));
        a.onOptionsItemSelected(menu.getItem(3));
        assertTrue(a.isFinishing());
    }

    @Test
    public void pageOwnsMenuAndBackWithoutMenuResource() {
        WebGame a = Robolectric.buildActivity(Solitaire.class).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With a menu resource present, back is consumed and nothing new is loaded into the page.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("file:///android_asset/main.htm", lastUrl(a));
        // Setting idMenu to 0 means there is no menu resource, so onCreateOptionsMenu returns
        // false and toggles the page's own menu instead.
        a.idMenu = 0;
        assertFalse(a.onCreateOptionsMenu(new PopupMenu(a, a.www).getMenu()));
        assertEquals("javascript:$.help.menuToggle();", lastUrl(a));
        // Without a menu resource, back is also passed to the page.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("javascript:$.help.menuBack();", lastUrl(a));
    }

    @Test
    public void accelerometerForwardsReadingsWhileResumed() {
        // The activity is only created, so the sensor can be added before start and resume
        // register the listener.
        ActivityController<AccelGame> c = Robolectric.buildActivity(AccelGame.class).create();
        AccelGame a = c.get();
        assertEquals(1, a.idMenu);
        assertEquals(R.layout.main, a.idLayout);
        ShadowSensorManager sm = shadowOf(a.mSensor);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sm.addSensor(accel);
        c.start().resume();
        assertTrue(sm.hasListener(a, accel));
        // After the sensor is removed from the manager, a second onResume still leaves mAccel
        // holding the same sensor.
        sm.removeSensor(accel);
        a.onResume();
        assertSame(accel, a.mAccel);
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
                .setValues(new float[] { 1f, -2.5f, 9.8f }).build());
        // The x, y and z values are passed in order as Sensor(x,y,z), written as Java float
        // strings.
        assertEquals("javascript:Sensor(1.0,-2.5,9.8)", lastUrl(a));
        c.pause();
        // Pausing unregisters the listener and clears mAccel.
        assertFalse(sm.hasListener(a));
        assertNull(a.mAccel);
    }
}
