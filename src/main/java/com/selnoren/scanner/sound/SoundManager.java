/*
 * Plays short voice samples (the digits 0 to 9 and a clip keyed "m") through one SoundPool owned
 * by a process-wide instance. getInstance builds the key-to-resource table. initSounds must run
 * next to create the pool and the audio manager. loadSounds or addSound must load a key before any
 * play method can use it. Playing streams are recorded in _killSoundQueue and stopped later by
 * callbacks posted to _handler, while cleanup and unloadAllSoundsIn release what was loaded.
 */
package com.selnoren.scanner.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;

import com.selnoren.scanner.R;
import com.selnoren.scanner.util.L;

import java.util.HashMap;
import java.util.Vector;

public class SoundManager {

	public static final String ZORE_TO_9 = "0123456789";
	/**
	 * Covers every key in _allSoundMap, so loadSounds(ZORE_TO_9_MUTE) loads all samples.
	 */
	public static final String ZORE_TO_9_MUTE = "0123456789m";
	public static final String A_TO_G = "abcdefg";
	public static final String H_TO_N = "higklmn";
	public static final String O_TO_T = "opqrst";
	public static final String U_TO_V = "uvwxyz";

	
	private static SoundManager _instance;
	private SoundPool _soundPool;
	private AudioManager _audioManager;

	/**
	 * Created along with the instance, so it posts to the looper of the thread that first calls
	 * getInstance; that thread must have a looper.
	 */
	private Handler _handler = new Handler();
	/**
	 * Stream IDs returned by SoundPool.play, shared by playing threads and handler callbacks;
	 * Vector synchronizes each single call.
	 */
	private Vector<Integer> _killSoundQueue = new Vector<Integer>();

	/**
	 * Static table from a one-character key to a raw resource, filled only when the singleton is
	 * created.
	 */
	private static HashMap<String, Integer> _allSoundMap;
	/**
	 * Milliseconds a posted callback waits before it stops queued streams.
	 */
	private long delay = 1000L;
	/**
	 * 语音播放线程中,一次播放的两声语音开始时间间隔,即两声语音播放时间间隔实际是:
	 * 有效播放长度+seperateTime.
	 */
	private long seperateTime = 700L;
	private float rate = 1.0f ;
	private Context _context;
	
	/**
	 * Maps a key to the sample ID returned by SoundPool.load; only keys present here can be
	 * played.
	 */
	private HashMap<String, Integer> _soundPoolMap;

	/**
	 * Set by stopPlay or by a new asynchronous request, and checked after each sample so that a
	 * running sequence ends early.
	 */
	private boolean _stopPlay;
	/**
	 * True while the background sequence thread runs; an asynchronous request that finds it set is
	 * skipped.
	 */
	private boolean IsPlaying;
	
	
	private SoundManager() {
		
	}
			
	/**
	 * Requests the instance of the Sound Manager and creates it
	 * if it does not exist.
	 * 
	 * @return Returns the single instance of the SoundManager
	 */
	public static synchronized SoundManager getInstance() 
	{
		if (_instance == null)
		{
			_instance = new SoundManager();
			_allSoundMap = new HashMap<String, Integer>();
			
			_allSoundMap.put("0", R.raw.hanyushuzi_0);
			_allSoundMap.put("1", R.raw.hanyushuzi_1);
			_allSoundMap.put("2", R.raw.hanyushuzi_2);
			_allSoundMap.put("3", R.raw.hanyushuzi_3);
			_allSoundMap.put("4", R.raw.hanyushuzi_4);
			_allSoundMap.put("5", R.raw.hanyushuzi_5);
			_allSoundMap.put("6", R.raw.hanyushuzi_6);
			_allSoundMap.put("7", R.raw.hanyushuzi_7);
			_allSoundMap.put("8", R.raw.hanyushuzi_8);
			_allSoundMap.put("9", R.raw.hanyushuzi_9);
			_allSoundMap.put("m", R.raw.mute);
				
		}
		return _instance;
	}

