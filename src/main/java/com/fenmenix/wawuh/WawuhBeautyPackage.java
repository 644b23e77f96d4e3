/*
 * Registers WebRTC video processors for the effects and exposes WawuhBeautyModule to React Native.
 * The constructor adds a "wawuh-fx" processor built by WawuhBeautyProcessor.gallery. It also adds
 * one "wawuh-beauty-" processor, suffixed with the style's name, for each WawuhBeautyKernel.Style
 * in ALL.
 */
package com.fenmenix.wawuh;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.oney.WebRTCModule.videoEffects.ProcessorProvider;

import java.util.Collections;
import java.util.List;

public final class WawuhBeautyPackage implements ReactPackage {
  /**
   * Read and written only under the class lock, and set only after every processor has been added.
   */
  private static boolean registered;

  public WawuhBeautyPackage() {
    // Video processors are registered globally, so only do it once per process.
    synchronized (WawuhBeautyPackage.class) {
      if (!registered) {
        ProcessorProvider.addProcessor(
            "wawuh-fx",
            WawuhBeautyProcessor::gallery);

        for (WawuhBeautyKernel.Style style : WawuhBeautyKernel.Style.ALL) {
          ProcessorProvider.addProcessor(
              "wawuh-beauty-" + style.name,
              () -> new WawuhBeautyProcessor(style));
        }

        registered = true;
      }
    }
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.singletonList(new WawuhBeautyModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
