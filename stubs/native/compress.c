/*
 * Stand-in for the native side of com.calmevel.Compress (libcompress and the ffmpeg/x264 codec
 * libraries it links, which cannot be had here): not a transcoder. setDataSource reports the start,
 * writes the source file unchanged to the destination path, and reports the end, through the
 * class's static postEventFromNative as the real library does.
 */
#include <jni.h>
#include <stdio.h>

static jobject weak_this;

static void post(JNIEnv *env, jclass cls, int what, const char *text) {
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "postEventFromNative", "(Ljava/lang/Object;IILjava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, cls, m, weak_this, what, 0, (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_com_calmevel_Compress_native_1setup(JNIEnv *env, jobject thiz, jobject weak) {
    if (weak_this) (*env)->DeleteGlobalRef(env, weak_this);
    weak_this = (*env)->NewGlobalRef(env, weak);
}

JNIEXPORT void JNICALL Java_com_calmevel_Compress_native_1finalize(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL Java_com_calmevel_Compress__1setDataSource(JNIEnv *env, jobject thiz, jstring src,
        jstring dst, jstring frameRate, jstring bitRate) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    const char *in = (*env)->GetStringUTFChars(env, src, NULL);
    const char *out = (*env)->GetStringUTFChars(env, dst, NULL);
    post(env, cls, 1, in);
    FILE *from = fopen(in, "rb"), *to = from ? fopen(out, "wb") : NULL;
    char buf[8192];
    size_t n;
    while (to && (n = fread(buf, 1, sizeof buf, from)) > 0) fwrite(buf, 1, n, to);
    if (to) fclose(to);
    if (from) fclose(from);
    post(env, cls, 2, out);
    (*env)->ReleaseStringUTFChars(env, src, in);
    (*env)->ReleaseStringUTFChars(env, dst, out);
}
