/*
 * Starts sound servers in the test process on loopback, each with its own options and ads folder
 * under one temporary root, and writes the tone WAVs they stream or offer as ads. Callers build
 * Options with options(), add files to its ads folder, then pass it to start(); the same Options
 * can be started again after its server closes. close() shuts every started server and then
 * deletes the whole temporary tree.
 */
package net.meltetia.ubisound;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import soundserver.SoundServer;

/** Sound-server stand-ins started in-process on loopback, each with its own ads folder. */
public class TestServers implements Closeable {
    /**
     * The frequency tests look for in the app's output, kept well apart from the 3000 Hz reference
     * they compare against.
     */
    public static final double TONE_HZ = 1000;
    final File root;
    private final List<SoundServer> started = new ArrayList<>();

    public TestServers() throws IOException {
        root = Files.createTempDirectory("soundserver").toFile();
    }

    /** Settings for a server announcing name on ipv4, with an empty ads folder and a tone WAV. */
    public SoundServer.Options options(String name, String ipv4) throws IOException {
        SoundServer.Options options = new SoundServer.Options();
        options.name = name;
        options.ipv4 = ipv4;
        options.mac = "00:01:d3:00:00:" + ipv4.substring(ipv4.lastIndexOf('.') + 1);
        options.ads = new File(root, name + "-ads");
        options.ads.mkdirs();
        options.wav = new File(root, name + ".wav");
        // Each server streams one second of tone unless a test replaces the file.
        writeToneWav(options.wav, 1000);
        return options;
    }

    public SoundServer start(SoundServer.Options options) throws Exception {
        SoundServer server = SoundServer.start(options);
        started.add(server);
        return server;
    }

    /** A 48 kHz stereo 16-bit WAV file holding millis of a TONE_HZ sine. */
    public static void writeToneWav(File file, int millis) throws IOException {
        // At 48 kHz there are 48 frames per ms: 500 ms gives 24000 frames, 96000 data bytes, and
        // 96044 bytes with the 44-byte header.
        int frames = 48 * millis;
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF header: the size after the first 8 bytes, a 16-byte fmt chunk for PCM format 1, 2
        // channels, 48000 Hz, 192000 bytes per second, 4-byte frames of 16-bit samples, then the
        // data size.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + frames * 4)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 2).putInt(48000).putInt(48000 * 4)
                .putShort((short) 4).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(frames * 4);
        for (int i = 0; i < frames; i++) {
            // Amplitude 1000, with the same value written to both channels.
            short v = (short) (1000 * Math.sin(2 * Math.PI * TONE_HZ * i / 48000.0));
            b.putShort(v).putShort(v);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
    }

    @Override
    public void close() throws IOException {
        for (SoundServer server : started) {
            server.close();
        }
        try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(root.toPath())) {
            // Reverse order lists children before their folders, so each folder is already empty
            // when it is deleted.
            paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }
}
