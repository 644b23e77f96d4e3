package com.fenmenix.wawuh;

/**
 * The application that Robolectric starts in place of MainApplication: React Native's native
 * libraries don't load on the JVM, so only that start is skipped.
 */
public class TestMainApplication extends MainApplication {
  @Override
  protected void startNative() {
  }
}
