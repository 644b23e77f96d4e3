/*
 * Exposes a React Native module named "WawuhAudioRoute" that lets JavaScript move call audio
 * between the built-in speaker and the earpiece, and then restore normal audio. setSpeakerphoneOn
 * switches to communication mode and routes the audio. On Android 12 (API S) and later it first
 * tries a device found by findDevice. reset undoes both the routing and the mode. Each method
 * resolves its promise with null, or rejects it with its own error code if an exception is thrown.
 */
package com.fenmenix.wawuh;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

class WawuhAudioRouteModule extends ReactContextBaseJavaModule {
  private final AudioManager audioManager;

  WawuhAudioRouteModule(ReactApplicationContext context) {
    super(context);
    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
  }

  @Override
  public String getName() {
    return "WawuhAudioRoute";
  }

  @ReactMethod
  public void setSpeakerphoneOn(boolean enabled, Promise promise) {
    try {
      // Communication mode is set whether the speaker is being turned on or off; only reset()
      // returns the mode to MODE_NORMAL.
      audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // For example, enabled=true looks for TYPE_BUILTIN_SPEAKER and false looks for
        // TYPE_BUILTIN_EARPIECE; target is null when the device doesn't list that type.
        AudioDeviceInfo target =
            findDevice(enabled
                ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);

        // Fall back to the legacy speakerphone switch when the device can't be selected.
        if (target == null || !audioManager.setCommunicationDevice(target)) {
          audioManager.setSpeakerphoneOn(enabled);
        }
      } else {
        audioManager.setSpeakerphoneOn(enabled);
      }

      promise.resolve(null);
    } catch (Exception error) {
      promise.reject("AUDIO_ROUTE_FAILED", error);
    }
  }

  @ReactMethod
  public void reset(Promise promise) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // Drops any device chosen by setSpeakerphoneOn before the legacy flag and the mode are
        // restored.
        audioManager.clearCommunicationDevice();
      }
      audioManager.setSpeakerphoneOn(false);
      audioManager.setMode(AudioManager.MODE_NORMAL);
      promise.resolve(null);
    } catch (Exception error) {
      promise.reject("AUDIO_ROUTE_RESET_FAILED", error);
    }
  }

  private AudioDeviceInfo findDevice(int type) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      return null;
    }

    // The first device of the requested type wins, in the order the system lists them.
    for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
      if (device.getType() == type) {
        return device;
      }
    }
    return null;
  }
}
