/*
 * Runs FtpDownloader under Robolectric against a SoundServer that TestServers starts on the
 * loopback address. It checks how the downloader brings the app's ads folder in line with the
 * server's ads folder. The sync helper starts a download and blocks until the listener reports
 * that it finished. It keeps the file lists the listener receives in fields, which the tests then
 * check along with the folder contents. Each test runs on a fresh instance, so those fields start
 * out null.
 */
package net.meltetia.nscore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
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
    /**
     * This is the folder the downloader is expected to sync, under the app's data directory; setUp
     * creates it if it is absent.
     */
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

    /**
     * Blocks the test thread until onDownloadFinished opens the latch. If await times out after 10
     * seconds it returns false, which fails the assertTrue instead of hanging the run.
     */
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
        // Arbitrary binary content, compared byte for byte below, so the download must leave the
        // bytes unaltered.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 1, 2};
        Files.write(new File(options.ads, "new.png").toPath(), image);
        // The server copy is longer than the local copy written below, so the two files differ in
        // size as well as content.
        write(new File(options.ads, "changed.wav"), "the server's longer copy");
        write(new File(options.ads, "notes.txt"), "not an ad");
        servers.start(options);
        write(new File(local, "stale.png"), "gone from the server");
        write(new File(local, "changed.wav"), "old copy");

        sync("127.0.0.1");

        assertArrayEquals(image, Files.readAllBytes(new File(local, "new.png").toPath()));
        // stale.png exists only locally and must be deleted; notes.txt exists only on the server
        // and must not be fetched.
        assertFalse(new File(local, "stale.png").exists());
        assertFalse(new File(local, "notes.txt").exists());
        assertArrayEquals(Files.readAllBytes(new File(options.ads, "changed.wav").toPath()),
                Files.readAllBytes(new File(local, "changed.wav").toPath()));
        // The image list holds just new.png; stale.png, which the sync deleted, is not in it.
        assertEquals(Arrays.asList("new.png"), Arrays.asList(images));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void oneSyncReplacesChangedAdsAndRemovesAStaleOneListedRightAfter() throws Exception {
        SoundServer.Options options = servers.options("Hall", "127.0.0.1");
        write(new File(options.ads, "promo.png"), "the server's new promo image");
        servers.start(options);
        write(new File(local, "promo.png"), "old promo");
        sync("127.0.0.1");
        assertEquals("the server's new promo image", read(new File(local, "promo.png")));

        for (String name : new String[] {"a.png", "b.png", "c.png"}) {
            write(new File(local, name), name);
        }
        // The downloader lists the folder in this same order: the first is changed on the server,
        // the one right after it is stale and the rest are unchanged.
        String[] listed = local.list();
        // Copies all four local files (promo.png and the three just written) to the server. After
        // the two edits below, only listed[0] and listed[1] differ between the two folders.
        for (String name : listed) {
            Files.copy(new File(local, name).toPath(), new File(options.ads, name).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        write(new File(options.ads, listed[0]), "a longer copy of " + listed[0]);
        assertTrue(new File(options.ads, listed[1]).delete());
        sync("127.0.0.1");

        assertEquals("a longer copy of " + listed[0], read(new File(local, listed[0])));
        assertFalse(new File(local, listed[1]).exists());
        // The folder holds four names, so listed[3] is one of the untouched files and must still
        // match the server's copy.
        assertEquals(read(new File(options.ads, listed[3])), read(new File(local, listed[3])));
    }

    @Test
    public void failedConnectionClearsTheAdsFolder() throws Exception {
        write(new File(local, "old.png"), "from an earlier sync");

        // No server is started on this address in this test, so the connection fails.
        sync("127.0.0.7");

        // The earlier file is gone, and neither file callback ran, so both lists are still null.
        assertEquals(0, local.list().length);
        assertNull(audios);
        assertNull(images);
    }
}
