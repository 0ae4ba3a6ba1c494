/*
 * Stand-in for the controller device and Windows' XInput, linked into phase.xlu on systems
 * without them. The pads are read from the text file named by the environment variable
 * XINPUT_PADS, again on every call, one line per connected pad:
 *     pad packet buttons leftTrigger rightTrigger thumbLX thumbLY thumbRX thumbRY [batteryLevel]
 * with numbers as %i reads them (0x1000 is hexadecimal). A pad with no line is not connected.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "Xinput.h"

typedef struct {
    DWORD packet;
    XINPUT_GAMEPAD gamepad;
    int battery; /* the battery level, or -1 for a wired pad */
} PAD;

static volatile BOOL enabled = 1;
/* The buttons as the last keystroke read of each pad left them. */
static WORD keyButtons[XUSER_MAX_COUNT];
/* The virtual key of each bit of wButtons, lowest bit first; 0 for the two unused bits. */
static const WORD virtualKeys[16] = {
    0x5810, 0x5811, 0x5812, 0x5813, 0x5814, 0x5815, 0x5816, 0x5817,
    0x5805, 0x5804, 0, 0, 0x5800, 0x5801, 0x5802, 0x5803
};

/* Returns 1 and fills pad when the file has a line for index, 0 otherwise. */
static int readPad(DWORD index, PAD *pad) {
    const char *name = getenv("XINPUT_PADS");
    FILE *file = name == NULL ? NULL : fopen(name, "r");
    char line[256];
    int found = 0;
    if (file == NULL) return 0;
    while (!found && fgets(line, sizeof line, file) != NULL) {
        int n, packet, buttons, lt, rt, lx, ly, rx, ry, battery = -1;
        int count = sscanf(line, "%i %i %i %i %i %i %i %i %i %i",
                &n, &packet, &buttons, &lt, &rt, &lx, &ly, &rx, &ry, &battery);
        if (count >= 9 && (DWORD) n == index) {
            pad->packet = (DWORD) packet;
            pad->gamepad.wButtons = (WORD) buttons;
            pad->gamepad.bLeftTrigger = (BYTE) lt;
            pad->gamepad.bRightTrigger = (BYTE) rt;
            pad->gamepad.sThumbLX = (SHORT) lx;
            pad->gamepad.sThumbLY = (SHORT) ly;
            pad->gamepad.sThumbRX = (SHORT) rx;
            pad->gamepad.sThumbRY = (SHORT) ry;
            pad->battery = count == 10 ? battery : -1;
            found = 1;
        }
    }
    fclose(file);
    return found;
}

void XInputEnable(BOOL enable) {
    enabled = enable;
}

DWORD XInputGetState(DWORD dwUserIndex, XINPUT_STATE *pState) {
    PAD pad;
    if (!readPad(dwUserIndex, &pad)) return ERROR_DEVICE_NOT_CONNECTED;
    pState->dwPacketNumber = pad.packet;
    if (enabled) pState->Gamepad = pad.gamepad;
    else memset(&pState->Gamepad, 0, sizeof pState->Gamepad);
    return ERROR_SUCCESS;
}

DWORD XInputSetState(DWORD dwUserIndex, XINPUT_VIBRATION *pVibration) {
    PAD pad;
    if (!readPad(dwUserIndex, &pad)) return ERROR_DEVICE_NOT_CONNECTED;
    fprintf(stderr, "pad %u vibration %u %u\n", dwUserIndex,
            pVibration->wLeftMotorSpeed, pVibration->wRightMotorSpeed);
    fflush(stderr);
    return ERROR_SUCCESS;
}

