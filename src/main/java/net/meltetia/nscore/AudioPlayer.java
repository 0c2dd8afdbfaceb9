/*
 * Decodes Opus frames taken from a shared queue and streams the PCM to an AudioTrack on its own
 * high-priority thread. The constructor builds the decoder, with a buffer value chosen from a
 * stored preference, and sets the track playing. The thread only runs after start(). stop()
 * interrupts and joins the thread before releasing the track. The queue is filled elsewhere; this
 * class only polls it, and empties it when it backs up past maxQueueSize frames.
 */
package net.meltetia.nscore;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.preference.PreferenceManager;

import java.util.concurrent.ConcurrentLinkedQueue;

import net.meltetia.nscore.opus.OpusDecoder;
import net.meltetia.nscore.opus.OpusException;

public class AudioPlayer {
    private static String logTag  = "Audio";

    public static int channels = 2;

    private ConcurrentLinkedQueue<byte[]> audioQueue = null;

    /**
     * Length of the short array the decoder writes into; it is also passed as the decode limit.
     */
    int pcmBufferSize = 3840;
    int sampleRate = 48000;
    /**
     * When more frames than this are pending after one is played, the whole backlog is dropped,
     * trading a gap in the audio for lower latency.
     */
    int maxQueueSize = 5;
    /**
     * Passed to AudioTrack as its buffer size in bytes.
     */
    int opusFrameSize = 1024;

    OpusDecoder decoder = null;
    AudioTrack track = null;

    Thread playThread;
    volatile boolean running = true;

    Context context;

    AudioPlayer(Context c, ConcurrentLinkedQueue<byte[]> queue)
    {
        context = c;
        audioQueue = queue;

        try
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // setting_amp selects the third decoder argument: 1, which is also the default when
            // unset, gives 4000; 2 gives 6000; any other value gives 1000.
            int bufferAmp = prefs.getInt("setting_amp", 1);
            int opusBuffer = 1000;
            if(bufferAmp == 1)
            {
                opusBuffer = 4000;
            }
            else if(bufferAmp == 2)
            {
                opusBuffer = 6000;
            }
            decoder = new OpusDecoder(sampleRate, channels, opusBuffer);
        }
        catch (OpusException e)
        {
            // Construction goes on after an OpusException, with only the trace printed.
            e.printStackTrace();
        }
        track = new AudioTrack(AudioManager.STREAM_MUSIC, //Playback Stream
                sampleRate, channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                opusFrameSize,
                AudioTrack.MODE_STREAM);

        // The track is started before any data arrives; in stream mode it plays whatever is
        // written to it later.
        track.play();

        playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("N-Sound audioThread");
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                short[] buffer = new short[pcmBufferSize];

                byte[] frame;
                System.out.println(logTag + " audioThread :: "  + "Audio Thread Connected.");

                while (running){
                    if(!audioQueue.isEmpty()){
                        int decodeSize = 0;
                        synchronized (audioQueue){
                            frame = audioQueue.poll();
                        }
                        try {
                            // The final 12 bytes of each frame are not passed to the decoder. The
                            // write count is decodeSize times channels, so a decodeSize of 960
                            // writes 1920 shorts in stereo.
                            decodeSize =
                                    decoder.decode(frame, frame.length - 12, buffer, pcmBufferSize, false);
                            track.write(buffer, 0, decodeSize * channels);
                        }
                        catch(Exception e){
                            System.out.println(logTag + " audioThread :: " + e.toString());
                        }
                        // Checked after each frame: with maxQueueSize 5, a sixth pending frame
                        // empties the queue, dropping all of them.
                        if(audioQueue.size() > maxQueueSize) {
                            System.out.println(logTag + " audioThread :: " + "Queue size over, Clearing......");
                            audioQueue.clear();
                        }
                    } else{
                        try {
                            if(audioQueue.isEmpty()) {
                                // The 1 ms sleep keeps the idle loop from spinning. An interrupt
                                // from stop() is swallowed, and the loop then re-checks running.
                                Thread.sleep(1);
                            }
                        } catch (InterruptedException  e) {
                            continue;
                        }
                    }
                }
                System.out.println(logTag + " audioThread :: "  + "Audio Thread Terminated.");
            }
        });
    }

    public void start()
    {
        // May only be called once, because Thread.start on an already started thread throws
        // IllegalThreadStateException.
        running = true;
        playThread.start();
    }

    public void stop()
    {
        // The interrupt wakes a thread sleeping in the idle wait, so it sees running turn false
        // without delay.
        playThread.interrupt();
        running = false;
        // The track is released only once the play thread has stopped writing to it.
        try {
            playThread.join();
        } catch (InterruptedException e) {
        }
        if(track != null)
        {
            track.stop();
            track.release();
            track = null;
        }
    }
}
