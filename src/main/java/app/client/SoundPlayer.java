/*
 * Plays WAV resources on five streaming AudioTrack slots and plays background music through a
 * MediaPlayer. playEffect hands a resource to the next slot's PlaybackTrack, which loads and
 * caches the bytes by resource id. It streams them on its own thread through a new AudioTrack
 * matching the file's format. updateTrackStates snapshots each slot into savedStates, and
 * resumeMusic restarts the active ones from their saved frame before resuming music that
 * pauseMusic found playing. playState is shared across threads: run() sets it to 1, and stopTrack
 * or reset set it to 0 to end playback.
 */
package app.client;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * loadResource stores the PCM encoding and the channel configuration from the WAV header;
 * run() passes each into the matching AudioTrack argument.
 */
class SoundData{
    /**
     * data holds the whole file, header included; run() skips the first 44 bytes.
     */
    byte[]data;
    int channelConfig,encoding,sampleRate;
    public SoundData(int dataSize)
    {
        data=new byte[dataSize];
        channelConfig=encoding=sampleRate=0;
    }
}
// Snapshot of a track's playback, used to restart it on resume
class TrackState
{
    public TrackState(int ix,boolean stat,int rs,int head,int loops,int sleep)
    {
        this.trackIndex=ix;
        this.active=stat;
        this.resId=rs;
        this.headPosition=head;
        this.loops=loops;
        this.sleepTime=sleep;
    }
    /**
     * headPosition is in frames as reported by getPlaybackHeadPosition; resumeMusic passes it back
     * as headOffset.
     */
    int resId;
    int headPosition;
    boolean active;
    int trackIndex;
    int sleepTime,loops;
    /**
     * Keeps a snapshot only when the track reports playState 1. Any other state, or a null track
     * or emitter, clears it, so resumeMusic leaves that slot idle.
     */
    public void capture(SoundPlayer.PlaybackTrack info,AudioTrack emitter)
    {
       
    if(emitter!=null&& info!=null)
    {
    
        if(info.playState==1)
        {
            active=true;
            resId=info.soundResId;
            
            if(emitter.getState()==AudioTrack.STATE_INITIALIZED)
            this.headPosition=emitter.getPlaybackHeadPosition();
            else this.headPosition=0;
            loops=info.loopCount;
            sleepTime=info.sleepMs;
        }
        else{
            active=false;
            resId=0;
            headPosition=0;
            loops=0; 
            sleepTime=0;
        }
    }
        else{
            active=false;
        resId=0;
        headPosition=0;
        loops=0; 
        sleepTime=0;
        }
    }
}
public class SoundPlayer {
    
    Context context;
    HashMap<Integer,SoundData>soundCache;
    AudioManager audioManager;
    MediaPlayer player;
    float volume=1.0f;
    int maxVolume=1;
   
    int trackCount=5;
   
    int nextTrack=0;

    AudioTrack[]emitters=new AudioTrack[trackCount];
    PlaybackTrack[]trackInfo=new PlaybackTrack[trackCount];
    Vibrator vibrator;
    public boolean enabled=true;
    
    boolean wasPlaying=false; //the music was playing
    public boolean soundsLoaded=true;
    TrackState[] savedStates=new TrackState[trackCount];
    /**
     * Unlike stopAllPlayback, this pauses music and records whether it was playing, so resumeMusic
     * can continue it.
     */
    public void stopTracks()
    {
        for(int i=0;i<trackCount;i++)stopTrack(i);
        pauseMusic();
    }
    public void release(){
        if(soundCache!=null)soundCache.clear();
        soundCache=null;
        if(player!=null)player.release();
        player=null;
        if(audioManager!=null)audioManager.unloadSoundEffects();
        audioManager=null;
        if(vibrator!=null)
        {
            try{vibrator.cancel();}catch(Exception ex){}
        }
        vibrator=null;
        for(int i=0;i<trackCount;i++)
        {
            if(trackInfo[i]!=null)trackInfo[i].reset();
            if(emitters[i]!=null)emitters[i].release();
            emitters[i]=null;
            trackInfo[i]=null;
        }
        emitters=null;
        trackInfo=null;
        if(savedStates!=null){
            savedStates=null;
        }
        
        android.util.Log.d("snd end", "del ed");
    }
    
