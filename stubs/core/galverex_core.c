/*
 * Stand-in for libgalverex_core, the app's native core (the maker's own library, served
 * nowhere). A thin JNI layer: each native method of com.galverex.mobile.CoreBridge is handed
 * to the static method of the same name and signature on com.galverex.stubs.core.StubCore,
 * which keeps the settings, words, snippets, history and peers in a JSON store under filesDir.
 */
#include <jni.h>
#include <stdarg.h>

static jstring forward(JNIEnv *env, const char *name, const char *sig, ...) {
    jclass stub = (*env)->FindClass(env, "com/galverex/stubs/core/StubCore");
    if (stub == NULL) return NULL;
    jmethodID m = (*env)->GetStaticMethodID(env, stub, name, sig);
    if (m == NULL) return NULL;
    va_list args;
    va_start(args, sig);
    jobject r = (*env)->CallStaticObjectMethodV(env, stub, m, args);
    va_end(args);
    return (jstring) r;
}

#define S "Ljava/lang/String;"
#define FN(name) JNIEXPORT jstring JNICALL Java_com_galverex_mobile_CoreBridge_##name

FN(nativeOpen)(JNIEnv *e, jclass c, jstring dir, jstring key) { return forward(e, "nativeOpen", "(" S S ")" S, dir, key); }
FN(nativeGetSettings)(JNIEnv *e, jclass c) { return forward(e, "nativeGetSettings", "()" S); }
FN(nativePutSettings)(JNIEnv *e, jclass c, jstring json) { return forward(e, "nativePutSettings", "(" S ")" S, json); }
FN(nativeStartUtterance)(JNIEnv *e, jclass c, jint rate) { return forward(e, "nativeStartUtterance", "(I)" S, rate); }
FN(nativePushPcm)(JNIEnv *e, jclass c, jshortArray pcm, jint n) { return forward(e, "nativePushPcm", "([SI)" S, pcm, n); }
FN(nativeFinishUtterance)(JNIEnv *e, jclass c) { return forward(e, "nativeFinishUtterance", "()" S); }
FN(nativeCancelUtterance)(JNIEnv *e, jclass c) { return forward(e, "nativeCancelUtterance", "()" S); }
FN(nativeDefaultCleanupPrompt)(JNIEnv *e, jclass c) { return forward(e, "nativeDefaultCleanupPrompt", "()" S); }
FN(nativePurgeHistory)(JNIEnv *e, jclass c, jint days) { return forward(e, "nativePurgeHistory", "(I)" S, days); }
FN(nativeUsageStats)(JNIEnv *e, jclass c) { return forward(e, "nativeUsageStats", "()" S); }
FN(nativeDailyActivity)(JNIEnv *e, jclass c, jint days) { return forward(e, "nativeDailyActivity", "(I)" S, days); }
FN(nativeSyncStart)(JNIEnv *e, jclass c) { return forward(e, "nativeSyncStart", "()" S); }
FN(nativeSyncStop)(JNIEnv *e, jclass c) { return forward(e, "nativeSyncStop", "()" S); }
FN(nativeSyncStatus)(JNIEnv *e, jclass c) { return forward(e, "nativeSyncStatus", "()" S); }
FN(nativeSyncPeers)(JNIEnv *e, jclass c) { return forward(e, "nativeSyncPeers", "()" S); }
FN(nativeSyncTrust)(JNIEnv *e, jclass c, jstring id, jboolean accept) { return forward(e, "nativeSyncTrust", "(" S "Z)" S, id, accept); }
FN(nativeDisplayName)(JNIEnv *e, jclass c) { return forward(e, "nativeDisplayName", "()" S); }
FN(nativeSyncAdd)(JNIEnv *e, jclass c, jstring id, jstring addr, jstring name) { return forward(e, "nativeSyncAdd", "(" S S S ")" S, id, addr, name); }
FN(nativeSyncNow)(JNIEnv *e, jclass c, jstring id) { return forward(e, "nativeSyncNow", "(" S ")" S, id); }
FN(nativeSyncAllNow)(JNIEnv *e, jclass c) { return forward(e, "nativeSyncAllNow", "()" S); }
FN(nativeGetWords)(JNIEnv *e, jclass c) { return forward(e, "nativeGetWords", "()" S); }
FN(nativeAddWord)(JNIEnv *e, jclass c, jstring w) { return forward(e, "nativeAddWord", "(" S ")" S, w); }
FN(nativeDeleteWord)(JNIEnv *e, jclass c, jstring w) { return forward(e, "nativeDeleteWord", "(" S ")" S, w); }
FN(nativeGetSnippets)(JNIEnv *e, jclass c) { return forward(e, "nativeGetSnippets", "()" S); }
FN(nativePutSnippet)(JNIEnv *e, jclass c, jstring t, jstring r) { return forward(e, "nativePutSnippet", "(" S S ")" S, t, r); }
FN(nativeDeleteSnippet)(JNIEnv *e, jclass c, jstring t) { return forward(e, "nativeDeleteSnippet", "(" S ")" S, t); }
FN(nativeLocalLlmStatus)(JNIEnv *e, jclass c) { return forward(e, "nativeLocalLlmStatus", "()" S); }
FN(nativeLocalLlmPrompt)(JNIEnv *e, jclass c, jstring sys, jstring t) { return forward(e, "nativeLocalLlmPrompt", "(" S S ")" S, sys, t); }
FN(nativeGetHistory)(JNIEnv *e, jclass c, jint limit) { return forward(e, "nativeGetHistory", "(I)" S, limit); }
FN(nativeDeleteHistory)(JNIEnv *e, jclass c, jstring uuid) { return forward(e, "nativeDeleteHistory", "(" S ")" S, uuid); }
FN(nativeClearHistory)(JNIEnv *e, jclass c) { return forward(e, "nativeClearHistory", "()" S); }
