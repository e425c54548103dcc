/*
 * Stand-in for the game engine's native side, which no registry serves: the three entry points of
 * com.zalbevo.cubitv.WebSocket. Each prints one line through Java's System.out, standing for what
 * the engine's scripts would be handed.
 */
#include <jni.h>
#include <stdio.h>

static void print(JNIEnv *env, jstring line) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, line);
}

JNIEXPORT void JNICALL Java_com_zalbevo_cubitv_WebSocket_onOpenNative(JNIEnv *env, jclass cls) {
    print(env, (*env)->NewStringUTF(env, "open"));
}

JNIEXPORT void JNICALL Java_com_zalbevo_cubitv_WebSocket_onMessageNative(JNIEnv *env, jclass cls, jstring message) {
    print(env, message);
}

JNIEXPORT void JNICALL Java_com_zalbevo_cubitv_WebSocket_onCloseNative(JNIEnv *env, jclass cls, jint code,
        jstring reason, jboolean remote) {
    char line[256];
    const char *text = reason ? (*env)->GetStringUTFChars(env, reason, NULL) : "";
    snprintf(line, sizeof line, "close %d %s %s", code, text, remote ? "true" : "false");
    if (reason)
        (*env)->ReleaseStringUTFChars(env, reason, text);
    print(env, (*env)->NewStringUTF(env, line));
}