    /**
     * There is one per slot. The SoundPlayer constructor sets trackIndex and owner, which run()
     * uses to publish its AudioTrack into owner.emitters.
     */
    public class PlaybackTrack implements Runnable{
    int bufferPos,headOffset;
    public int trackIndex=0;
    int loopCount;
    SoundData soundData;
    public int playState;
    int soundResId;
    AudioTrack audioTrack;
    int minBufferSize=AudioTrack.getMinBufferSize(44100,AudioFormat.CHANNEL_CONFIGURATION_STEREO,AudioFormat.ENCODING_PCM_16BIT);
    int sleepMs=0;
    Thread playThread;
    int dataLength;
    float trackVolume;
    InputStream inputStream;
    DataInputStream dataStream;
    private boolean hadError;
    Context appContext;
    SoundPlayer owner;
    boolean started=false;
    public PlaybackTrack(){
        
    }
    /**
     * Fills soundData and dataLength from the shared cache when present. Otherwise it reads the
     * raw resource whole, takes the format from fixed WAV header offsets and caches it. Returns
     * false only when reading throws.
     */
    public boolean loadResource()
    {
        synchronized(this)
        {
          soundData=null; 
          if(soundCache.containsKey(this.soundResId))
          {
              soundData=soundCache.get(this.soundResId);
              dataLength=soundData.data.length;
              return true;
          }
            try {
                InputStream in=appContext.getResources().openRawResource(soundResId);
                dataLength=in.available(); 
                soundData=new SoundData(dataLength);
                in.read(soundData.data);
                in.close();
                // Offset 34 is the bits-per-sample field: 8 selects 8-bit PCM, and any other value
                // selects 16-bit.
                if(WavHeader.readShort(soundData.data, 34)==8 )
                soundData.encoding=AudioFormat.ENCODING_PCM_8BIT;
                else soundData.encoding=AudioFormat.ENCODING_PCM_16BIT;
                // Offset 22 is the channel count: 1 is mono, anything else stereo. Offset 24 below
                // is the sample rate.
                if(WavHeader.readShort(soundData.data, 22)==1 )
                soundData.channelConfig=AudioFormat.CHANNEL_CONFIGURATION_MONO;
                else 
                soundData.channelConfig=AudioFormat.CHANNEL_CONFIGURATION_STEREO;
                soundData.sampleRate=WavHeader.readInt(soundData.data, 24);
                
                // The cache is keyed by resource id and shared by all slots, so later plays of the
                // same id skip the read.
                soundCache.put(soundResId, soundData);
                return true;
            } catch (IOException ex) {
                Logger.getLogger(SoundPlayer.class.getName())
                        .log(Level.SEVERE, null, ex);
            }
            return false;
              }
      }
      
      
  /**
   * Unlike play, this does not wait for an earlier thread, and it returns unless playState is
   * already 1; resumeMusic sets it and loads the data first.
   */
  public void startThread(int loopCount)
  {
      if(playState!=1)return;
      this.loopCount=loopCount;
      playThread=null;
     playThread=new Thread(this);
     playThread.start();
      
  }      
   
    public void applyVolume()
    {
        synchronized(this){
        trackVolume=getVolume();
        audioTrack.setStereoVolume( trackVolume,  trackVolume);}
    }
     
    /**
     * run() holds this lock for its whole loop, so this waits, before taking the lock, for any
     * running playback to end. The unsynchronized stopTrack is what ends it. Nothing starts if the
     * resource fails to load.
     */
    public void play(Context cc,AudioTrack emitter,int soundResId,int loopCount)
      { 
         if(playThread!=null&&playThread.getState()!=Thread.State.TERMINATED)
         {
         android.util.Log.d("play","sound!!!!"+playThread.getState());
              try {
                  playThread.join();
              } catch (InterruptedException ex) {
                  Logger.getLogger(SoundPlayer.class.getName()).log(Level.SEVERE, null, ex);
              }
         }
        synchronized(this)
        {
         audioTrack=emitter;
         this.soundResId=soundResId;
         this.appContext=cc;
         headOffset=0;
         bufferPos=0;
         this.loopCount=loopCount;
         started=false;
         // Loading runs on the caller's thread under the lock, so the new thread's run() finds
         // soundData already set.
         if(loadResource()){
         playThread=null;
    playThread=new Thread(this);
    playThread.start();
        
 }
 }  
        
    }
    
