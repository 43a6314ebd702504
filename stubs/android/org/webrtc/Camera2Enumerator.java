/*
 * Stand-in for the WebRTC Android library (org.webrtc), whose native code cannot run here: only the members the app calls;
 * no media is captured, sent or received. Stands in for org.webrtc.Camera2Enumerator: lists the device's cameras through
 * android.hardware.camera2 and hands out capturers that open none of them.
 */
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

public class Camera2Enumerator {
    private final CameraManager cameraManager;

    public Camera2Enumerator(Context context) {
        this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public String[] getDeviceNames() {
        try {
            return cameraManager == null ? new String[0] : cameraManager.getCameraIdList();
        } catch (Exception e) {
            return new String[0];
        }
    }

    public boolean isFrontFacing(String deviceName) {
        try {
            Integer facing = cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
            return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        } catch (Exception e) {
            return false;
        }
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraVideoCapturer() {
            private volatile boolean capturing = false;

            @Override public void initialize(SurfaceTextureHelper helper, Context ctx, CapturerObserver observer) {}
            @Override public void startCapture(int width, int height, int framerate) { capturing = true; }
            @Override public void stopCapture() { capturing = false; }
            @Override public void dispose() { capturing = false; }
            @Override public boolean isScreencast() { return false; }
            @Override public void switchCamera(CameraSwitchHandler handler) {}
        };
    }
}