	/**
	 * 预处理音频资源,构造好soundPool.
	 * @param theContext
	 *            Application context
	 */
	public void initSounds(Context theContext) 
	{ 
		_context = theContext;
		// The pool allows only one stream at a time, on the music stream.
		_soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		_soundPoolMap = new HashMap<String, Integer>(); 
		_audioManager = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);
	} 
	

	/**
	 * 根据资源参数到map中查询并加到soundPool中
	 * @param key 音频资源的key
	 * @param SoundID
	 *            the raw resource ID of the sound
	 */
	public void addSound(String key, int SoundID)
	{
		// Keys already present are skipped, so repeated loadSounds calls do not reload samples.
		if(!_soundPoolMap.containsKey(key))
			_soundPoolMap.put(key, _soundPool.load(_context, SoundID, 1));
	}

	
	public void playSound(final String key){ 
	// Volume is the current music volume as a fraction of its maximum: level 6 of 15 gives 0.4 on
	// both channels.
	float streamVolume = _audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
	streamVolume = streamVolume / _audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 
	
	// Loop 0 plays the sample once. The key must already be loaded, because a missing key makes
	// get return null and unboxing it throws.
	final int soundID =  _soundPool.play(_soundPoolMap.get(key), streamVolume, streamVolume, 1, 0, rate); 
	_killSoundQueue.add(soundID);
	
	// After delay ms, stops this stream and removes its id from the queue.
	_handler.postDelayed(new Runnable() {  
		@Override
        public void run() {  
			_killSoundQueue.remove(Integer.valueOf(soundID));
			_soundPool.stop(soundID);
		 }  
		}, delay); 
	}

	public void stopPlay(){
		_stopPlay = true;
	}
	
	public void asyn_playMutilSounds(final char[] input_keys){
		// Setting the flag first and then sleeping one interval gives a running sequence time to
		// see the flag and finish before the IsPlaying check below.
		_stopPlay= true ;
		
		try {
			Thread.sleep(seperateTime);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		// If the previous thread is still running after the wait, this request is dropped, not
		// queued.
		if(!IsPlaying){
			L.i("StopPlay","start a thread");
			new Thread(new Runnable(){
 				public void run() { 
					IsPlaying= true ;
					float streamVolume = _audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					streamVolume = streamVolume / _audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 
					_stopPlay=false ;
					for (char element : input_keys)
					{
						String str = String.valueOf(element);
						L.i("StopPlay","str to play:" + str);
						L.d("playMutilSounds", str);
						if(_soundPoolMap.containsKey(str)){ //soundPoolMap有键值才可以播
							L.i("StopPlay","str played:" + str);
							int soundID =  _soundPool.play(_soundPoolMap.get(str), streamVolume, streamVolume, 1, 0, rate);
							try {
								// Each played sample is followed by one interval, so n loaded keys
								// take about n times seperateTime; unknown keys are skipped with
								// no pause.
								Thread.sleep(seperateTime);
							} catch (InterruptedException e) {
								e.printStackTrace();
							} 
							_killSoundQueue.add(soundID);
							if(_stopPlay == true){
								break;
							}
						}
					}
					
					// After the sequence, one callback stops only the first queued stream, delay
					// ms later; the queued IDs stay in the queue.
					_handler.postDelayed(new Runnable() {  
						@Override
				        public void run() {  
							if(!_killSoundQueue.isEmpty())
								_soundPool.stop(_killSoundQueue.firstElement());
				        }  
				    }, delay);
					IsPlaying=false ;
					L.i("StopPlay","End of Thread ! ");
				}
			}).start();
		}

	}
	
	public void playLoopedSound(final String key){ 
		float streamVolume = _audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
		streamVolume = streamVolume / _audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 
		// Loop -1 repeats the sample until the callback below stops it after delay ms.
		final int soundID = _soundPool.play(_soundPoolMap.get(key), streamVolume, streamVolume, 1, -1, rate); 
		_killSoundQueue.add(soundID);
		
		_handler.postDelayed(new Runnable() {  
			@Override
	        public void run() {  
				_killSoundQueue.remove(Integer.valueOf(soundID));
				_soundPool.stop(soundID);
			 }  
			}, delay); 
		}
	
	/**
	 * 播放多次按键音效接口，播完所有的音效后返回
	 * @param keys : 要播放的按键，soundPoolMap中没有的则略过
	 * @throws InterruptedException 
	 */
	public void playMutilSounds(final char[] keys) throws InterruptedException { 
		
		// Runs on the caller's thread and blocks it for seperateTime per loaded key, so calling it
		// on the UI thread stalls the UI.
		float streamVolume = _audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
		streamVolume = streamVolume / _audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 
		
		_stopPlay=false ;
		for (char element : keys)
		{
			String str = String.valueOf(element);
			L.d("playMutilSounds", str);
			if(_soundPoolMap.containsKey(str)){
				int soundID =  _soundPool.play(_soundPoolMap.get(str), streamVolume, streamVolume, 1, 0, rate);
				Thread.sleep(seperateTime);
				_killSoundQueue.add(soundID);
				if(_stopPlay == true){
					break;
				}
			}
		}
		
		_handler.postDelayed(new Runnable() {  
			@Override
	        public void run() {  
				if(!_killSoundQueue.isEmpty())
					_soundPool.stop(_killSoundQueue.firstElement());
	        }  
	    }, delay);
	}
	
	/**
	 * 预先将多数的多资源加载到soundPool中
	 * @param sentence
	 */
	public void loadSounds(String sentence){
		// Lower-casing and splitting into single characters lets any text be passed in. The
		// empty-string check skips the leading empty element that split("") produces on older Java
		// versions. Characters with no resource are ignored.
		String[] sArr = sentence.toLowerCase().split("");
		for(String s : sArr){
			if(!s.equals("") && _allSoundMap.containsKey(s))
				addSound(s, _allSoundMap.get(s));
		}
	}
	
	/**
	 * Stops a sound 
	 * @param index the index of the sound to be stopped
	 */
	public void stopSound(int index){
		_soundPool.stop(_soundPoolMap.get(String.valueOf(index)));
	}
	
	/**
	 * 清理SoundManager
	 */
	public void cleanup(){
		// The method also clears _instance, so the next getInstance builds a fresh object that
		// needs initSounds again. This object cannot play afterwards because its pool is null.
		_soundPool.release(); 
		_soundPool = null;
		_soundPoolMap.clear(); 
		_audioManager.unloadSoundEffects(); 
		_instance = null;
	}
	
	/**
	 * 卸载已匹配到soundPool中的资源
	 */
	public void unloadAllSoundsIn(){
		// Unloads each sample and forgets it along with all queued stream IDs, so samples must be
		// loaded again before anything can play.
		if(_soundPoolMap.size() > 0){
			for(String key : _soundPoolMap.keySet()){ 
				_soundPool.unload(_soundPoolMap.get(key)); 
			}
		}
		_killSoundQueue.clear();
		_soundPoolMap.clear();
	}
	
	/**
	 * 设置播报语音的速率,均为默认速率的1.2倍/0.8倍.
	 */
	public void setVoiceSpeed(int i){
		// Only the sign matters: both 5 and 1 give 1.2.
		if(i > 0){
			rate = 1.2f ;
		}else if(i<0){
			rate = 0.8f ;
		}else{
			rate = 1.0f ;
		}
	}
	
	public void setVoiceSpeed_float(float i){
		// The rate is stored exactly as given and applies to the next play call.
		rate = i ;
	}
	
	/**
	 * 设置播放语音的间隔:正数700ms,负数400ms,零500ms.
	 */
	public void setVoiceDelay(int i){
		if(i > 0){
			seperateTime = 700L ;
		}else if(i< 0){
			seperateTime  = 400L ;
		}else{
			seperateTime  = 500L ;
		}
	}
	
	public void setVoiceDelay_ms(int i){
			// Sets, in milliseconds, the interval used by both sequence methods.
			seperateTime = i ;
	}
	
	public void LowerVolume(){
		// Moves the system music volume one step and shows the system volume UI; later play calls
		// pick up the new level.
		_audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
	}
	
	public void RaiseVolume(){
		_audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
	}
}
