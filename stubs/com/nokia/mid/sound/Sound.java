/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. It is a sound device: this one
 * plays nothing, but its state follows init, play and stop.
 */
package com.nokia.mid.sound;

public class Sound {

	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;
	public static final int SOUND_UNINITIALIZED = 3;
	public static final int FORMAT_TONE = 1;

	private int state = SOUND_UNINITIALIZED;
	private int gain;

	public Sound(byte[] data, int type){
		init(data, type);
	}

	public void init(byte[] data, int type){
		if(data == null) throw new NullPointerException();
		if(type != FORMAT_TONE) throw new IllegalArgumentException();
		state = SOUND_STOPPED;
	}

	public void play(int loop){
		if(state != SOUND_UNINITIALIZED) state = SOUND_PLAYING;
	}

	public void stop(){
		if(state == SOUND_PLAYING) state = SOUND_STOPPED;
	}

	public void setGain(int gain){
		this.gain = gain < 0? 0 : gain > 255? 255 : gain;
	}

	public int getState(){
		return state;
	}
}
