/*
 * Runs the camera screen: a live preview sits under a hand-held gun image that the user touches to
 * shoot, with an optional scope view. onCreate runs a one-time install step and wires the touch
 * and button listeners. onResume reloads the selected Gun from SettingsPreferences, builds the
 * SniperCamera when needed and registers for surface callbacks, which attach, start and release
 * the preview. Each shot plays the gun sound, may fire the camera flash and animates the visible
 * hand or scope image. Saving runs sniperShot on a worker thread, and the preview restarts
 * afterwards with the size the surface last reported.
 */
package com.torvato.guncamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.torvato.guncamera.model.Gun;
import com.torvato.guncamera.util.DebugLogger;
import com.torvato.guncamera.util.SniperCamera;
import com.torvato.guncamera.util.SoundEffect;
import com.torvato.guncamera.util.SoundProvider;
import com.torvato.guncamera.util.Statistics;

public class CameraActivity extends Activity implements SurfaceHolder.Callback {

    private Context context;
    public SurfaceView surfaceView;
    public SurfaceHolder surfaceHolder;

    protected Handler handler;

    /**
     * True while the hand image is shown and false in scope mode; zoom() toggles it, and shot()
     * uses it to choose the flash and the animation.
     */
    private boolean normalMode;
    /**
     * Created in onResume when null, then released and set to null in surfaceDestroyed, so it
     * exists only from a resume until the surface goes away.
     */
    private SniperCamera camera;
    private ImageView gun;
    private ImageView gunScope;
    private ImageView sniperScope;
    private ImageButton saveButton;
    private ImageButton zoomButton;
    private ImageButton galleryButton;
    private ImageButton gunsButton;
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private Gun selectedGun;

    /**
     * Measured size of the gun view, refreshed before every draw and passed to sniperShot when a
     * picture is saved; both stay 0 until the first draw.
     */
    private int gunHeight = 0;
    private int gunWidth = 0;

    private SettingsPreferences preferences;
    private SoundProvider soundProvider;

