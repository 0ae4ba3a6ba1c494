/*
 * phase.xlu, the JNI library behind the native methods of com.talmelor.j360.J360. Each XInput
 * method calls the XInput function of the same name, copies between the Java objects and the
 * XInput structs, and returns XInput's result code unchanged.
 */
#ifdef _WIN32
#include <windows.h>
#endif
#include <Xinput.h>
#include <jni.h>
#include <stdio.h>

#define DEVICE_ID_LENGTH 256

static jfieldID field(JNIEnv *env, jobject object, const char *name, const char *signature) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, object), name, signature);
}

static jobject getObject(JNIEnv *env, jobject object, const char *name, const char *className) {
    return (*env)->GetObjectField(env, object, field(env, object, name, className));
}

static void setByte(JNIEnv *env, jobject object, const char *name, BYTE value) {
    (*env)->SetByteField(env, object, field(env, object, name, "B"), (jbyte) value);
}

static void setShort(JNIEnv *env, jobject object, const char *name, WORD value) {
    (*env)->SetShortField(env, object, field(env, object, name, "S"), (jshort) value);
}

static WORD getShort(JNIEnv *env, jobject object, const char *name) {
    return (WORD) (*env)->GetShortField(env, object, field(env, object, name, "S"));
}

static void setGamepad(JNIEnv *env, jobject object, const XINPUT_GAMEPAD *gamepad) {
    jobject g = getObject(env, object, "Gamepad", "Lcom/talmelor/j360/XInputGamepad;");
    setShort(env, g, "wButtons", gamepad->wButtons);
    setByte(env, g, "bLeftTrigger", gamepad->bLeftTrigger);
    setByte(env, g, "bRightTrigger", gamepad->bRightTrigger);
    setShort(env, g, "sThumbLX", (WORD) gamepad->sThumbLX);
    setShort(env, g, "sThumbLY", (WORD) gamepad->sThumbLY);
    setShort(env, g, "sThumbRX", (WORD) gamepad->sThumbRX);
    setShort(env, g, "sThumbRY", (WORD) gamepad->sThumbRY);
}

JNIEXPORT void JNICALL Java_com_talmelor_j360_J360_XInputSplash(JNIEnv *env, jclass cls,
        jint buildNumber) {
    fprintf(stderr, "J360Controller native library phase.xlu loaded, build %d\n", (int) buildNumber);
    fflush(stderr);
}

JNIEXPORT void JNICALL Java_com_talmelor_j360_J360_XInputEnable(JNIEnv *env, jclass cls,
        jboolean enable) {
    XInputEnable(enable ? 1 : 0);
}

JNIEXPORT jint JNICALL Java_com_talmelor_j360_J360_XInputGetAudioDeviceIds(JNIEnv *env,
        jclass cls, jint userIndex, jobjectArray renderDeviceIds, jintArray renderCount,
        jobjectArray captureDeviceIds, jintArray captureCount) {
    WCHAR render[DEVICE_ID_LENGTH], capture[DEVICE_ID_LENGTH];
    UINT renders = DEVICE_ID_LENGTH, captures = DEVICE_ID_LENGTH;
    DWORD res = XInputGetAudioDeviceIds((DWORD) userIndex, render, &renders, capture, &captures);
    if (res == ERROR_SUCCESS) {
        jsize renderLength = 0, captureLength = 0;
        jint count;
        while (renderLength < DEVICE_ID_LENGTH && render[renderLength] != 0) renderLength++;
        while (captureLength < DEVICE_ID_LENGTH && capture[captureLength] != 0) captureLength++;
        (*env)->SetObjectArrayElement(env, renderDeviceIds, 0,
                (*env)->NewString(env, (const jchar *) render, renderLength));
        (*env)->SetObjectArrayElement(env, captureDeviceIds, 0,
                (*env)->NewString(env, (const jchar *) capture, captureLength));
        count = (jint) renders;
        (*env)->SetIntArrayRegion(env, renderCount, 0, 1, &count);
        count = (jint) captures;
        (*env)->SetIntArrayRegion(env, captureCount, 0, 1, &count);
    }
    return (jint) res;
}

JNIEXPORT jint JNICALL Java_com_talmelor_j360_J360_XInputGetBatteryInformation(JNIEnv *env,
        jclass cls, jint userIndex, jbyte deviceType, jobject batteryInformation) {
    XINPUT_BATTERY_INFORMATION info;
    DWORD res = XInputGetBatteryInformation((DWORD) userIndex, (BYTE) deviceType, &info);
    if (res == ERROR_SUCCESS) {
        setByte(env, batteryInformation, "BatteryType", info.BatteryType);
        setByte(env, batteryInformation, "BatteryLevel", info.BatteryLevel);
    }
    return (jint) res;
}

JNIEXPORT jint JNICALL Java_com_talmelor_j360_J360_XInputGetCapabilities(JNIEnv *env,
        jclass cls, jint userIndex, jint flags, jobject capabilities) {
    XINPUT_CAPABILITIES caps;
    DWORD res = XInputGetCapabilities((DWORD) userIndex, (DWORD) flags, &caps);
    if (res == ERROR_SUCCESS) {
        jobject vibration = getObject(env, capabilities, "Vibration",
                "Lcom/talmelor/j360/XInputVibration;");
        setByte(env, capabilities, "Type", caps.Type);
        setByte(env, capabilities, "SubType", caps.SubType);
        setShort(env, capabilities, "Flags", caps.Flags);
        setGamepad(env, capabilities, &caps.Gamepad);
        setShort(env, vibration, "wLeftMotorSpeed", caps.Vibration.wLeftMotorSpeed);
        setShort(env, vibration, "wRightMotorSpeed", caps.Vibration.wRightMotorSpeed);
    }
    return (jint) res;
}

JNIEXPORT jint JNICALL Java_com_talmelor_j360_J360_XInputGetKeystroke(JNIEnv *env, jclass cls,
        jint userIndex, jint reserved, jobject keystroke) {
    XINPUT_KEYSTROKE key;
    DWORD res = XInputGetKeystroke((DWORD) userIndex, (DWORD) reserved, &key);
    if (res == ERROR_SUCCESS) {
        setShort(env, keystroke, "VirtualKey", key.VirtualKey);
        setShort(env, keystroke, "Unicode", key.Unicode);
        setShort(env, keystroke, "Flags", key.Flags);
        setByte(env, keystroke, "UserIndex", key.UserIndex);
        setByte(env, keystroke, "HidCode", key.HidCode);
    }
    return (jint) res;
}

JNIEXPORT jint JNICALL Java_com_talmelor_j360_J360_XInputGetState(JNIEnv *env, jclass cls,
        jint userIndex, jobject state) {
    XINPUT_STATE s;
    DWORD res = XInputGetState((DWORD) userIndex, &s);
    if (res == ERROR_SUCCESS) {
        (*env)->SetIntField(env, state, field(env, state, "dwPacketNumber", "I"),
                (jint) s.dwPacketNumber);
        setGamepad(env, state, &s.Gamepad);
    }
    return (jint) res;
}

JNIEXPORT jint JNICALL Java_com_talmelor_j360_J360_XInputSetState(JNIEnv *env, jclass cls,
        jint userIndex, jobject vibration) {
    XINPUT_VIBRATION v;
    v.wLeftMotorSpeed = getShort(env, vibration, "wLeftMotorSpeed");
    v.wRightMotorSpeed = getShort(env, vibration, "wRightMotorSpeed");
    return (jint) XInputSetState((DWORD) userIndex, &v);
}
