/*
 * Loads the nsound_jni native library; OpusDecoder calls this from its static initializer.
 */
package net.meltetia.nscore.opus;

public class NativeLoader
{
	public static void loadLibrary()
	{
		System.loadLibrary("nsound_jni");
	}
}