    /**
     * Last size given by surfaceChanged, reused by CameraRunnable.finishHandler to restart the
     * preview after a picture is taken.
     */
    private int previewHeight;
    private int previewWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.activity_camera);
        DebugLogger.log("camera activity!!");

        context = getApplicationContext();
        preferences = SettingsPreferences.getInstance(context);
        // First launch only: it stores the display size in pixels through install and calls
        // soundUp. The statistics events bracket this step, so a failed install logs only the
        // first of the two.
        if (!preferences.isInstalled()) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int currentHeight = displaymetrics.heightPixels;
            int currentWidth = displaymetrics.widthPixels;

            Statistics.trackEvent(context, "install try");
            preferences.install(currentHeight, currentWidth);
            soundProvider = new SoundProvider(context);
            soundProvider.soundUp();
            Statistics.trackEvent(context, "install success");
        }

        normalMode = true;
        gun                             = (ImageView) findViewById(R.id.gun);
        // The listener is never removed and returns true, so drawing always proceeds and gunWidth
        // and gunHeight follow the gun view's latest measured size.
        ViewTreeObserver observer = gun.getViewTreeObserver();
        observer.addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        gunHeight = gun.getMeasuredHeight();
                        gunWidth = gun.getMeasuredWidth();

                        return true;
                    }
                });
        gun.setSoundEffectsEnabled(false);
        // shot() runs for each MotionEvent delivered to the view, because the action is not
        // checked; returning false leaves the event unconsumed. The two scope views below behave
        // the same way.
        gun.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                shot();
                return false;
            }
        });
        gunScope                        = (ImageView) findViewById(R.id.gun_scope);
        gunScope.setSoundEffectsEnabled(false);
        gunScope.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                shot();
                return false;
            }
        });
        zoomButton                      = (ImageButton) findViewById(R.id.zoom_button);
        zoomButton.setSoundEffectsEnabled(false);
        zoomButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                zoom();
            }
        });
        sniperScope                     = (ImageView) findViewById(R.id.sniper_scope);
        sniperScope.setSoundEffectsEnabled(false);
        sniperScope.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                shot();
                return false;
            }
        });
        saveButton                   = (ImageButton) findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });
        galleryButton                   = (ImageButton) findViewById(R.id.gallery_button);
        galleryButton.setSoundEffectsEnabled(false);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playButtonSound();
                Intent i = new Intent(context, GalleryActivity.class);
                startActivity(i);
            }
        });
        // These two buttons are visible only in sniper scope mode; they act on camera, which is
        // null after surfaceDestroyed.
        zoomInButton                   = (ImageButton) findViewById(R.id.zoom_in);
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                camera.zoomIn();
            }
        });
        zoomOutButton                   = (ImageButton) findViewById(R.id.zoom_out);
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                camera.zoomOut();
            }
        });
        gunsButton                   = (ImageButton) findViewById(R.id.guns_button);
        gunsButton.setSoundEffectsEnabled(false);
        gunsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playButtonSound();
                Intent i = new Intent(context, GunTypesActivity.class);
                startActivity(i);
            }
        });
    }

    @Override
    protected void onResume() {
        DebugLogger.log("camera activity resume!!");
        super.onResume();

        // The gun is read again on every resume because GunTypesActivity can change the selection
        // in preferences while this screen is hidden.
        selectedGun = preferences.getSelectedGun();
        gun.setBackgroundResource(selectedGun.handResource);
        try {
            // Sniper guns always get the zoom button and draw their scope in sniperScope. Other
            // guns get the button only when scopeResource is not 0, and that scope becomes
            // gunScope's background.
            if (selectedGun.isSniper) {
                sniperScope.setImageResource(selectedGun.scopeResource);
                zoomButton.setVisibility(View.VISIBLE);
            } else {
                if (selectedGun.scopeResource != 0) {
                    gunScope.setBackgroundResource(selectedGun.scopeResource);
                    zoomButton.setVisibility(View.VISIBLE);
                } else {
                    zoomButton.setVisibility(View.GONE);
                }
            }
            // The camera is kept across resumes and is rebuilt only after surfaceDestroyed has
            // released it and set the field to null.
            if (camera == null) {
                camera = new SniperCamera(getApplicationContext(), handler);
            }
            surfaceView = (SurfaceView) findViewById(R.id.surface);
            surfaceHolder = surfaceView.getHolder();  //bind the surface holder
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                DebugLogger.log("prehoneycomb setType");
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);  // Help the activity with the deprecated settings for surface
            }
            surfaceHolder.addCallback(this);

            // Every resume starts in hand mode with the zoom reset to 0, whatever mode was active
            // before the pause.
            setHandMode();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void shot() {
        try {
            // The gun is read from preferences on each shot, not taken from the selectedGun field.
            Gun selectedGun = preferences.getSelectedGun();
            SoundEffect sound     = new SoundEffect(context, selectedGun.sound);
            sound.playSound();
            // The flash fires for a sniper only in hand mode, and for other guns only when
            // withFlash is set, in either mode.
            if ((selectedGun.isSniper && normalMode) || (!selectedGun.isSniper && selectedGun.withFlash)) {
                camera.flashlightShot();
            }
            // Hand mode animates the gun view by anim, and scope mode animates gunScope by
            // scopeAnim; without the matching animation the shot only vibrates. Fill-after is off,
            // so the view goes back to its place when the animation ends.
            if (normalMode && selectedGun.anim != null) {
                DebugLogger.log("normal");
                ImageView gun_hand = (ImageView) findViewById(R.id.gun);
                TranslateAnimation animation = new TranslateAnimation(0, selectedGun.anim.toX, 0, selectedGun.anim.toY);
                animation.setDuration(selectedGun.anim.duration);
                animation.setRepeatCount(selectedGun.anim.repeatCount);
                animation.setFillAfter(false);
                vibrate(selectedGun.anim.repeatCount);
                gun_hand.startAnimation(animation);
            } else if (!normalMode && selectedGun.scopeAnim != null) {
                DebugLogger.log("scope");
                ImageView gun_scope = (ImageView) findViewById(R.id.gun_scope);
                TranslateAnimation animation = new TranslateAnimation(0, selectedGun.scopeAnim.toX, 0, selectedGun.scopeAnim.toY);
                animation.setDuration(selectedGun.scopeAnim.duration);
                animation.setRepeatCount(selectedGun.scopeAnim.repeatCount);
                animation.setFillAfter(false);
                vibrate(selectedGun.scopeAnim.repeatCount);
                gun_scope.startAnimation(animation);
            } else {
                vibrate(1);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Counted even when the shot above failed, because it sits outside the try.
        Statistics.trackEvent(context, "shot");
    }

    /**
     * Only a count of exactly 1 vibrates, for 50 ms; an animation with repeatCount 0 or 2 gives no
     * vibration. Errors, such as a missing vibrator service, are ignored.
     */
    private void vibrate(int count) {
        try {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (count == 1) {
                v.vibrate(50);
            }
        } catch(Throwable t) {
        }
    }

    /**
     * Toggles between hand and scope mode, playing the button sound and logging the mode just
     * entered.
     */
    private void zoom() {
        playButtonSound();
        if (normalMode) {
            setScopeMode();
            Statistics.trackEvent(context, "scope mode");
        } else {
            setHandMode();
            Statistics.trackEvent(context, "hand mode");
        }
    }

    /**
     * Both branches hide the hand and put the camera in zoom mode. Only sniper guns get the
     * separate sniper overlay and the zoom-in and zoom-out buttons.
     */
    private void setScopeMode() {
        if (selectedGun.isSniper) {
            sniperScope.setVisibility(View.VISIBLE);
            gun.setVisibility(View.INVISIBLE);

            zoomInButton.setVisibility(View.VISIBLE);
            zoomOutButton.setVisibility(View.VISIBLE);
            normalMode = false;
            camera.setZoomMode(true);
        } else {
            gunScope.setVisibility(View.VISIBLE);
            gun.setVisibility(View.INVISIBLE);
            normalMode = false;
            camera.setZoomMode(true);
        }
    }

    /**
     * Resets the camera zoom to 0 before leaving zoom mode and hides every scope view and zoom
     * control. It calls camera, so it must run after onResume has created one.
     */
    private void setHandMode() {
        camera.zoomTo(0);
        sniperScope.setVisibility(View.INVISIBLE);
        gunScope.setVisibility(View.INVISIBLE);
        gun.setVisibility(View.VISIBLE);
        zoomInButton.setVisibility(View.INVISIBLE);
        zoomOutButton.setVisibility(View.INVISIBLE);
        normalMode = true;
        camera.setZoomMode(false);
    }

    private void save() {
        takePicture();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        DebugLogger.log("camera activity surfaceCreated!!");
        try {
            // Only attaches the new surface; the preview is started in surfaceChanged, once the
            // size is known.
            camera.setPreview(holder);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        DebugLogger.log("camera activity surfaceChanged!!" + height + " x " + width);
        try {
            // Stored so the preview can be restarted at this size after a picture is saved.
            previewHeight = height;
            previewWidth = width;
            camera.startPreview(width, height);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        DebugLogger.log("camera activity surfaceDestroyed!!");
        try {
            // Releasing the camera and clearing the field here makes onResume build a fresh
            // SniperCamera when the surface comes back.
            camera.release();
            camera = null;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void finishMe() {
        finish();
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * The Handler is created on the calling thread before the worker starts. Exceptions that
     * escape the worker go to this handler, which logs and counts them.
     */
    public void takePicture() {
        handler = new Handler();
        Thread thread = new Thread(new CameraRunnable());

        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Statistics.trackEvent(context, "takepicture error");
                DebugLogger.log("IMPORTANT - uncaught exception from thread ");
                DebugLogger.log(e);
            }
        });

        thread.start();
    }

    /**
     * Runs on the worker thread. It registers itself with the camera through setFinishHandler and
     * then takes the shot using the gun view's measured size.
     */
    public class CameraRunnable implements Runnable {
        /**
         * Restarts the preview with the width and height from the last surfaceChanged; errors are
         * only printed.
         */
        public void finishHandler() {
            try {
                camera.startPreview(previewWidth, previewHeight);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        public void run() {
            try {
                camera.setFinishHandler(this);
                camera.sniperShot(gunWidth, gunHeight);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Start and stop are reported to Statistics in pairs for this activity.
        Statistics.trackActivityStart(this);
    }
    @Override
    public void onStop() {
        super.onStop();
        Statistics.trackActivityStop(this);
    }

    /**
     * A new SoundEffect is created for each press.
     */
    public void playButtonSound() {
        SoundEffect sound = new SoundEffect(context, R.raw.sound_buttons);
        sound.playSound();
    }
}
