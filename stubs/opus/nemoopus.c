/*
 * Stand-in for the app's native library libnemoopus (not in the checkout): the JNI side of
 * jni/opus/Opus.java, handing each call on to Debian's libopus (libopus-dev). Built with gcc by
 * the Maven build (pom.xml, exec step "nemoopus") into target/native.
 */
#include <jni.h>
#include <stdint.h>
#include <opus/opus.h>

JNIEXPORT jstring JNICALL Java_jni_opus_Opus_opus_1strerror(JNIEnv *env, jclass c, jint error) {
  return (*env)->NewStringUTF(env, opus_strerror(error));
}

JNIEXPORT jlong JNICALL Java_jni_opus_Opus_opus_1encoder_1create(JNIEnv *env, jclass c, jint fs, jint channels,
    jint application, jintArray error) {
  int err = 0;
  OpusEncoder *enc = opus_encoder_create(fs, channels, application, &err);
  jint e = err;
  (*env)->SetIntArrayRegion(env, error, 0, 1, &e);
  return (jlong) (intptr_t) enc;
}

JNIEXPORT jint JNICALL Java_jni_opus_Opus_opus_1encode(JNIEnv *env, jclass c, jlong enc, jshortArray pcm,
    jint frameSize, jbyteArray data, jint maxDataBytes) {
  jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
  jbyte *out = (*env)->GetByteArrayElements(env, data, NULL);
  int n = opus_encode((OpusEncoder *) (intptr_t) enc, in, frameSize, (unsigned char *) out, maxDataBytes);
  (*env)->ReleaseByteArrayElements(env, data, out, 0);
  (*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
  return n;
}

JNIEXPORT jint JNICALL Java_jni_opus_Opus_opus_1encoder_1ctl(JNIEnv *env, jclass c, jlong enc, jint request,
    jint value) {
  return opus_encoder_ctl((OpusEncoder *) (intptr_t) enc, request, (opus_int32) value);
}

JNIEXPORT void JNICALL Java_jni_opus_Opus_opus_1encoder_1destroy(JNIEnv *env, jclass c, jlong enc) {
  opus_encoder_destroy((OpusEncoder *) (intptr_t) enc);
}

JNIEXPORT jlong JNICALL Java_jni_opus_Opus_opus_1decoder_1create(JNIEnv *env, jclass c, jint fs, jint channels,
    jintArray error) {
  int err = 0;
  OpusDecoder *dec = opus_decoder_create(fs, channels, &err);
  jint e = err;
  (*env)->SetIntArrayRegion(env, error, 0, 1, &e);
  return (jlong) (intptr_t) dec;
}

JNIEXPORT jint JNICALL Java_jni_opus_Opus_opus_1decode(JNIEnv *env, jclass c, jlong dec, jbyteArray data, jint len,
    jshortArray pcm, jint frameSize, jint decodeFec) {
  jbyte *in = data == NULL ? NULL : (*env)->GetByteArrayElements(env, data, NULL);
  jshort *out = (*env)->GetShortArrayElements(env, pcm, NULL);
  int n = opus_decode((OpusDecoder *) (intptr_t) dec, (const unsigned char *) in, len, out, frameSize, decodeFec);
  (*env)->ReleaseShortArrayElements(env, pcm, out, 0);
  if (in != NULL) {
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
  }
  return n;
}

JNIEXPORT void JNICALL Java_jni_opus_Opus_opus_1decoder_1destroy(JNIEnv *env, jclass c, jlong dec) {
  opus_decoder_destroy((OpusDecoder *) (intptr_t) dec);
}
