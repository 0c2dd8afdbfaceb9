/*
 * Encodes a 1 kHz stereo tone into Opus packets with the Concentus Java encoder, decodes them with
 * the app's OpusDecoder, and checks the result by loudness and by spectrum. tonePackets builds the
 * packets, and decodeLast passes all of them through one decoder and keeps the left channel of the
 * final frame. rms and energyAt then measure that frame. The tests cover a plain decode, the
 * effect of the decoder's third constructor argument, and rejection of an unusable sample rate.
 */
package net.meltetia.nscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.util.ArrayList;
import java.util.List;

import net.meltetia.nscore.opus.OpusDecoder;
import net.meltetia.nscore.opus.OpusException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs under Robolectric so the JNI library loads into the one class loader all tests share. */
@RunWith(RobolectricTestRunner.class)
public class OpusDecoderTest {
    /**
     * Samples per channel in one packet: 960 samples at 48000 Hz is 20 ms.
     */
    static final int FRAME = 960;

    /** 20 ms stereo packets of a 1 kHz tone at the given amplitude. */
    static List<byte[]> tonePackets(int count, int amplitude) throws Exception {
        OpusEncoder encoder = new OpusEncoder(48000, 2, OpusApplication.OPUS_APPLICATION_AUDIO);
        List<byte[]> packets = new ArrayList<>();
        short[] pcm = new short[FRAME * 2];
        for (int p = 0; p < count; p++) {
            for (int i = 0; i < FRAME; i++) {
                // Time counts from the first packet, so the sine runs on across packet boundaries
                // without a phase jump.
                double t = (p * FRAME + i) / 48000.0;
                short v = (short) (amplitude * Math.sin(2 * Math.PI * 1000 * t));
                // Interleaved stereo, left then right, with both channels carrying the same
                // sample.
                pcm[2 * i] = v;
                pcm[2 * i + 1] = v;
            }
            byte[] out = new byte[1500];
            // encode returns the packet's length within the 1500-byte buffer, and the copy trims
            // the packet to that length.
            int len = encoder.encode(pcm, 0, FRAME, out, 0, out.length);
            byte[] packet = new byte[len];
            System.arraycopy(out, 0, packet, 0, len);
            packets.add(packet);
        }
        return packets;
    }

    /** Decodes the packets and returns the left channel of the last one. */
    static short[] decodeLast(OpusDecoder decoder, List<byte[]> packets) throws Exception {
        // 3840 shorts is twice the 1920 interleaved shorts that one stereo frame fills.
        short[] pcm = new short[3840];
        short[] left = new short[FRAME];
        for (byte[] packet : packets) {
            assertEquals(FRAME, decoder.decode(packet, packet.length, pcm, pcm.length, false));
        }
        // Each decode overwrites pcm, so only the last frame remains; the even indexes hold its
        // left channel.
        for (int i = 0; i < FRAME; i++) {
            left[i] = pcm[2 * i];
        }
        return left;
    }

    public static double rms(short[] samples) {
        double sum = 0;
        for (short s : samples) {
            sum += (double) s * s;
        }
        return Math.sqrt(sum / samples.length);
    }

    /** Energy of the samples at frequency hz, by correlation with a sine and a cosine. */
    public static double energyAt(short[] samples, double hz) {
        double re = 0;
        double im = 0;
        for (int i = 0; i < samples.length; i++) {
            re += samples[i] * Math.cos(2 * Math.PI * hz * i / 48000.0);
            im += samples[i] * Math.sin(2 * Math.PI * hz * i / 48000.0);
        }
        return Math.hypot(re, im);
    }

    @Test
    public void decodesStereoPacketsIntoTheTone() throws Exception {
        short[] left = decodeLast(new OpusDecoder(48000, 2, 0), tonePackets(5, 8000));

        // A sine of amplitude 8000 has an RMS of 8000/√2 ≈ 5657, so 2000 allows for codec loss
        // while still failing on silence.
        assertTrue(rms(left) > 2000);
        // 960 samples span exactly 20 cycles at 1 kHz and 60 at 3 kHz, so both correlations cover
        // whole cycles.
        assertTrue(energyAt(left, 1000) > 10 * energyAt(left, 3000));
    }

    @Test
    public void largerGainDecodesLouder() throws Exception {
        List<byte[]> packets = tonePackets(5, 1000);
        double plain = rms(decodeLast(new OpusDecoder(48000, 2, 1), packets));
        double loud = rms(decodeLast(new OpusDecoder(48000, 2, 6000), packets));

        // Both decoders get the same packets, so the third constructor argument is the only
        // difference; 6000 must give more than five times the RMS that 1 gives.
        assertTrue(loud > 5 * plain);
    }

    @Test(expected = OpusException.class)
    public void invalidSampleRateThrows() throws Exception {
        new OpusDecoder(12345, 2, 1);
    }
}
