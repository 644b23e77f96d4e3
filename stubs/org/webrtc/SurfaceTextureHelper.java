/*
 * Stand-in for WebRTC's org.webrtc.SurfaceTextureHelper, which wraps a GL texture in native code.
 * The app's processors only receive it and never call it, so it has no members.
 */
package org.webrtc;

public class SurfaceTextureHelper {
}
