/*
 * Stand-in for libCameraFilter, the native filter library behind
 * com.lorvoro.nook_client.cameraFilter.{CameraSurface,CameraFilter,LutFilter}NativeInterface.
 * The real library (GL renderer, encoder surface, LUTs) is not in the tree and is not rebuilt.
 * This one implements the same JNI entry points so System.loadLibrary("CameraFilter") and every
 * call succeed on a host JVM: it keeps the surface size, the recording flag and the active filter
 * per group, and nativeCaptureFrame answers with an opaque black RGBA frame of the surface size.
 * It draws nothing. Build: stubs/lib/native/build.sh <output dir>  ->  <output dir>/libCameraFilter.so
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define MAX_GROUPS 16
#define MAX_NAME 256

typedef struct {
    char group[MAX_NAME];
    char name[MAX_NAME];
} ActiveFilter;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int surface_width = 0;
static int surface_height = 0;
static int recording = 0;
static long long frames_drawn = 0;
static ActiveFilter active[MAX_GROUPS];
static int active_count = 0;

static void copy_jstring(JNIEnv *env, jstring s, char *out) {
    out[0] = '\0';
    if (s == NULL) return;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    if (chars == NULL) return;
    strncpy(out, chars, MAX_NAME - 1);
    out[MAX_NAME - 1] = '\0';
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

/* One active filter per group: a new filter for a group replaces the old one. */
static void set_active(JNIEnv *env, jstring name, jobjectArray groups) {
    char filter_name[MAX_NAME];
    copy_jstring(env, name, filter_name);
    jsize n = groups == NULL ? 0 : (*env)->GetArrayLength(env, groups);
    pthread_mutex_lock(&lock);
    for (jsize i = 0; i < n; i++) {
        char group[MAX_NAME];
        jstring g = (jstring) (*env)->GetObjectArrayElement(env, groups, i);
        copy_jstring(env, g, group);
        if (g != NULL) (*env)->DeleteLocalRef(env, g);
        int slot = -1;
        for (int k = 0; k < active_count; k++) {
            if (strcmp(active[k].group, group) == 0) { slot = k; break; }
        }
        if (slot < 0 && active_count < MAX_GROUPS) slot = active_count++;
        if (slot < 0) continue;
        strcpy(active[slot].group, group);
        strcpy(active[slot].name, filter_name);
    }
    pthread_mutex_unlock(&lock);
}

/* ---- CameraSurfaceNativeInterface ---- */

JNIEXPORT void JNICALL
Java_com_lorvoro_nook_1client_cameraFilter_CameraSurfaceNativeInterface_nativeOnSurfaceCreated(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    frames_drawn = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_lorvoro_nook_1client_cameraFilter_CameraSurfaceNativeInterface_nativeOnSurfaceChanged(JNIEnv *env, jobject thiz, jint width, jint height) {
    pthread_mutex_lock(&lock);
    surface_width = width;
    surface_height = height;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_lorvoro_nook_1client_cameraFilter_CameraSurfaceNativeInterface_nativeOnDrawFrame(JNIEnv *env, jobject thiz, jint texture_id, jfloatArray matrix, jlong timestamp_ns) {
    pthread_mutex_lock(&lock);
    frames_drawn++;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_lorvoro_nook_1client_cameraFilter_CameraSurfaceNativeInterface_nativeStartRecording(JNIEnv *env, jobject thiz, jobject surface) {
    pthread_mutex_lock(&lock);
    recording = surface != NULL;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_lorvoro_nook_1client_cameraFilter_CameraSurfaceNativeInterface_nativeStopRecording(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    recording = 0;
    pthread_mutex_unlock(&lock);
}

/* Calls callback.onFrameCaptured(byte[] rgba, int width, int height) once, synchronously. */
JNIEXPORT void JNICALL
Java_com_lorvoro_nook_1client_cameraFilter_CameraSurfaceNativeInterface_nativeCaptureFrame(JNIEnv *env, jobject thiz, jobject callback) {
    if (callback == NULL) return;
    pthread_mutex_lock(&lock);
    int width = surface_width > 0 ? surface_width : 0;
    int height = surface_height > 0 ? surface_height : 0;
    pthread_mutex_unlock(&lock);
    jsize size = (jsize) width * height * 4;
    jbyteArray frame = (*env)->NewByteArray(env, size);
    if (frame == NULL) return;
    if (size > 0) {
        jbyte *pixels = (jbyte *) calloc((size_t) size, 1);
        if (pixels == NULL) return;
        for (jsize i = 3; i < size; i += 4) pixels[i] = (jbyte) 0xFF; /* opaque black */
        (*env)->SetByteArrayRegion(env, frame, 0, size, pixels);
        free(pixels);
    }
    jclass cls = (*env)->GetObjectClass(env, callback);
    jmethodID method = (*env)->GetMethodID(env, cls, "onFrameCaptured", "([BII)V");
    if (method == NULL) return; /* NoSuchMethodError stays pending for the caller */
    (*env)->CallVoidMethod(env, callback, method, frame, width, height);
}

JNIEXPORT void JNICALL
Java_com_lorvoro_nook_1client_cameraFilter_CameraSurfaceNativeInterface_nativeRelease(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    surface_width = 0;
    surface_height = 0;
    recording = 0;
    frames_drawn = 0;
    pthread_mutex_unlock(&lock);
}

/* ---- CameraFilterNativeInterface ---- */

JNIEXPORT void JNICALL
Java_com_lorvoro_nook_1client_cameraFilter_CameraFilterNativeInterface_nativeSetFilter(JNIEnv *env, jobject thiz, jstring name, jstring vertex_shader, jstring fragment_shader, jobjectArray groups) {
    set_active(env, name, groups);
}

JNIEXPORT jobjectArray JNICALL
Java_com_lorvoro_nook_1client_cameraFilter_CameraFilterNativeInterface_nativeGetActiveFilters(JNIEnv *env, jobject thiz) {
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    pthread_mutex_lock(&lock);
    int n = active_count;
    char names[MAX_GROUPS][MAX_NAME];
    for (int i = 0; i < n; i++) strcpy(names[i], active[i].name);
    pthread_mutex_unlock(&lock);
    jobjectArray result = (*env)->NewObjectArray(env, n, string_class, NULL);
    if (result == NULL) return NULL;
    for (int i = 0; i < n; i++) {
        jstring s = (*env)->NewStringUTF(env, names[i]);
        (*env)->SetObjectArrayElement(env, result, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return result;
}

JNIEXPORT void JNICALL
Java_com_lorvoro_nook_1client_cameraFilter_CameraFilterNativeInterface_nativeClearFilters(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    active_count = 0;
    pthread_mutex_unlock(&lock);
}

/* ---- LutFilterNativeInterface ---- */

JNIEXPORT void JNICALL
Java_com_lorvoro_nook_1client_cameraFilter_LutFilterNativeInterface_nativeSetLut(JNIEnv *env, jobject thiz, jstring name, jobject bitmap, jobjectArray groups) {
    set_active(env, name, groups);
}
