package com.fenmenix.wawuh;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {
  /** The component that the JavaScript side registers. */
  @Override
  protected String getMainComponentName() {
    return "main";
  }
}
