/* Stand-in for the engine's JNI library libbisque_jni.so (the engine itself is not rebuilt): each
 * JNI function that the app declares hands on to the stand-in engine stubs.StandInEngine
 * (stubs/StandInEngine.kt). It calls from the JNI function's own thread, so FindClass uses the
 * class loader of the app's class. */
#include <jni.h>
#include <stdarg.h>

static void call(JNIEnv *env, const char *name, const char *sig, ...) {
    jclass engine = (*env)->FindClass(env, "stubs/StandInEngine");
    if (engine == NULL) return;
    jmethodID method = (*env)->GetStaticMethodID(env, engine, name, sig);
    if (method == NULL) return;
    va_list args;
    va_start(args, sig);
    (*env)->CallStaticVoidMethodV(env, engine, method, args);
    va_end(args);
}

JNIEXPORT void JNICALL Java_com_selleza_mobile_BisqueApplication_bisqueStart(
        JNIEnv *env, jobject app, jstring filesDir, jstring assetsDir) {
    call(env, "start", "(Ljava/lang/String;Ljava/lang/String;)V", filesDir, assetsDir);
}

JNIEXPORT void JNICALL Java_com_selleza_mobile_NativeMidi_startDevice(
        JNIEnv *env, jobject self, jobject device) {
    call(env, "startDevice", "(Landroid/media/midi/MidiDevice;)V", device);
}

JNIEXPORT void JNICALL Java_com_selleza_mobile_NativeMidi_stopDevice(JNIEnv *env, jobject self) {
    call(env, "stopDevice", "()V");
}