DWORD XInputGetCapabilities(DWORD dwUserIndex, DWORD dwFlags, XINPUT_CAPABILITIES *pCapabilities) {
    PAD pad;
    (void) dwFlags;
    if (!readPad(dwUserIndex, &pad)) return ERROR_DEVICE_NOT_CONNECTED;
    pCapabilities->Type = XINPUT_DEVTYPE_GAMEPAD;
    pCapabilities->SubType = XINPUT_DEVSUBTYPE_GAMEPAD;
    pCapabilities->Flags = pad.battery < 0 ? 0 : XINPUT_CAPS_WIRELESS;
    pCapabilities->Gamepad.wButtons = 0xF3FF;
    pCapabilities->Gamepad.bLeftTrigger = 0xFF;
    pCapabilities->Gamepad.bRightTrigger = 0xFF;
    pCapabilities->Gamepad.sThumbLX = (SHORT) 0xFFFF;
    pCapabilities->Gamepad.sThumbLY = (SHORT) 0xFFFF;
    pCapabilities->Gamepad.sThumbRX = (SHORT) 0xFFFF;
    pCapabilities->Gamepad.sThumbRY = (SHORT) 0xFFFF;
    pCapabilities->Vibration.wLeftMotorSpeed = 0xFFFF;
    pCapabilities->Vibration.wRightMotorSpeed = 0xFFFF;
    return ERROR_SUCCESS;
}

DWORD XInputGetBatteryInformation(DWORD dwUserIndex, BYTE devType,
        XINPUT_BATTERY_INFORMATION *pBatteryInformation) {
    PAD pad;
    if (!readPad(dwUserIndex, &pad)) return ERROR_DEVICE_NOT_CONNECTED;
    if (devType == BATTERY_DEVTYPE_HEADSET) {
        pBatteryInformation->BatteryType = BATTERY_TYPE_DISCONNECTED;
        pBatteryInformation->BatteryLevel = 0;
    } else if (pad.battery < 0) {
        pBatteryInformation->BatteryType = BATTERY_TYPE_WIRED;
        pBatteryInformation->BatteryLevel = BATTERY_LEVEL_FULL;
    } else {
        pBatteryInformation->BatteryType = BATTERY_TYPE_NIMH;
        pBatteryInformation->BatteryLevel = (BYTE) pad.battery;
    }
    return ERROR_SUCCESS;
}

DWORD XInputGetKeystroke(DWORD dwUserIndex, DWORD dwReserved, XINPUT_KEYSTROKE *pKeystroke) {
    DWORD index;
    (void) dwReserved;
    for (index = 0; index < XUSER_MAX_COUNT; index++) {
        PAD pad;
        WORD changed;
        if (dwUserIndex != XUSER_INDEX_ANY && dwUserIndex != index) continue;
        if (!readPad(index, &pad)) {
            if (dwUserIndex == index) return ERROR_DEVICE_NOT_CONNECTED;
            continue;
        }
        changed = (WORD) ((pad.gamepad.wButtons ^ keyButtons[index]) & 0xF3FF);
        if (changed != 0) {
            WORD bit = (WORD) (changed & -changed);
            int number = 0;
            while ((1 << number) != bit) number++;
            keyButtons[index] ^= bit;
            pKeystroke->VirtualKey = virtualKeys[number];
            pKeystroke->Unicode = 0;
            pKeystroke->Flags = (pad.gamepad.wButtons & bit) ? XINPUT_KEYSTROKE_KEYDOWN
                    : XINPUT_KEYSTROKE_KEYUP;
            pKeystroke->UserIndex = (BYTE) index;
            pKeystroke->HidCode = 0;
            return ERROR_SUCCESS;
        }
    }
    return ERROR_EMPTY;
}

DWORD XInputGetAudioDeviceIds(DWORD dwUserIndex, LPWSTR pRenderDeviceId, UINT *pRenderCount,
        LPWSTR pCaptureDeviceId, UINT *pCaptureCount) {
    PAD pad;
    if (!readPad(dwUserIndex, &pad)) return ERROR_DEVICE_NOT_CONNECTED;
    /* A pad with no headset: no render or capture device. */
    if (pRenderDeviceId != NULL && *pRenderCount > 0) pRenderDeviceId[0] = 0;
    if (pCaptureDeviceId != NULL && *pCaptureCount > 0) pCaptureDeviceId[0] = 0;
    *pRenderCount = 0;
    *pCaptureCount = 0;
    return ERROR_SUCCESS;
}
