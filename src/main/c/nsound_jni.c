/*
 * nsound_jni: the native half of net.meltetia.nscore.opus.OpusDecoder, over libopus.
 * The Java handle points to a Decoder, which keeps the channel count that opus_decode needs to
 * turn the PCM buffer's length into a frame size.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <opus/opus.h>

typedef struct {
    OpusDecoder *opus;
    int channels;
} Decoder;

/* Creates a decoder for Fs and channels, reports libopus's error code through error[0] and
 * applies gain (1/256 dB) as the decoder's output gain. Returns 0 on failure. */
JNIEXPORT jlong JNICALL
Java_net_meltetia_nscore_opus_OpusDecoder_opus_1decoder_1create(JNIEnv *env, jobject self,
        jint Fs, jint channels, jintArray error, jint gain)
{
    int err = OPUS_OK;
    Decoder *decoder = NULL;
    OpusDecoder *opus = opus_decoder_create(Fs, channels, &err);
    if (err == OPUS_OK) {
        err = opus_decoder_ctl(opus, OPUS_SET_GAIN(gain));
    }
    if (err == OPUS_OK) {
        decoder = malloc(sizeof(Decoder));
        if (decoder == NULL) {
            err = OPUS_ALLOC_FAIL;
        }
    }
    if (err != OPUS_OK) {
        if (opus != NULL) {
            opus_decoder_destroy(opus);
        }
    } else {
        decoder->opus = opus;
        decoder->channels = channels;
    }
    jint code = err;
    (*env)->SetIntArrayRegion(env, error, 0, 1, &code);
    return (jlong) (intptr_t) (err == OPUS_OK ? decoder : NULL);
}

/* Decodes len bytes of data into pcm, at most size values and never past pcm's end. Returns the
 * samples decoded per channel, or a negative libopus error code. */
JNIEXPORT jint JNICALL
Java_net_meltetia_nscore_opus_OpusDecoder_opus_1decode(JNIEnv *env, jobject self, jlong handle,
        jbyteArray data, jint len, jshortArray pcm, jint size, jint dec_fec)
{
    Decoder *decoder = (Decoder *) (intptr_t) handle;
    if (decoder == NULL || len < 0 || len > (*env)->GetArrayLength(env, data)) {
        return OPUS_BAD_ARG;
    }
    jint capacity = (*env)->GetArrayLength(env, pcm);
    if (size > capacity) {
        size = capacity;
    }
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    jshort *out = (*env)->GetShortArrayElements(env, pcm, NULL);
    int samples = opus_decode(decoder->opus, (const unsigned char *) in, len, out,
            size / decoder->channels, dec_fec);
    (*env)->ReleaseShortArrayElements(env, pcm, out, 0);
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    return samples;
}

JNIEXPORT void JNICALL
Java_net_meltetia_nscore_opus_OpusDecoder_opus_1decoder_1destroy(JNIEnv *env, jobject self,
        jlong handle)
{
    Decoder *decoder = (Decoder *) (intptr_t) handle;
    if (decoder != NULL) {
        opus_decoder_destroy(decoder->opus);
        free(decoder);
    }
}
