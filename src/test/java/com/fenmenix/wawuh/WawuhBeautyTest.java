package com.fenmenix.wawuh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.oney.WebRTCModule.videoEffects.ProcessorProvider;
import com.oney.WebRTCModule.videoEffects.VideoFrameProcessor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.webrtc.VideoFrame;

@RunWith(RobolectricTestRunner.class)
public class WawuhBeautyTest {
  private WawuhBeautyModule module;
  private final VideoFrame face = WawuhTestSupport.face(320, 240, 160, 120, 50, 65);

  @Before
  public void setUp() throws Exception {
    module = WawuhTestSupport.module("WawuhBeauty");
  }

  @After
  public void tearDown() {
    module.configure(null, null, null, null);
    module.invalidate();
  }

  private VideoFrame gallery(int frames) throws InterruptedException {
    return WawuhTestSupport.run(ProcessorProvider.getProcessor("wawuh-fx"), face, frames);
  }

  @Test
  public void moduleExposesVersionAndConfiguresTheGallery() throws Exception {
    assertEquals(3, module.getConstants().get("version"));
    module.configure("korea", "halo", "pantai", "kumis");
    WawuhEffects effects = WawuhEffects.current();
    assertEquals(WawuhBeautyKernel.Style.KOREA, effects.look);
    assertEquals("halo", effects.accessory);
    assertEquals("pantai", effects.background);
    assertEquals("kumis", effects.fun);
    module.configure("barbie", "topi", "blur", "pelangi");
    effects = WawuhEffects.current();
    assertNull(effects.look);
    assertNull(effects.accessory);
    assertEquals("blur", effects.background);
    assertNull(effects.fun);
  }

  @Test
  public void galleryWithNothingConfiguredPassesFramesUntouched() throws Exception {
    assertNull(gallery(3));
  }

  @Test
  public void beautyProcessorRetouchesTheTrackedFaceOnly() throws Exception {
    VideoFrame out = WawuhTestSupport.run(ProcessorProvider.getProcessor("wawuh-beauty-auto"), face, 12);
    assertNotNull(out);
    assertTrue(WawuhTestSupport.difference(face, out, 130, 130, 190, 170) > 1);
    assertEquals(0, WawuhTestSupport.difference(face, out, 0, 0, 60, 40), 0);
  }

  @Test
  public void resetTrackingAndInvalidateDropTheTrackedFace() throws Exception {
    VideoFrameProcessor processor = ProcessorProvider.getProcessor("wawuh-beauty-pria");
    assertNotNull(WawuhTestSupport.run(processor, face, 10));
    module.resetTracking();
    assertNull(processor.process(face, null));
    assertNotNull(WawuhTestSupport.run(processor, face, 10));
    module.invalidate();
    assertNull(processor.process(face, null));
    assertNotNull(WawuhTestSupport.run(processor, face, 10));
  }

  @Test
  public void galleryReplacesTheBackgroundAroundThePerson() throws Exception {
    for (String background : new String[] {"blur", "pantai"}) {
      module.configure(null, null, background, null);
      VideoFrame out = gallery(8);
      assertTrue(background, WawuhTestSupport.difference(face, out, 0, 0, 60, 240) > 5);
      assertTrue(background, WawuhTestSupport.difference(face, out, 135, 90, 185, 170) < 2);
    }
  }

  @Test
  public void galleryDrawsAccessoryAndFunStickersOnTheFace() throws Exception {
    module.configure(null, "mahkota", null, "kumis");
    VideoFrame out = gallery(10);
    // Above the head, and between nose and mouth.
    assertTrue(WawuhTestSupport.difference(face, out, 150, 35, 170, 50) > 30);
    assertTrue(WawuhTestSupport.difference(face, out, 150, 142, 170, 147) > 30);
    assertEquals(0, WawuhTestSupport.difference(face, out, 0, 180, 60, 240), 0);

    // Turned a quarter, the head points left in the raw frame, and so does the crown.
    VideoFrame lying = WawuhTestSupport.face(320, 240, 160, 120, 65, 50);
    VideoFrame turned = new VideoFrame(lying.getBuffer(), 90, 0L);
    out = WawuhTestSupport.run(ProcessorProvider.getProcessor("wawuh-fx"), turned, 10);
    assertTrue(WawuhTestSupport.difference(lying, out, 75, 110, 90, 130) > 30);
    assertEquals(0, WawuhTestSupport.difference(lying, out, 150, 35, 170, 50), 0);
  }

  @Test
  public void personMaskFollowsTheFaceUntilTheRotationChanges() throws Exception {
    WawuhSegmenter.Session session = new WawuhSegmenter.Session();
    byte[] y = new byte[320 * 240];
    byte[] u = new byte[160 * 120];
    byte[] v = new byte[160 * 120];
    face.getBuffer().toI420().getDataY().get(y);
    face.getBuffer().toI420().getDataU().get(u);
    face.getBuffer().toI420().getDataV().get(v);
    assertNull(WawuhSegmenter.track(y, u, v, 320, 240, 0, .5f, .5f, session));
    WawuhSegmenter.Mask mask = null;
    for (int i = 0; i < 100 && mask == null; i++) {
      Thread.sleep(20);
      mask = WawuhSegmenter.track(y, u, v, 320, 240, 0, .6f, .45f, session);
    }
    assertNotNull(mask);
    assertEquals(.1f, mask.offsetX, 1e-6f);
    assertEquals(-.05f, mask.offsetY, 1e-6f);
    assertEquals(255, mask.data[120 * 320 + 160] & 0xff);
    assertEquals(0, mask.data[10 * 320 + 10]);
    assertEquals(0f, WawuhSegmenter.track(y, u, v, 320, 240, 0, Float.NaN, .45f, session).offsetX, 0f);
    assertNull(WawuhSegmenter.track(y, u, v, 320, 240, 90, .5f, .5f, session));
  }

  @Test
  public void galleryBigEyesEnlargeTheEyes() throws Exception {
    module.configure(null, null, null, "mata-besar");
    VideoFrame out = gallery(10);
    assertTrue(WawuhTestSupport.difference(face, out, 133, 99, 153, 119) > 5);
  }

  @Test
  public void largeFramesAreScaledDownTo640() throws Exception {
    VideoFrame large = WawuhTestSupport.face(1280, 720, 640, 360, 150, 200);
    VideoFrame out = ProcessorProvider.getProcessor("wawuh-beauty-auto").process(large, null);
    assertEquals(640, out.getBuffer().getWidth());
    assertEquals(360, out.getBuffer().getHeight());
  }

  @Test
  public void aFailingStagePassesTheFrameThroughAndLogsOnce() throws Exception {
    VideoFrame.Buffer broken = new VideoFrame.Buffer() {
      public int getWidth() { return 320; }
      public int getHeight() { return 240; }
      public VideoFrame.I420Buffer toI420() { throw new IllegalStateException(); }
      public void release() {}
      public VideoFrame.Buffer cropAndScale(int x, int y, int w, int h, int sw, int sh) { return this; }
    };
    VideoFrameProcessor processor = ProcessorProvider.getProcessor("wawuh-beauty-jawa");
    assertNull(processor.process(new VideoFrame(broken, 0, 0L), null));
    assertNull(processor.process(new VideoFrame(broken, 0, 0L), null));
    int bypass = 0;
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WawuhBeauty")) {
      if (item.msg.startsWith("BYPASS")) {
        assertEquals("BYPASS stage=I420 type=IllegalStateException", item.msg);
        bypass++;
      }
    }
    assertEquals(1, bypass);
  }
}
