package com.fenmenix.wawuh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.shell.MainReactPackage;
import com.oney.WebRTCModule.videoEffects.ProcessorProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
  @Test
  public void theAppRegistersItsPackagesModulesProcessorsAndComponents() throws Exception {
    assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
    List<Class<?>> packages = new ArrayList<>();
    for (ReactPackage reactPackage : WawuhTestSupport.packages()) packages.add(reactPackage.getClass());
    assertEquals(List.of(MainReactPackage.class, WawuhAudioRoutePackage.class,
        WawuhIncomingCallsPackage.class, WawuhBeautyPackage.class), packages);
    List<String> modules = new ArrayList<>();
    for (NativeModule module : WawuhTestSupport.modules()) modules.add(module.getName());
    assertEquals(List.of("WawuhAudioRoute", "WawuhIncomingCalls", "WawuhBeauty"), modules);
    for (String name : new String[] {"wawuh-fx", "wawuh-beauty-auto", "wawuh-beauty-korea",
        "wawuh-beauty-china", "wawuh-beauty-jawa", "wawuh-beauty-pria"}) {
      assertTrue(name, ProcessorProvider.getProcessor(name) instanceof WawuhBeautyProcessor);
    }

    PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
    assertEquals(MainActivity.class.getName(),
        manager.getLaunchIntentForPackage("com.fenmenix.wawuh").getComponent().getClassName());
    List<ResolveInfo> services = manager.queryIntentServices(
        new Intent("com.google.firebase.MESSAGING_EVENT").setPackage("com.fenmenix.wawuh"), 0);
    assertEquals(WawuhFirebaseMessagingService.class.getName(), services.get(0).serviceInfo.name);
  }
}
