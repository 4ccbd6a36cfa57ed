/*
 * Plays an audio path through one MediaPlayer and reports to the caller's Handler by message code:
 * 2 carries the duration once prepared, 1 the current position while playing, 0 completion and -28
 * an error. play prepares asynchronously, and onPrepared starts playback. A Timer polls the
 * position, and stop shares the object lock with that poll so the poll never reads a released
 * player.
 */
package com.calmevel.morespace.util.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayer implements OnBufferingUpdateListener, OnCompletionListener, OnErrorListener, OnPreparedListener{
	private MediaPlayer	 player;
	private Timer timer;
	private TimerTask timerTask;
	private Handler handler;
	private AudioManager audioManager;
	public AudioPlayer(Context context, Handler handler){		
		this.handler = handler;
		try {
			createPlayer();
			audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	private void createPlayer(){
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnBufferingUpdateListener(this);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
	}

	/**
	 * Returns -1 if the source cannot be set or preparation started, else 100. A player nulled by
	 * stop is recreated first.
	 */
	public int play(String path){
		try {
			audioManager.setMode(AudioManager.MODE_NORMAL);
			if(player == null){
				createPlayer();
			}
			player.reset();
			player.setDataSource(path);
			player.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return -1;
		} catch (SecurityException e) {
			e.printStackTrace();
			return -1;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		// Any earlier poll timer is cancelled so that only one runs.
		if(timer != null){
			timer.cancel();
		}
		timer = new Timer();
		
		timerTask = new TimerTask() {
			
			public void run() {
				synchronized(AudioPlayer.this){
					if(player == null){
						return;
					}
					if(player.isPlaying()){
						Message msg = new Message();
						msg.obj = player.getCurrentPosition();
						msg.what = 1;
						// An uptime of 0 is already past, so the message is queued ahead of those
						// with later times.
						handler.sendMessageAtTime(msg, 0);
					}
				}
			}
		};
		// The first poll runs at once, then every 10 ms. While paused, isPlaying is false and no
		// position messages are sent.
		timer.schedule(timerTask, 0, 10);
		return 100;
	}
	
	public void pause(){
		if(player != null){
			player.pause();
		}
	}
		
	public void stop(){
		if(timer != null){
			timer.cancel();
		}
		synchronized(this){
			if(player != null){
				player.stop();
				player.release();
				player = null;
			}
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if(timer != null){
			timer.cancel();
		}
		if(handler != null){
			Message msg = new Message();
			msg.what = 0;
			handler.sendMessageAtTime(msg, 0);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if(handler != null){			
			Message msg = new Message();
			msg.what = -28;
			handler.sendMessageAtTime(msg, 0);
		}
		// Returning false makes MediaPlayer call onCompletion as well, so the handler receives 0
		// after -28.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if(handler != null){
			Message msg = new Message();
			msg.obj = player.getDuration();
			msg.what = 2;
			handler.sendMessageAtTime(msg, 0);
		}
		mp.start();
	}
}
