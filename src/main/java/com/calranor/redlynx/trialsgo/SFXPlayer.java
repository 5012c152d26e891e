/*
 * Plays 16-bit mono PCM made by native code through a streaming AudioTrack. init creates and
 * starts the track, then posts a loop to its own handler thread that keeps calling runNative until
 * m_stop is set. writeOutput pushes each buffer to the track and doubles every sample when the
 * activity asks for amplification. onPause and onResume stop and restart both the track and the
 * loop; they do nothing before init.
 */
package com.calranor.redlynx.trialsgo;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

public class SFXPlayer {
    private static final String TAG = "JAVA-SFXPlayer";
    private static AudioTrack audioTrack;
    /**
     * Volatile, so the loop thread sees a stop set from another thread by onPause or uninit.
     */
    private static volatile boolean m_stop = false;
    private static AudioTrack m_audioTrack = null; 
    private static Handler m_noiseThread; 
    private static boolean m_needToAmplify = false;
    
    /**
     * The loop exits once m_stop is set; onResume posts it again after clearing the flag.
     */
    private static Runnable m_runnable  = new Runnable(){
		public void run() {			
			while(!m_stop){
				runNative();
			}
		}
    };
    
    
    public static void init(final int nativeOutputSampleRate) {        
        m_stop = false; 
        // Track buffer uses the smallest size the platform accepts for this rate and format.
        int bufsize = AudioTrack.getMinBufferSize(nativeOutputSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);        
        
        m_audioTrack = new AudioTrack ( AudioManager.STREAM_MUSIC, nativeOutputSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufsize, AudioTrack.MODE_STREAM );
        m_audioTrack.play();

            HandlerThread handlerThread = new HandlerThread("SFXPlayer"); 
            handlerThread.start(); 
            m_noiseThread = new Handler(handlerThread.getLooper());

        m_noiseThread.post(m_runnable);
        if(CustomNativeActivity.getNativeActivity().isSfxAmplifyNeeded())
        {
        	Log.i(TAG, "Using Amplfied Sounds");
        	m_needToAmplify = true;        	
        }
    }
    
    public static void onResume()
    {
        if(m_audioTrack != null)
        {            
            m_stop = false;
            m_audioTrack.play();
            m_noiseThread.post(m_runnable);
        }    	
    }
    
    public static void onPause()
    {    	
        if(m_audioTrack != null)
        {
            m_stop = true;
            m_audioTrack.stop();            
        }
    }

    public static void uninit()
    {
		m_stop = true;             
		m_audioTrack.stop();
    }
    
    public native static void runNative();
    
    public static void writeOutput(short[] audioBuffer ) {    	
    	if (m_audioTrack != null)
    	{    	    	    		
    		if(m_needToAmplify){
    			for(int i=0;i<audioBuffer.length;i++)
    			{
    				// The sample is doubled in int arithmetic, so it cannot wrap before the clamp:
    				// 20000 becomes 32767 and -20000 becomes -32768.
    				audioBuffer[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, audioBuffer[i] * 2));
    			}
    		}
    		m_audioTrack.write(audioBuffer, 0, audioBuffer.length);
    	}
    }
    
    public static void setVolume(float volume)
    {
    	if (m_audioTrack != null)
    	{
    		// The same gain goes to both channels, since the output is mono.
    		m_audioTrack.setStereoVolume(volume, volume);
    	}
    }
}
