/*
 * Exposes a bridge object to the page's JavaScript for logging, toasts and alerts, string settings
 * kept in the private "score" preferences file, window-size queries, store and quit actions, and
 * sound playback. Sizes are worked out lazily by checkHeight on the first size query and then
 * cached. Sounds are asset-backed MediaPlayers grouped by file name in mMap. sndPlay adds a
 * player, its completion listener removes it, and sndStop or sndClear stop and release players.
 * All of these lock on the Score instance.
 */
package com.gs.js;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class Score {
	Activity    ctx = null;
    int         avlHeight = 0;
    int         winHeight = 0;
    int         winWidth = 0;
    View        advView = null;
    WebView     www = null;
    
	/**
	 * Maps an asset file name to the players now sounding it. The size of each set is the count
	 * that sndPlay compares against the channel limit.
	 */
	Hashtable<String, Set<MediaPlayer> > mMap = new Hashtable<String, Set<MediaPlayer> >();

	public Score(Activity c, View adv, WebView web) {
		ctx = c;
		www = web;
		advView = adv;
	}
    /**
     * Runs only while avlHeight is still 0. A content view not yet laid out (zero height or width)
     * or an exception leaves the sizes at 0, so the fallbacks apply and the next query retries.
     * Example: content 1080 wide and 1920 high is portrait, so winWidth is 320 and winHeight is
     * 1920*320/1080 = 568, and avlHeight is 518 with an ad view.
     */
    void checkHeight() {
		if ( avlHeight == 0 ) {
			try {
				View ac = ctx.getWindow().findViewById(android.R.id.content);
				int top = 0;
				int h = ac.getHeight();
				int w = ac.getWidth();
				if ( h != 0 && w != 0 ) {
					if ( h < w ) { winWidth = 480; winHeight = avlHeight = (h - top) * 480 / w; }
					else         { winWidth = 320; winHeight = avlHeight = (h - top) * 320 / w; }
					// leave room for the ad banner
					if ( advView != null )
						avlHeight -= 50;
				}
			} catch ( Throwable e ) {
			}
		}
	}

    @JavascriptInterface
    public void Trace(String msg) {
		Log.d(getClass().getPackage().getName(), msg);
	}

	@JavascriptInterface
	public String getProp(String name) {
		// A missing key yields an empty string, never null.
		return ctx.getSharedPreferences("score", Context.MODE_PRIVATE).getString( name, "" );
	}
	
	@JavascriptInterface
	public void Toast(String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
	}
	
	@JavascriptInterface
	public void Alert(String msg) {
		new AlertDialog.Builder(ctx).setTitle("Dialog").setMessage(msg).setPositiveButton(android.R.string.ok,null).create().show();
	}
	@JavascriptInterface
	public int WinHeight() {
		checkHeight();
		// Falls back to fixed defaults while the real size is still unknown.
		return (winHeight == 0) ? 483 : winHeight;
	}
	@JavascriptInterface
	public int WinWidth() {
		checkHeight();
		return (winWidth == 0) ? 320 : winWidth;
	}
	@JavascriptInterface
	public int ClientHeight() {
		checkHeight();
		return (avlHeight == 0) ? 433 : avlHeight;
	}
	@JavascriptInterface
	public void setProp(String name, String val) {
		SharedPreferences prefs = ctx.getSharedPreferences("score", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(name, val);
		// commit writes synchronously, so the value is stored before the call returns to the page.
		editor.commit();
	}
	@JavascriptInterface
	public void MoreGames() {
		Intent mkt = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:SampleDev"));
        ctx.startActivity(mkt);
	}
	@JavascriptInterface
	public void Quit() {
		// Releases every player before finishing, so no sound outlives the activity.
		sndClear();
        ctx.finish();
	}
	@JavascriptInterface
	public synchronized void sndClear() {
		// Stops and releases every player in every set, then empties the map so later plays start
		// fresh sets.
		for( Set<MediaPlayer> i : mMap.values() ) for( MediaPlayer mp : i ) {
			mp.stop();
			mp.release();
		}
		mMap.clear();
	}
	@JavascriptInterface
	public synchronized void sndStop(final String fn) {
		// A name with no entry is ignored.
		if ( mMap.containsKey(fn) ) {
			for ( MediaPlayer mp : mMap.get(fn) ) {
				mp.stop();
				mp.release();
			}
			mMap.remove(fn);
		}
	}
	/**
	 * channels is a channel count: a positive n allows up to n overlapping copies, 0 or negative allows
	 * one, negative also loops. A non-numeric value throws and is caught, so nothing plays.
	 */
	@JavascriptInterface
	public synchronized void sndPlay(final String fn, final String channels) {
		MediaPlayer mp = null;
		try {
			if ( !mMap.containsKey(fn) )
				mMap.put(fn, Collections.synchronizedSet(new HashSet<MediaPlayer>()));
			Set<MediaPlayer> players = mMap.get(fn);
			int chn = Integer.parseInt(channels);
			// Once the limit is reached, further requests are dropped, not queued.
			if ( players.size() < Math.max(1, chn) ) {
				mp = new MediaPlayer();
				AssetFileDescriptor fd = ctx.getAssets().openFd(fn);
				 
				// Takes the same lock as sndStop and sndClear, so a player is never released twice
				// at once. Looping players never complete, so only those two methods end them.
				mp.setOnCompletionListener(new OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						synchronized ( Score.this ) {
							mp.stop();
							mp.release();
							if ( mMap.containsKey(fn) )
								mMap.get(fn).remove(mp);
						}
					}
				});
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The caller may close the descriptor once setDataSource has returned.
				fd.close();
				mp.prepare(); 
	           
				// a negative channel count means a looping sound
				if ( chn < 0 )
					mp.setLooping(true);
				// The player is added only after prepare succeeds, so a file that fails never
				// takes up a channel.
				players.add(mp);
				mp.start();
			}
		} catch ( Throwable e ) {
			// On failure the half-built player is released, while the set created for fn stays in
			// the map.
			e.printStackTrace();
			if ( mp != null )
				mp.release();
		}
	}
	
}
