package com.fenmenix.wawuh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class WawuhAudioRouteTest {
  private WawuhAudioRouteModule module;
  private AudioManager audio;

  @Before
  public void setUp() throws Exception {
    module = WawuhTestSupport.module("WawuhAudioRoute");
    audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
  }

  private static AudioDeviceInfo device(int type) {
    return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
  }

  @Test
  public void setSpeakerphoneOnPicksTheDeviceAndResetRestores() {
    shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(
        device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)));
    WawuhTestSupport.Result promise = new WawuhTestSupport.Result();
    module.setSpeakerphoneOn(true, promise);
    assertTrue(promise.settled);
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());

    module.setSpeakerphoneOn(false, new WawuhTestSupport.Result());
    assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.getCommunicationDevice().getType());

    promise = new WawuhTestSupport.Result();
    module.reset(promise);
    assertTrue(promise.settled);
    assertNull(promise.code);
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    assertNull(audio.getCommunicationDevice());
    assertFalse(audio.isSpeakerphoneOn());
  }

  @Test
  public void setSpeakerphoneOnFallsBackToTheFlagWithoutADevice() {
    module.setSpeakerphoneOn(true, new WawuhTestSupport.Result());
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    assertTrue(audio.isSpeakerphoneOn());
  }
}
