/*
 * Robolectric tests for the Score object that a Solitaire activity exposes as scr. They check that
 * page script can call every public method, and that a stored property is read back by a second
 * Score on the same activity. They check that window sizes scale the content view to a logical
 * width of 320 in portrait or 480 in landscape. They also check that messages reach a toast, a
 * dialog and the log, and that sound playback keeps to per-call channel counts. Most tests start
 * from laidOut, so layout has run before sizes are read.
 */
package com.gs.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.sg.js.Solitaire.Solitaire;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScoreTest {
    /**
     * Builds and fully sets up the activity, then idles the main looper so pending layout runs and
     * the content view has a real width and height.
     */
    static Solitaire laidOut() {
        Solitaire a = Robolectric.buildActivity(Solitaire.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void pageScriptSeesEveryPublicMethod() {
        // WebView hides public methods from page script unless they carry @JavascriptInterface, so
        // each public Score method must have it; the method name is the failure message.
        for (Method m : Score.class.getDeclaredMethods())
            if (Modifier.isPublic(m.getModifiers()))
                assertNotNull(m.getName(), m.getAnnotation(JavascriptInterface.class));
    }

    @Test
    public void propertiesPersistInScorePreferences() {
        Solitaire a = laidOut();
        a.scr.setProp("best", "120");
        assertEquals("120", a.scr.getProp("best"));
        // A separate Score on the same activity, built with a null second argument, still reads
        // the value, so the value is stored outside the Score instance.
        assertEquals("120", new Score(a, null, a.www).getProp("best"));
        // An unknown key gives an empty string, not null.
        assertEquals("", a.scr.getProp("unknown"));
    }

    @Test
    public void sizesScaleContentToLogicalWidth() {
        // The activity is only created, not laid out, so fixed defaults are expected: 320 by 483,
        // with a client height 50 lower.
        Solitaire before = Robolectric.buildActivity(Solitaire.class).create().get();
        assertEquals(320, before.scr.WinWidth());
        assertEquals(483, before.scr.WinHeight());
        assertEquals(433, before.scr.ClientHeight());

        Solitaire a = laidOut();
        View content = a.findViewById(android.R.id.content);
        // This is the content height scaled to a logical width of 320, using integer division: 720
        // by 1280 px gives 1280*320/720 = 568.
        int h = content.getHeight() * 320 / content.getWidth();
        assertEquals(320, a.scr.WinWidth());
        assertEquals(h, a.scr.WinHeight());
        assertEquals(h - 50, a.scr.ClientHeight());
        // A Score built with a null second argument reports the full window height as client
        // height, without the 50 taken off.
        assertEquals(h, new Score(a, null, a.www).ClientHeight());

        // The landscape qualifier switches the logical width to 480 for activities built after
        // this line.
        RuntimeEnvironment.setQualifiers("+land");
        Solitaire land = laidOut();
        content = land.findViewById(android.R.id.content);
        assertEquals(480, land.scr.WinWidth());
        assertEquals(content.getHeight() * 480 / content.getWidth(), land.scr.WinHeight());
    }

    @Test
    public void messagesReachToastDialogAndLog() {
        Score s = laidOut().scr;
        s.Toast("Well done");
        assertEquals("Well done", ShadowToast.getTextOfLatestToast());
        s.Alert("No more moves");
        assertEquals("No more moves", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        s.Trace("dealt");
        // Trace logs under the tag "com.gs.js"; get(0) relies on this being the first entry under
        // that tag in the test.
        assertEquals("dealt", ShadowLog.getLogsForTag("com.gs.js").get(0).msg);
    }

    @Test
    public void soundsObeyChannelCounts() {
        // Every source reports a 100 ms duration with no preparation delay, so clips finish well
        // within the 200 ms idle below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(100, 0));
        List<MediaPlayer> made = new ArrayList<>();
        // Collects each MediaPlayer as it is created, so the list size shows how many players a
        // call opened.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> made.add(player));
        ActivityController<Solitaire> c = Robolectric.buildActivity(Solitaire.class).setup();
        Score s = c.get().scr;

        // A count that is not a number, here "x", plays nothing.
        s.sndPlay("click.ogg", "x");
        assertEquals(0, made.size());
        // With a count of "2", three requests in a row create only two players.
        for (int i = 0; i < 3; i++) s.sndPlay("click.ogg", "2");
        assertEquals(2, made.size());
        // After 200 ms the 100 ms clips have completed, and the first player is in the END state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(State.END, shadowOf(made.get(0)).getState());
        // With a count of "0", two requests add just one player, so made grows from 2 to 3.
        s.sndPlay("click.ogg", "0");
        s.sndPlay("click.ogg", "0");
        assertEquals(3, made.size());
        // A count of "-1" makes a looping player.
        s.sndPlay("tone.ogg", "-1");
        assertEquals(4, made.size());
        assertTrue(made.get(3).isLooping());

        // Stopping "click.ogg" ends its player but leaves the looping tone started.
        s.sndStop("click.ogg");
        assertEquals(State.END, shadowOf(made.get(2)).getState());
        assertEquals(State.STARTED, shadowOf(made.get(3)).getState());
        // Pausing the activity ends the player that is still running.
        c.pause();
        assertEquals(State.END, shadowOf(made.get(3)).getState());
    }
}
