/*
 * Exposes a "WawuhBeauty" module to JavaScript with a constant version of 3. It forwards effect
 * choices to WawuhEffects and tracking resets to WawuhFaceTracker.
 */
package com.fenmenix.wawuh;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Collections;
import java.util.Map;

final class WawuhBeautyModule extends ReactContextBaseJavaModule {
  WawuhBeautyModule(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return "WawuhBeauty";
  }

  @Override
  public Map<String, Object> getConstants() {
    return Collections.singletonMap("version", 3);
  }

  @ReactMethod
  public void configure(
      String look,
      String accessory,
      String background,
      String fun) {
    // The four strings are passed through unchecked, so null or unknown values reach WawuhEffects
    // as given.
    WawuhEffects.configure(look, accessory, background, fun);
  }

  @ReactMethod
  public void resetTracking() {
    WawuhFaceTracker.reset();
  }

  @Override
  public void invalidate() {
    // Closes the tracker and the segmenter when React tears the module down, before the base class
    // invalidates.
    WawuhFaceTracker.close();
    WawuhSegmenter.close();
    super.invalidate();
  }
}
