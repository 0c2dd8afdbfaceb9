/*
 * Plays the first file of an ad audio list from the app's private ads directory with a
 * MediaPlayer, and reports start and end through a listener that defaults to no-ops. play creates
 * the player, prepares it synchronously and then starts it. It reports onAdFinished when playback
 * completes, when setup throws, or when the list is null or empty. stop releases the player early
 * without reporting anything.
 */
package net.meltetia.nscore;

import android.content.Context;
import android.content.ContextWrapper;
import android.media.MediaPlayer;
import android.util.Log;

public class AdPlayer {
    MediaPlayer player = null;
    boolean ready = false;
    boolean playing = false;

    public AdPlayer(Context c)
    {
        context = c;
    }

    public void stop()
    {
        playing = false;
        if(player != null)
        {
            player.stop();
            player.release();
            player = null;
        }
    }

    interface AdPlayerListener
    {
        void onAdStarted();
        void onAdFinished();
    }

    /**
     * The no-op default lets play report events even if setListener was never called.
     */
    AdPlayerListener listener = new AdPlayerListener() {
        @Override
        public void onAdStarted() {}
        @Override
        public void onAdFinished() {}
    };

    Context context;

    void setListener(AdPlayerListener l)
    {
        listener = l;
    }

    /**
     * Only audios[0] is played: with {"a.mp3","b.mp3"} the source is dataDir + "/ads/a.mp3". A
     * null or empty array skips playback and reports finished right away.
     */
    public void play(String[] audios)
    {
        playing = true;
        player = new MediaPlayer();
        if(audios != null && audios.length > 0)
        {
            try {
                Log.d("AdAudioPlayer", "Ad MP3 Play");
                listener.onAdStarted();
                // This is the same dataDir + "/ads/" directory that FtpDownloader fills.
                String dirPath = new ContextWrapper(context).getApplicationInfo().dataDir
                        + "/ads/";
                player.setDataSource(dirPath + audios[0]);
                // 스트림을 동기 방식으로 처리.
                player.prepare();
                // The completion handler releases the player and clears the field before
                // notifying, so a later stop() finds null and does nothing.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        playing = false;
                        mp.release();
                        player = null;
                        listener.onAdFinished();
                    }
                });
            } catch (Exception e)
            {
                // On any setup failure the player is released and nulled, which also keeps the
                // start() below from running.
                e.printStackTrace();
                player.release();
                player = null;
                listener.onAdFinished();
            }

            // 음악 재생
            if (player != null)
            {
                player.start();
            }
        }
        else
        {
            stop();
            listener.onAdFinished();
        }
    }
}