    /**
     * Stops the AudioTrack outside the lock, since run() holds it while playing, then drops the
     * data references under it. run() calls this last, so a finished playback leaves playState at
     * 0.
     */
    public void reset()
    {
        if(audioTrack!=null&&audioTrack.getState()==AudioTrack.STATE_INITIALIZED)audioTrack.stop();
        sleepMs=0;
        loopCount=0;
        playState=0;
        synchronized(this)
        {
            soundData=null;
            inputStream=null;
            dataStream=null;
        }
        
    }
    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        android.util.Log.d("track End", "final");
    }
    @Override
    public void run()
    {
      this.playState=1;
      synchronized(this){

    if(soundData==null)
    {   
       return;
    }
    // Sized for the file's own format, not the 44100 Hz default used for the placeholder tracks.
    int bufferSize=AudioTrack.getMinBufferSize(soundData.sampleRate, soundData.channelConfig, soundData.encoding);
    if(bufferSize<1)return;
    if(audioTrack!=null&&audioTrack .getState()==AudioTrack.STATE_INITIALIZED)audioTrack.release();
    audioTrack=null;
    audioTrack=  new AudioTrack(AudioManager.STREAM_MUSIC,soundData.sampleRate,soundData.channelConfig,soundData.encoding,bufferSize,AudioTrack.MODE_STREAM);
    owner.emitters[this.trackIndex]=null;
    owner.emitters[this.trackIndex]=audioTrack;
    applyVolume();   
     
    if(audioTrack.getState()==AudioTrack.STATE_UNINITIALIZED)return;
    
    try{
    hadError=false;
    audioTrack .play();
    
    do{
    if(soundData!=null&&audioTrack.getPlayState()==AudioTrack.PLAYSTATE_PLAYING)
    {
        // After a resume, headOffset (frames already played) becomes a byte offset past the
        // 44-byte header: mono 16-bit, a head position of 1000 gives offset 2044.
        if(headOffset!=0)
        {
            // Bytes per frame are 1 or 2 per sample times 1 or 2 channels, so 4 for 16-bit stereo.
            int frame=(soundData.encoding==AudioFormat.ENCODING_PCM_8BIT?1:2)*(soundData.channelConfig==AudioFormat.CHANNEL_CONFIGURATION_MONO?1:2);
            // The modulo wraps positions past the end: 4000 data bytes at frame 2 hold 2000
            // frames, so head 2500 maps to 44+500*2 = 1044.
            int offset=44+headOffset%((dataLength-44)/frame)*frame;
            audioTrack.write(soundData.data,offset, (dataLength-offset));
            headOffset=0;
        }
        else audioTrack.write(soundData.data,44, (dataLength-44));
        // loopCount 2 gives two passes and 0 gives one, since the loop tests after the pass; a
        // negative count repeats until stopped. sleepMs pauses between passes while loops remain.
        if(loopCount!=0&&sleepMs>0){Thread.sleep(sleepMs);}
        if(loopCount>0)loopCount--;
    }
    else if(loopCount!=0&&soundData!=null&&audioTrack.getPlayState()!=AudioTrack.PLAYSTATE_PLAYING){ Thread.yield();System.out.println(audioTrack.getState()+" error play "+audioTrack.getPlayState());};
    Thread.sleep(100);
    // If the head hasn't moved after 100 ms while playing, the track is flushed once, and hadError
    // marks a head still at 0.
    if(audioTrack.getPlaybackHeadPosition()==0&&audioTrack.getPlayState()==AudioTrack.PLAYSTATE_PLAYING)
    {
        Thread.yield();
        audioTrack.flush();
        if(audioTrack.getPlaybackHeadPosition()==0)
        {
            System.out.println("thread error");
            hadError=true;
            
        }
       }
    }
    while (loopCount!=0&&playState==1);
   
    }
    catch(Exception x)
    {loopCount=0;
      Logger.getLogger(SoundPlayer.class.getName()).log(Level.SEVERE, null, x);
    
    }
          
    
      reset();
      } 
    }//run()
  }//class PlaybackTrack
    /**
     * Each slot starts with a placeholder 44100 Hz mono track so playEffect's state check has one;
     * run() replaces it with a track matching the sound.
     */
    public SoundPlayer(Context context)
    {
        this.context=context;
        soundCache=new HashMap<Integer, SoundData>();
        audioManager=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        int minBufferSize=AudioTrack.getMinBufferSize(44100,AudioFormat.CHANNEL_CONFIGURATION_STEREO,AudioFormat.ENCODING_PCM_16BIT);
       
        for( int i=0;i<trackCount;i++)
        {
         emitters[i]=new AudioTrack(AudioManager.STREAM_MUSIC,44100 ,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT,minBufferSize,AudioTrack.MODE_STREAM) ;   
         trackInfo[i]=new PlaybackTrack();
         trackInfo[i].trackIndex =i;
         trackInfo[i].owner=this;
         savedStates[i]=new TrackState(i, false, 0, 0, 0, 0);
        }

        vibrator=(Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
    
        volume=1;
        maxVolume=audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }
    /**
     * Unlike stopTracks, this releases the music player and clears wasPlaying, so resumeMusic has
     * no music to restart and loadMusic must run again.
     */
    public void stopAllPlayback()
    {
        for( int i=0;i<trackCount;i++)
        {
          stopTrack(i);
        }
        stopMusic();
    }
   int musicResId;
    public void loadMusic(int music)
    {
        if(player!=null)
        {
            if(musicResId==music)return;
            player.stop();
            player.release();
            player=null;
        }
        musicResId=music;
       player=MediaPlayer.create(context, music);
    }
    /**
     * Restarts slots from savedStates, which only updateTrackStates fills, so that should run
     * before playback is stopped. Each slot is stopped first, and active ones reload and start
     * from the saved frame with the saved loop count.
     */
    public void resumeMusic()
    {
        
        for( int i=0;i<trackCount;i++)
        {
          stopTrack(i); 
          // Taking the lock waits for a run() still finishing its pass after stopTrack; the new
          // thread's run() then waits until this block ends.
          synchronized(trackInfo[i])
          {
              TrackState ss=savedStates[i];
              if( ss.active)
              {
                  // startThread returns at once unless playState is 1, so it is set first.
                  trackInfo[i].playState=1; 
                  trackInfo[i].soundResId=ss.resId;
                  trackInfo[i].loadResource();
                  trackInfo[i].headOffset=  ss.headPosition;
                  trackInfo[i].startThread( ss.loops);
              }
          }
           
        }
        
        if(player!=null&& wasPlaying)
        {
                player.start();
                wasPlaying=false;
                }
    }
    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        if(soundCache!=null)soundCache.clear();
        soundCache=null;
        if(player!=null)player.release();
        player=null;
        if(audioManager!=null)audioManager.unloadSoundEffects();
        audioManager=null;
        if(emitters!=null)
        {
            for(int i=0;i<trackCount;i++)emitters[i]=null;
        }
        emitters=null;
    }
    public void pauseMusic()
    {
        if(player==null) {return;}
        wasPlaying=false;
        if(player.isPlaying())
        {
            player.pause();
            wasPlaying=true;
        }
    }
    
    public float getVolume(){return volume;}
    public void playMusic(boolean loop)
    {   if(!enabled)return;
        if(player==null) {return;}
        player.setLooping(loop);
        if(player.isPlaying())return;
        player.setVolume(getVolume(),getVolume());
        player.start();
        
    }
    /**
     * Slots are used round robin from 1 to trackCount-1: starting at 0, calls go to slots 1, 2, 3,
     * 4, then 1 again.
     */
    public void playEffect(int soundResId)
    {if(!enabled)return;
        if(nextTrack<1)nextTrack=1;
       if(this.emitters[nextTrack].getPlayState()!=AudioTrack.PLAYSTATE_STOPPED)stopTrack(nextTrack);
       trackInfo[nextTrack].play(context,this.emitters[nextTrack],soundResId,0); 
       nextTrack++;
        nextTrack%=trackCount;
    }
    /**
     * Reads each slot's own audioTrack, the one run() built; tracks already stopped capture as
     * inactive.
     */
    public void updateTrackStates()
    {
        for( int i=0;i<trackCount;i++){
        savedStates[i].capture(trackInfo[i],trackInfo[i].audioTrack);
        }
    }
   
    public void stopMusic()
   {
       
        wasPlaying=false;
       if(player==null) {return;}
        player.stop();
        player.release();
        player=null;
        musicResId=-1;
    }
   /**
    * Does not wait for the playback thread. run() sees the zeroed fields after its current pass
    * and then calls reset on its own thread.
    */
   public void stopTrack(int index)
   {
       
       
       if(trackInfo[index].audioTrack !=null&&trackInfo[index].audioTrack .getState()==AudioTrack.STATE_INITIALIZED)
       {
       trackInfo[index].audioTrack .stop();
       }
       trackInfo[index].loopCount=0;
       trackInfo[index].playState=0;
       
   }
  
}
