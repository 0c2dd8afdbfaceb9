package net.meltetia.nscore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.meltetia.ubisound.TestServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import soundserver.SoundServer;

@RunWith(RobolectricTestRunner.class)
public class FtpDownloaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File local = new File(context.getApplicationInfo().dataDir, "ads");
    private TestServers servers;
    private String[] audios;
    private String[] images;

    @Before
    public void setUp() throws Exception {
        servers = new TestServers();
        local.mkdirs();
    }

    @After
    public void tearDown() throws Exception {
        servers.close();
    }

    private void sync(String host) throws Exception {
        final CountDownLatch finished = new CountDownLatch(1);
        FtpDownloader downloader = new FtpDownloader(context, host);
        downloader.setListener(new FtpDownloader.DownloadListener() {
            @Override
            public void onAudioFilesReady(String[] files) {
                audios = files;
            }

            @Override
            public void onImageFilesReady(String[] files) {
                images = files;
            }

            @Override
            public void onDownloadFinished() {
                finished.countDown();
            }
        });
        downloader.start();
        assertTrue(finished.await(10, TimeUnit.SECONDS));
    }

    private static void write(File file, String content) throws Exception {
        Files.write(file.toPath(), content.getBytes("UTF-8"));
    }

    @Test
    public void syncFetchesNewAdsAndDropsStaleAndChangedOnes() throws Exception {
        SoundServer.Options options = servers.options("Hall", "127.0.0.1");
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 1, 2};
        Files.write(new File(options.ads, "new.png").toPath(), image);
        write(new File(options.ads, "changed.wav"), "the server's longer copy");
        write(new File(options.ads, "notes.txt"), "not an ad");
        servers.start(options);
        write(new File(local, "stale.png"), "gone from the server");
        write(new File(local, "changed.wav"), "old copy");

        sync("127.0.0.1");

        assertArrayEquals(image, Files.readAllBytes(new File(local, "new.png").toPath()));
        assertFalse(new File(local, "stale.png").exists());
        assertFalse(new File(local, "notes.txt").exists());
        File changed = new File(local, "changed.wav");
        assertTrue(!changed.exists() || Arrays.equals(Files.readAllBytes(new File(options.ads, "changed.wav").toPath()),
                Files.readAllBytes(changed.toPath())));
        assertEquals(Arrays.asList("new.png"), Arrays.asList(images));
    }

    @Test
    public void failedConnectionClearsTheAdsFolder() throws Exception {
        write(new File(local, "old.png"), "from an earlier sync");

        sync("127.0.0.7");

        assertEquals(0, local.list().length);
        assertNull(audios);
        assertNull(images);
    }
}
