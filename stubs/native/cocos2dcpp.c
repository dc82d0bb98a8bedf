/*
 * Stand-in for the game's native library libcocos2dcpp (its C++ side). It implements
 * JNIProxy's natives; each prints one line "<name> <json>" through Java's System.out, so a run
 * or a test reads every callback the Java layer sends to the game.
 */
#include <jni.h>

static void print_line(JNIEnv *env, const char *name, jstring json) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass printStream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID concat = (*env)->GetMethodID(env, stringClass, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring prefix = (*env)->NewStringUTF(env, name);
    jstring line = (jstring) (*env)->CallObjectMethod(env, prefix, concat, (*env)->NewStringUTF(env, " "));
    if (json != NULL) {
        line = (jstring) (*env)->CallObjectMethod(env, line, concat, json);
    }
    (*env)->CallVoidMethod(env, out, println, line);
}

#define CALLBACK(name) \
    JNIEXPORT void JNICALL Java_com_galnetra_gintamadkg_util_JNIProxy_##name(JNIEnv *env, jclass cls, jstring json) { \
        print_line(env, #name, json); \
    }

CALLBACK(callNativeAdapterNonCallback)
CALLBACK(cbLicensed)
CALLBACK(cbLoginOK)
CALLBACK(cbRefreshToken)
CALLBACK(cbLink)
CALLBACK(cbLoad)
CALLBACK(cbPay)
CALLBACK(cbBalance)
CALLBACK(cbUnlink)
CALLBACK(cbReset)
