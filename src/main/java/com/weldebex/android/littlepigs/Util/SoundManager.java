/*
 * Loads sound resources into a SoundPool under indexes the caller chooses and plays them at the
 * current music-stream volume. initSounds must run before any other method because it creates the
 * pool, map and audio manager. release ends the pool.
 */
package com.weldebex.android.littlepigs.Util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundManager {
	private SoundPool mSoundPool;
	private HashMap<Integer, Integer> mSoundPoolMap;
	private AudioManager mAudioManager;
	private Context mContext;	
	
	public SoundManager( ) {
	}
	
	public void initSounds(Context theContext) { 
		mContext = theContext;
		// At most four streams play at once, all on the music stream.
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		mSoundPoolMap = new HashMap<Integer, Integer>();
		mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
	} 
	
	public void addSound(int Index,int SoundID) {
		mSoundPoolMap.put(Index, mSoundPool.load(mContext, SoundID, 1));
	}	
		
	public int playSound(int index) {
		int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Returns the stream ID that stopSound takes; an index never added makes get return null,
		// which throws on unboxing.
		return mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, 0, 1f);
	} 
	public int playLoopedSound(int index) {
		int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// A loop count of -1 repeats until stopSound is called.
		return mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, -1, 1f);
	}
	public void stopSound(int streamId) {
		mSoundPool.stop(streamId);	
	}
	public void release() {
		mSoundPool.release();
	}
}
