/*
 * Drives the app end to end under Robolectric against sound servers that TestServers runs in the
 * same process. Each test starts a server, picks it from the search results, and checks what
 * reaches the AudioTrack, the on-screen message, the foreground notification and the play button.
 * Audio checks take the left channel of the latest 100 ms of PCM and compare its energy at the
 * tone frequency with its energy at 3000 Hz, or check its RMS. Stops and restarts are triggered by
 * notification broadcasts, the play button, call state, audio focus and Wi-Fi supplicant state,
 * and each one is awaited on the service's playing flag. Every test gets a fresh AndroidSystem,
 * set of servers and MainActivity, and tearDown closes the system and the servers.
 */
package net.meltetia.ubisound;

import static net.meltetia.nscore.OpusDecoderTest.energyAt;
import static net.meltetia.nscore.OpusDecoderTest.rms;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.SupplicantState;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import soundserver.SoundServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The simulated device: pcm() holds every sample written to the AudioTrack as interleaved
     * stereo, and service() is the playback service, which callers check for null before reading.
     */
    private AndroidSystem system;
    private TestServers servers;
    /**
     * Reassigned when a test relaunches the activity, so the helpers below look up views on
     * whichever activity is current.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        system = new AndroidSystem();
        // Called before launch so the activity starts with its permissions already granted.
        system.grantAll();
        servers = new TestServers();
        main = system.launch(MainActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        system.close();
        servers.close();
    }

    private void chooseServer(String name) {
        NsSearchTest.joinServerNetwork(system, main);
        // Picks the named entry from the search results, so the server must already be started for
        // it to be listed.
        NsSearchTest.choose(NsSearchTest.searchResults(system), name);
    }

    /** The last 100 ms of PCM written, left channel, once at least that much has come. */
    private short[] awaitPcm(int fromSample) {
        // Waits for fromSample plus 9600 samples, which is 4800 stereo frames or 100 ms at 48 kHz,
        // so a caller passing the current length gets only audio written afterwards.
        system.await("PCM at the AudioTrack", 10000, () -> system.pcm().length > fromSample + 9600);
        short[] pcm = system.pcm();
        short[] left = new short[4800];
        for (int i = 0; i < left.length; i++) {
            // Even indices are the left channel: with 20000 samples written, the copy reads 10400,
            // 10402, … 19998.
            left[i] = pcm[pcm.length - 9600 + 2 * i];
        }
        return left;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(main);
    }

    private String message() {
        return ((TextView) main.findViewById(R.id.tvMsg)).getText().toString();
    }

    private View notificationView() {
        Notification notification = shadowOf(system.service()).getLastForegroundNotification();
        // Inflates the notification's RemoteViews into a throwaway parent so its title and buttons
        // can be found like ordinary views.
        return notification.contentView.apply(system.app, new FrameLayout(system.app));
    }

    @Test
    public void choosingAServerPlaysItsAdThenItsStream() throws Exception {
        SoundServer.Options hall = servers.options("Hall", "127.0.0.1");
        // A 40-pixel-wide image lets the cover check below recognise the ad image by its width.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", new File(hall.ads, "cover.png"));
        // A 500 ms jingle keeps the ad short enough for the banner to hide within the 5 s wait
        // below.
        TestServers.writeToneWav(new File(hall.ads, "jingle.wav"), 500);
        servers.start(hall);

        chooseServer("Hall");
        View banner = main.findViewById(R.id.llAudioPlayingLayout);
        system.await("the ad banner", 10000, () -> banner.getVisibility() == View.VISIBLE);
        File ads = new File(main.getApplicationInfo().dataDir, "ads");
        // Each ad file must arrive byte for byte in the app's data directory.
        for (String name : new String[] {"cover.png", "jingle.wav"}) {
            assertArrayEquals(Files.readAllBytes(new File(hall.ads, name).toPath()),
                    Files.readAllBytes(new File(ads, name).toPath()));
        }
        system.await("the ad to end", 5000, () -> banner.getVisibility() == View.INVISIBLE);

        short[] left = awaitPcm(0);
        // The server's tone has amplitude 1000, so its sine RMS is near 707 and clears 500; energy
        // at 3000 Hz is the off-tone reference the tone must beat tenfold.
        assertTrue(energyAt(left, TestServers.TONE_HZ) > 10 * energyAt(left, 3000));
        assertTrue(rms(left) > 500);
        assertEquals("Hall" + main.getString(R.string.connected_with), message());
        View notification = notificationView();
        assertEquals("Hall", ((TextView) notification.findViewById(R.id.tvNotiTitle)).getText().toString());
        assertEquals(View.VISIBLE, notification.findViewById(R.id.ibNotiPlayPause).getVisibility());
        // This server is unicast, so multicast support must stay unrecorded.
        assertFalse(prefs().getBoolean("DEVICE_SUPPORT_MULTICAST", false));
        ImageView cover = (ImageView) main.findViewById(R.id.ivImageCover);
        system.await("the ad image on the cover", 5000, () -> cover.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 40);
    }

    /** Starts a stand-in server, chooses it and waits for its stream at the AudioTrack. */
    private SoundServer play(SoundServer.Options options) throws Exception {
        SoundServer server = servers.start(options);
        chooseServer(options.name);
        awaitPcm(0);
        return server;
    }

    private void pressPlay() {
        View button = main.findViewById(R.id.ibPlay);
        // Waits until the button is enabled so the tap is not lost on a disabled button.
        system.await("the play button", 3000, button::isEnabled);
        system.tap(button);
    }

    private void awaitPlaying(boolean playing) {
        // Checks service() for null first, because the service may not be bound yet.
        system.await(playing ? "playback" : "a stop", 10000,
                () -> system.service() != null && system.service().playing == playing);
    }

    private int playIcon() {
        // Returns the resource id the button's drawable was inflated from, which tells the play
        // icon from the pause icon.
        return shadowOf(((ImageView) main.findViewById(R.id.ibPlay)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void multicastStreamPlaysAndATimeoutRetriesTheGroup() throws Exception {
        SoundServer.Options hall = servers.options("Hall", "127.0.0.1");
        // Setting a group is what the multicast assertion below depends on.
        hall.group = "224.3.99.99";
        SoundServer first = play(hall);
        assertTrue(prefs().getBoolean("DEVICE_SUPPORT_MULTICAST", false));

        // After the server has been gone for 2.5 s, the current sample count becomes the mark; a
        // new server on the same group must then produce tone PCM past that mark.
        first.close();
        Thread.sleep(2500);
        int silentFrom = system.pcm().length;
        servers.start(hall);

        short[] left = awaitPcm(silentFrom);
        assertTrue(energyAt(left, TestServers.TONE_HZ) > 10 * energyAt(left, 3000));
    }

    @Test
    public void notificationActionAndPlayButtonStopAndRestart() throws Exception {
        play(servers.options("Hall", "127.0.0.1"));
        String connected = "Hall" + main.getString(R.string.connected_with);

        // Each of these broadcasts toggles playback, as the notification's play/pause button does:
        // the first stops it and the second restarts it.
        system.app.sendBroadcast(new Intent("net.meltetia.nscore.NOTI_ACTION_PLAY"));
        awaitPlaying(false);
        assertEquals(main.getString(R.string.connection_disconnected), message());
        system.app.sendBroadcast(new Intent("net.meltetia.nscore.NOTI_ACTION_PLAY"));
        awaitPlaying(true);
        // Passing the current length requires 100 ms of PCM written after the restart.
        awaitPcm(system.pcm().length);

        pressPlay();
        awaitPlaying(false);
        assertEquals(main.getString(R.string.connection_disconnected), message());
        assertEquals(R.mipmap.aw_play_unselect, playIcon());
        pressPlay();
        awaitPlaying(true);
        awaitPcm(system.pcm().length);
        // Polls, since the connected message can lag behind the audio.
        system.await("the track", 3000, () -> message().equals(connected));
        assertEquals(R.mipmap.aw_pause_unselect, playIcon());
    }

    @Test
    public void notificationPausesOnceAfterThePlayButtonRestartedTheStream() throws Exception {
        play(servers.options("Hall", "127.0.0.1"));
        // Stops and restarts the stream through the play button first; the notification broadcast
        // afterwards must then act exactly once.
        pressPlay();
        awaitPlaying(false);
        pressPlay();
        awaitPlaying(true);
        awaitPcm(system.pcm().length);

        system.app.sendBroadcast(new Intent("net.meltetia.nscore.NOTI_ACTION_PLAY"));
        // Settles, waits 3 s and settles again, so a second toggle or a delayed restart would
        // already show in the asserts.
        system.settle();
        Thread.sleep(3000);
        system.settle();
        assertFalse(system.service().playing);
        assertEquals(main.getString(R.string.connection_disconnected), message());
    }

    @Test
    public void ampChangedRestartsTheStreamWithTheNewGain() throws Exception {
        play(servers.options("Hall", "127.0.0.1"));
        // Lets playback run 500 ms before measuring the normal level.
        Thread.sleep(500);
        double normal = rms(awaitPcm(system.pcm().length));

        // The new amplification is stored before the broadcast, so it is in place when the
        // broadcast is handled.
        prefs().edit().putInt("setting_amp", 2).commit();
        system.app.sendBroadcast(new Intent("net.meltetia.nscore.AMP_CHANGED"));
        system.settle();
        // Gives the stream time to restart before the loud level is measured.
        Thread.sleep(1500);
        double loud = rms(awaitPcm(system.pcm().length));

        assertTrue(normal + " then " + loud, loud > 2 * normal);
    }

    @Test
    public void anAdThatCannotBePreparedIsSkippedAndTheImagesAndStreamGoOn() throws Exception {
        SoundServer.Options hall = servers.options("Hall", "127.0.0.1");
        // A file named as WAV but holding text gives one ad that cannot be prepared, placed next
        // to a valid image.
        Files.write(new File(hall.ads, "broken.wav").toPath(), "not audio".getBytes());
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(hall.ads, "cover.png"));
        play(hall);
        awaitPlaying(true);
        ImageView cover = (ImageView) main.findViewById(R.id.ivImageCover);
        system.await("the ad image on the cover", 5000, () -> cover.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 40);
    }

    @Test
    public void wifiLossDuringTheAdDownloadLeavesPlaybackStopped() throws Exception {
        SoundServer.Options hall = servers.options("Hall", "127.0.0.1");
        TestServers.writeToneWav(new File(hall.ads, "jingle.wav"), 500);
        // Slows the ad download so Wi-Fi can drop while it is still running.
        hall.ftpRate = 100000;
        servers.start(hall);
        chooseServer("Hall");
        // Detects that the download has started by the FTP client thread's name.
        system.await("the download", 5000, () -> !threads("N-Sound FTPClient").isEmpty());
        system.supplicant(SupplicantState.DISCONNECTED);

        Thread.sleep(2500);
        system.settle();
        assertFalse(system.service().playing);
        // The ad banner must stay hidden once the connection is lost.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.llAudioPlayingLayout).getVisibility());
        assertEquals(main.getString(R.string.connection_disconnected), message());
    }

    private static Set<Thread> threads(String name) {
        Set<Thread> named = new HashSet<>();
        // Scans every live thread; the result is empty when no thread has exactly this name.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name)) {
                named.add(thread);
            }
        }
        return named;
    }

    @Test
    public void serverEndingTheStreamStopsTheAudioAndGivesConnectionError() throws Exception {
        // Takes a snapshot before playing so that only the audio threads started for this stream
        // are checked for exit.
        Set<Thread> before = threads("N-Sound audioThread");
        SoundServer hall = play(servers.options("Hall", "127.0.0.1"));
        Set<Thread> audio = threads("N-Sound audioThread");
        audio.removeAll(before);
        hall.close();

        String error = main.getString(R.string.connection_error);
        system.await("the error", 10000, () -> message().equals(error));
        system.await("the audio to stop", 3000, () -> audio.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void unreachableServerGivesConnectionError() throws Exception {
        // Starts the server so it is listed, then closes it before it is chosen, so the connection
        // attempt finds nothing there.
        SoundServer hall = servers.start(servers.options("Hall", "127.0.0.1"));
        NsSearchTest.joinServerNetwork(system, main);
        android.widget.ListView list = NsSearchTest.searchResults(system);
        hall.close();
        NsSearchTest.choose(list, "Hall");

        String error = main.getString(R.string.connection_error);
        system.await("the error", 10000, () -> message().equals(error));
        // The notification title must switch to the error text as well.
        system.await("the error notification", 3000, () -> error.equals(
                ((TextView) notificationView().findViewById(R.id.tvNotiTitle)).getText().toString()));
    }

    @Test
    public void callFocusLossAndWifiLossStopPlayback() throws Exception {
        play(servers.options("Hall", "127.0.0.1"));

        TelephonyManager telephony = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call must stop playback; once the call is idle, the play button restarts it.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "0100");
        awaitPlaying(false);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        pressPlay();
        awaitPlaying(true);

        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // Invokes the app's own focus listener with a transient loss, as the system would.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        awaitPlaying(false);
        pressPlay();
        awaitPlaying(true);

        system.supplicant(SupplicantState.DISCONNECTED);
        awaitPlaying(false);
    }

    @Test
    public void reopeningTheAppRebindsTheRunningService() throws Exception {
        // Display 0 is the setting that SettingsTest shows as Normal, so after relaunch the cover
        // shows the connect artwork rather than an ad image.
        prefs().edit().putInt("setting_display", 0).commit();
        play(servers.options("Hall", "127.0.0.1"));

        // Back destroys the activity while the service keeps playing; the relaunched activity must
        // show the service's state again.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        system.settle();
        assertTrue(main.isDestroyed());
        main = system.launch(MainActivity.class);
        system.settle();

        assertEquals("Hall" + main.getString(R.string.connected_with), message());
        assertEquals(R.mipmap.aw_pause_unselect, playIcon());
        assertEquals(R.mipmap.aw_ad_connect, shadowOf(((ImageView) main.findViewById(R.id.ivImageCover))
                .getDrawable()).getCreatedFromResId());
    }
}
