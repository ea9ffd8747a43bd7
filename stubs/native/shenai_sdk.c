/*
 * Stand-in for the native library "ShenaiSDK" (the SDK maker's measurement engine, renderer and
 * licence check; see README). The licence server cannot be had here, so initialization always
 * answers INVALID_API_KEY and the SDK never counts as initialized. The engine keeps the camera mode,
 * hands out renderer instances, accepts touches, and writes every report that Java sends it (camera,
 * BLE, accelerometer) as one line on standard error.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define SDK(name) Java_ai_peldaria_shenai_1sdk_ShenAIAndroidSDK_##name
#define CAMERA(name) Java_ai_peldaria_shenai_1sdk_ShenaiSdkAndroid_##name
#define VIEW(name) Java_ai_peldaria_shenai_1sdk_ShenAIView_##name
#define RENDERER(name) Java_ai_peldaria_shenai_1sdk_ShenAIView_00024ShenAIViewRenderer_##name
#define BLE(name) Java_ai_peldaria_shenai_1sdk_Bm1000CBridge_##name
#define ACCEL(name) Java_ai_peldaria_shenai_1sdk_AndroidAccelerometerBridge_##name

static int camera_mode; /* ordinal of ShenAIAndroidSDK.CameraMode, OFF at start */
static jlong next_renderer_instance = 1;

static void __attribute__((format(printf, 1, 2))) report(const char *fmt, ...) {
    va_list args;
    va_start(args, fmt);
    fputs("ShenaiSDK: ", stderr);
    vfprintf(stderr, fmt, args);
    fputc('\n', stderr);
    fflush(stderr);
    va_end(args);
}

static jobject enum_value(JNIEnv *env, const char *class_name, const char *signature, int ordinal) {
    jclass cls = (*env)->FindClass(env, class_name);
    jmethodID values = (*env)->GetStaticMethodID(env, cls, "values", signature);
    jobjectArray all = (jobjectArray)(*env)->CallStaticObjectMethod(env, cls, values);
    return (*env)->GetObjectArrayElement(env, all, ordinal);
}

static int enum_ordinal(JNIEnv *env, jobject value) {
    jclass cls = (*env)->FindClass(env, "java/lang/Enum");
    jmethodID ordinal = (*env)->GetMethodID(env, cls, "ordinal", "()I");
    return (*env)->CallIntMethod(env, value, ordinal);
}

/* ShenAIAndroidSDK */

JNIEXPORT jobject JNICALL SDK(initializeNative)(JNIEnv *env, jobject thiz, jstring api_key, jstring api_secret,
                                                jobject settings) {
    const char *name = "ai/peldaria/shenai_sdk/ShenAIAndroidSDK$InitializationResult";
    jclass cls = (*env)->FindClass(env, name);
    jfieldID invalid = (*env)->GetStaticFieldID(env, cls, "INVALID_API_KEY",
                                                "Lai/peldaria/shenai_sdk/ShenAIAndroidSDK$InitializationResult;");
    return (*env)->GetStaticObjectField(env, cls, invalid);
}

JNIEXPORT jboolean JNICALL SDK(isInitialized)(JNIEnv *env, jobject thiz) {
    return JNI_FALSE;
}

JNIEXPORT jobject JNICALL SDK(getDefaultInitializationSettings)(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->FindClass(env, "ai/peldaria/shenai_sdk/ShenAIAndroidSDK$InitializationSettings");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Lai/peldaria/shenai_sdk/ShenAIAndroidSDK;)V");
    return (*env)->NewObject(env, cls, init, thiz);
}

JNIEXPORT jobject JNICALL SDK(getCameraMode)(JNIEnv *env, jobject thiz) {
    return enum_value(env, "ai/peldaria/shenai_sdk/ShenAIAndroidSDK$CameraMode",
                      "()[Lai/peldaria/shenai_sdk/ShenAIAndroidSDK$CameraMode;", camera_mode);
}

JNIEXPORT void JNICALL SDK(setCameraMode)(JNIEnv *env, jobject thiz, jobject mode) {
    camera_mode = enum_ordinal(env, mode);
}

/* ShenaiSdkAndroid: camera reports */

JNIEXPORT void JNICALL CAMERA(nativeOnCameraFacingSelected)(JNIEnv *env, jclass cls, jboolean front) {
    report("camera facing selected: %s", front ? "front" : "back");
}

JNIEXPORT void JNICALL CAMERA(nativeOnCameraError)(JNIEnv *env, jclass cls, jint code) {
    report("camera error: %d", code);
}

JNIEXPORT void JNICALL CAMERA(nativeOnCameraErrorCleared)(JNIEnv *env, jclass cls) {
    report("camera error cleared");
}

/* ShenAIView and its renderer */

JNIEXPORT void JNICALL VIEW(onTouchBegin)(JNIEnv *env, jobject thiz, jlong id, jfloat x, jfloat y, jdouble ts) {}
JNIEXPORT void JNICALL VIEW(onTouchMove)(JNIEnv *env, jobject thiz, jlong id, jfloat x, jfloat y, jdouble ts) {}
JNIEXPORT void JNICALL VIEW(onTouchEnd)(JNIEnv *env, jobject thiz, jlong id, jfloat x, jfloat y, jdouble ts) {}
JNIEXPORT void JNICALL VIEW(resetInputState)(JNIEnv *env, jobject thiz, jlong id) {}

JNIEXPORT jlong JNICALL RENDERER(createInstance)(JNIEnv *env, jobject thiz) {
    return next_renderer_instance++;
}

JNIEXPORT void JNICALL RENDERER(init)(JNIEnv *env, jobject thiz, jlong id) {}
JNIEXPORT void JNICALL RENDERER(update)(JNIEnv *env, jobject thiz, jlong id, jint w, jint h, jfloat density) {}
JNIEXPORT void JNICALL RENDERER(render)(JNIEnv *env, jobject thiz, jlong id) {}
JNIEXPORT void JNICALL RENDERER(releaseAndDrain)(JNIEnv *env, jobject thiz, jlong id) {}

/* Bm1000CBridge: BLE reports */

JNIEXPORT void JNICALL BLE(nativeOnStatus)(JNIEnv *env, jclass cls, jlong handle, jstring status) {
    const char *text = (*env)->GetStringUTFChars(env, status, NULL);
    report("ble %lld status: %s", (long long)handle, text);
    (*env)->ReleaseStringUTFChars(env, status, text);
}

JNIEXPORT void JNICALL BLE(nativeOnReady)(JNIEnv *env, jclass cls, jlong handle) {
    report("ble %lld ready", (long long)handle);
}

JNIEXPORT void JNICALL BLE(nativeOnRx)(JNIEnv *env, jclass cls, jlong handle, jbyteArray data) {
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    fprintf(stderr, "ShenaiSDK: ble %lld received %d bytes:", (long long)handle, (int)length);
    for (jsize i = 0; i < length; i++) fprintf(stderr, " %02x", (unsigned char)bytes[i]);
    fputc('\n', stderr);
    fflush(stderr);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

/* AndroidAccelerometerBridge */

JNIEXPORT void JNICALL ACCEL(nativeOnAccelerometerData)(JNIEnv *env, jclass cls, jlong handle, jfloat ax, jfloat ay,
                                                         jfloat az, jlong ts_ns) {
    report("accelerometer %lld: %.3f %.3f %.3f at %lld ns", (long long)handle, ax, ay, az, (long long)ts_ns);
}
