/*
 * Drives the back camera for gun-style shots: the constructor opens it, setPreview and
 * startPreview configure and start the preview, and sniperShot vibrates, autofocuses and takes a
 * JPEG that onPictureTaken rotates, overlays with the selected gun's graphic and stores. The
 * camera, parameters, context, preferences and terminate flag are static, so every instance shares
 * them and the latest constructor wins. params is first filled by setPreview or startPreview, so
 * zoom and flash calls need one of those first.
 */
package com.torvato.guncamera.util;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;

import com.torvato.guncamera.CameraActivity;
import com.torvato.guncamera.SettingsPreferences;
import com.torvato.guncamera.model.Gun;

import java.io.IOException;

public class SniperCamera implements Camera.PictureCallback,
        Camera.ShutterCallback {

    protected static SettingsPreferences preferences;

    protected static Handler handler;

    /**
     * Set when no back camera exists, when opening fails, or after terminate(); each constructor
     * resets it, and while it is set sniperShot releases instead of shooting.
     */
    protected static boolean terminate = false;

    protected static Camera camera;

    protected static Context context;

    protected static Camera.Parameters params;

    protected static CameraActivity.CameraRunnable cameraRunnable;

    /**
     * Stays 0 until startPreview reads the camera's maximum, so zoomTo accepts only level 0 before
     * that, or when zoom is unsupported.
     */
    private int maxZoomLevel = 0;

    private int currentZoomLevel = 0;

    protected static final int quality = 90;

    public SniperCamera(Context context, Handler handler) {
        DebugLogger.log("Sniper Camera constructor started");
        SniperCamera.terminate = false;
        SniperCamera.handler = handler;
        SniperCamera.context = context;

        preferences = SettingsPreferences.getInstance(context);

        // Skips Camera.open() when preferences report no back camera, which leaves camera unset.
        if (!preferences.hasBackCamera()) {
            DebugLogger.log("has no camera");
            terminate = true;
        } else {
            try {
                camera = Camera.open();
                DebugLogger.log(preferences.backWidth + " "
                        + preferences.backHeight);
            } catch (final Exception e) {
                DebugLogger.log("Camera Error. Failed to Open. Error: "
                        + e.getMessage());
                terminate = true;
            }
        }

    }

    public void setPreview(SurfaceHolder holder) {
        // set orientation
        try {
            // Each setting below has its own try block, so a device that rejects one still gets
            // the rest and the preview surface.
            params = camera.getParameters();
            params.set("orientation", "portrait");
            params.setRotation(90);
            camera.setParameters(params);
        } catch (Exception e) {
            DebugLogger
                    .log("dosnap - can't save orientation for old devices");
            e.printStackTrace();
        }

        try {
            camera.setDisplayOrientation(90);
        } catch (Exception e) {
            DebugLogger.log("dosnap - can't setDisplayOrientation");
            e.printStackTrace();
        }

        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            DebugLogger.log("failed set preview " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void startPreview(int width, int height) {
        // save image size

        try {
            // Parameters are re-read before each change, so a value the camera rejected in an
            // earlier block is not sent again.
            params = camera.getParameters();
            params.setPictureSize(preferences.backWidth,
                    preferences.backHeight);
            camera.setParameters(params);
        } catch (Exception e) {
            DebugLogger.log("dosnap - can't save setPictureSize "
                    + preferences.backWidth + "x" + preferences.backHeight);
            e.printStackTrace();
        }

        // save preview size
        try {
            params = camera.getParameters();
            // Width and height are swapped here: startPreview(720, 1280) requests a 1280x720
            // preview.
            params.setPreviewSize(height, width);
            camera.setParameters(params);
        } catch (Exception e) {
            DebugLogger.log("dosnap - can't save setPreviewSize " + height + "x"
                    + width);
            e.printStackTrace();
        }

        try {
            params = camera.getParameters();
            if (params.isZoomSupported()) {
                maxZoomLevel = params.getMaxZoom();
            } else {
                this.maxZoomLevel = 0;
            }
            // Writes the parameters back unchanged; this block only reads maxZoomLevel.
            camera.setParameters(params);
        } catch (Exception e) {
            DebugLogger.log("dosnap - can't save zoom settings");
            e.printStackTrace();
        }

        try {
            camera.startPreview();
        } catch (Exception e) {
            DebugLogger.log("dosnap - can't start preview");
            e.printStackTrace();
        }
    }

    public void flashlightShot() {
        try {
            // Turns the torch on and posts a task that turns it off 30 ms later, giving a brief
            // flash; new Handler() binds to the calling thread's Looper, so this must run on a
            // thread that has one.
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(params);

            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(params);
                }
            };
            handler.postDelayed(runnable, 30);
        } catch (Throwable e) {
            e.printStackTrace();
            Statistics.trackEvent(context, "flash shot error");
        }
    }

    @Override
    public void onShutter() {
    }

    private int sniperHeight = 0;

    private int sniperWidth = 0;

    /**
     * Executed when user needs to shot
     */
    public void sniperShot(int width, int height) {
        DebugLogger.log("sniper shot");
        Statistics.trackEvent(context, "takepicture try");
        // Kept in fields because onPictureTaken gets no size and needs them for the overlay merge.
        sniperWidth = width;
        sniperHeight = height;
        if (terminate) {
            DebugLogger.log("dosnap - can't open camera");
            Statistics.trackEvent(context, "terminate");
            // Releases the camera; no picture is taken, now or on a later shot.
            terminate();
        } else {
            userFeedbackStart();
            snapWithAutoFocus();
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        DebugLogger.log("onPictureTaken - data size = " + data.length);
        Statistics.trackEvent(context, "takepicture taken");

        // The longer finish vibration marks that the JPEG arrived, before any image work.
        userFeedback();

        try {
            // A missing handler, when setFinishHandler was never called, is only recorded, and the
            // picture is still processed.
            cameraRunnable.finishHandler();
        } catch (Throwable e) {
            Statistics.trackEvent(context, "finishHandler error");
        }
        if (data != null) {
            try {
                // 1 - create bitmap from jpg
                BitmapProvider bmpProvider = new BitmapProvider(data);

                // 1.2 - rotate
                bmpProvider.rotateBitmap(90);

                DebugLogger.log("mode=" + zoomMode);

                // Zoomed sniper guns get the full scope image, other zoomed guns get the scope
                // resource sized to the shot, and unzoomed shots get the hand image sized to the
                // shot.
                Gun selectedGun = preferences.getSelectedGun();
                // 2 - merge with sniper layout
                if (zoomMode) {
                    if (selectedGun.isSniper) {
                        bmpProvider.mergeWithScope(selectedGun.scopeResource, context);
                    } else {
                        bmpProvider.mergeWithSniper(selectedGun.scopeResource,
                                sniperWidth, sniperHeight, context);
                    }
                } else {
                    bmpProvider.mergeWithSniper(selectedGun.handResource, sniperWidth,
                            sniperHeight, context);
                }

                Statistics.trackEvent(context, "takepicture edition done");
                // 3 - save to external memory
                if (bmpProvider.storeExternalMemory(context, quality)) {
                    Statistics.trackEvent(context, "takepicture success");
                }

                // release memory
                bmpProvider.recycle();
            } catch (Throwable e) {
                Statistics.trackEvent(context, "bitmap work error");
                DebugLogger.log(e);
            }
        }
        DebugLogger.log("all done");

    }

    /**
     * Set by setZoomMode and read only when the picture arrives, so the mode at that moment picks
     * the overlay, not the mode when the shot started.
     */
    private boolean zoomMode = false;

    public void setZoomMode(boolean zoomOn) {
        DebugLogger.log("set zoom " + zoomOn);
        zoomMode = zoomOn;
    }

    protected static void userFeedbackStart() {
        try {
            // 1. vibrate start
            Vibrator vibrator = (Vibrator) context
                    .getSystemService(Context.VIBRATOR_SERVICE);
            // Failures such as a missing vibrator service are caught and only tracked, so feedback
            // cannot stop the shot.
            vibrator.vibrate(70);
            DebugLogger.log("user feedback start");
        } catch (Throwable e) {
            Statistics.trackEvent(context, "user feedback error");
        }
    }

    protected static void userFeedback() {
        try {
            // 1. vibrate finish
            Vibrator vibrator = (Vibrator) context
                    .getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(230);
            DebugLogger.log("user feedback finish");

        } catch (Throwable e) {
            Statistics.trackEvent(context, "user feedback error");
        }

    }

    /**
     * Steps by two levels; from 28 with a maximum of 30, one zoomIn reaches 30 and the next asks
     * for 32, which zoomTo ignores.
     */
    public void zoomIn() {
        zoomTo(currentZoomLevel + 2);
    }

    public void zoomOut() {
        zoomTo(currentZoomLevel - 2);
    }

    public void zoomTo(int zoomLevel) {
        try {
            // Out-of-range requests leave currentZoomLevel and the camera untouched; zoomOut from
            // 0 asks for -2 and is ignored the same way.
            if (zoomLevel >= 0 && zoomLevel <= maxZoomLevel) {
                currentZoomLevel = zoomLevel;
                params.setZoom(currentZoomLevel);
                camera.setParameters(params);
            }
        } catch (Throwable e) {
            // zoom failures are ignored
        }
    }

    /**
     * This safe method for destructing cameras
     */
    public void release() {
        // first method
        try {
            // Stopping and releasing are guarded separately, so release() still runs when
            // stopPreview throws.
            camera.stopPreview();
        } catch (Error e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Second method
        try {
            camera.release();
        } catch (Error e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    protected void terminate() {
        DebugLogger.log("terminated");
        release();

        // The camera stays unusable until a new SniperCamera opens it.
        terminate = true;
    }

    /**
     * Focuses without taking a picture; unlike in snapWithAutoFocus, the callback only logs.
     */
    protected void doAutofocus() {
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                DebugLogger.log("autofocus callback - " + success);
            }
        });
    }

    protected void snapWithAutoFocus() {
        // focus
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                DebugLogger.log("autofocus callback - " + success);
                // The picture is taken whatever the focus result, so a failed focus still gives a
                // shot.
                takePicture();
            }
        });
    }

    protected void snapWithoutAutoFocus() {
        takePicture();
    }

    protected void takePicture() {
        // This object is both the shutter and the JPEG callback; the raw callback is null, so only
        // compressed data reaches onPictureTaken.
        camera.takePicture(this, null, this);
    }

    public void setFinishHandler(CameraActivity.CameraRunnable cameraRunnable) {
        // Stored statically, so the most recent handler is told when any instance's picture
        // arrives.
        SniperCamera.cameraRunnable = cameraRunnable;
    }

}
