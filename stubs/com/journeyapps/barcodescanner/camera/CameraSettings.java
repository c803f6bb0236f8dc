// Stand-in for the camera QR scanner's camera settings.
package com.journeyapps.barcodescanner.camera;

/**
 * The library keeps this id private, behind getRequestedCameraId and setRequestedCameraId.
 */
public class CameraSettings {
    /** Camera id. */
    public int requestedCameraId;
}
