package net.meltetia.nscore.opus;

/**
 * Java handle to a native Opus decoder. The static block loads the JNI library before any native
 * method can run.
 */
public class OpusDecoder
{
	static
	{
		NativeLoader.loadLibrary();
	}

	private long decoderHandle = 0;
	private int sampleRate = 0;
	private int channels = 0;

	/**
	 * Create a new native Opus decoder.
	 *
	 * @exception OpusException if the native call reports an error
	 */
	public OpusDecoder(int Fs, int channels, int application) throws OpusException
	{
		// The native call reports its status through this one-element array. Any non-zero value
		// aborts construction.
		int[] error = new int[1];

		decoderHandle = opus_decoder_create(Fs, channels, error, application);
		if (error[0] != 0) {
			throw new OpusException(error[0], "opus_decoder_create()");
		}
	}

	private native long opus_decoder_create(int Fs, int channels, int[] error, int application);

	private native int opus_decode(long decoderHandle, byte[] data, int len, short[] pcm, int size, int dec_fec);

	private native void opus_decoder_destroy(long decoderHandle);

	/**
	 * Decode data into PCM.
	 *
	 * @param data Input bytes
	 * @param len Number of input bytes
	 * @param pcm Output PCM data
	 * @param size Output PCM buffer size
	 * @param dec_fec set true to decode with FEC
	 *
	 * @return the non-negative result of the native decoder
	 * @exception OpusException if the native decoder returns a negative value
	 */
	public int decode(byte[] data, int len, short[] pcm, int size, boolean dec_fec) throws OpusException {
		int decode_fec = (dec_fec ? 1 : 0);
		// Success gives a non-negative result; a negative value is an Opus error code and becomes
		// OpusException.
		int ret = opus_decode(decoderHandle, data, len, pcm, size, decode_fec);
		if (ret < 0)
			throw new OpusException(ret, "opus_decode()");
		return ret;
	}

	/**
	 * The native decoder is freed only when this object is collected. No explicit close exists.
	 */
	@Override
	protected void finalize()
	{
		opus_decoder_destroy(decoderHandle);
	}
}
