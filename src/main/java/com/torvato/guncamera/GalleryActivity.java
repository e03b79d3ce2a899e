/*
 * Shows the saved pictures in a grid and lets the user delete a marked selection. Each onResume
 * builds a new MediaStorage on the grid and loads the pictures on a worker thread.
 * threadFinishCallback is then posted back to the UI thread; it hides the loader and either fills
 * the grid or shows the tip when nothing is found. onPause finishes and drops the storage, so a
 * load that completes after the pause finds it null and falls back to the tip. A confirmed delete
 * removes the marked images and runs onResume again to reload the grid.
 */
package com.torvato.guncamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torvato.guncamera.memory.MediaStorage;
import com.torvato.guncamera.util.AdmobProvider;
import com.torvato.guncamera.util.DebugLogger;
import com.torvato.guncamera.util.SoundEffect;
import com.torvato.guncamera.util.Statistics;

public class GalleryActivity extends Activity {

    protected Context context;

    /**
     * Replaced on every resume and set to null in onPause.
     */
    public MediaStorage mediaStorage;
    /**
     * Created on the UI thread in onResume, so the worker can post the finish callback back to
     * that thread.
     */
    protected Handler handler;

    protected GridView gallery;
    protected ProgressDialog dialog;

    protected GalleryActivity activity;

    private ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gallery);

        activity = this;
        context = getApplicationContext();
        DebugLogger.log("construct");

        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setSoundEffectsEnabled(false);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playButtonSound();
                onBackPressed();
            }
        });

        // The banner and the popup ad are both requested each time the activity is created.
        installAdmob();
    }

    @Override
    protected void onResume() {
        super.onResume();

        DebugLogger.log("resume");
        gallery = (GridView) findViewById(R.id.gallery_list);
        mediaStorage = new MediaStorage(gallery, context);

        DebugLogger.log("thread start");
        handler = new Handler();
        // onPause may clear the field before the thread reads it.
        final MediaStorage storage = mediaStorage;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // The load runs off the UI thread, and the view work is posted back because it has
                // to run on the UI thread.
                storage.getPictures(true);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DebugLogger.log("threadFinishCallback");
                        threadFinishCallback();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Runs on the UI thread after each load. The loader is hidden first, so it disappears even
     * when nothing was found or the code below throws.
     */
    protected void threadFinishCallback() {
        RelativeLayout loader = (RelativeLayout) findViewById(R.id.loader_layout);
        loader.setVisibility(View.GONE);
        try {
            // Any exception in this block, including the one from a null mediaStorage after
            // onPause, ends in the catch below and shows the tip instead of the grid.
            if (mediaStorage.images.size() > 0) {
                LinearLayout galleryLayout = (LinearLayout) findViewById(R.id.gallery_layout);
                galleryLayout.setVisibility(View.VISIBLE);
                RelativeLayout tip = (RelativeLayout) findViewById(R.id.tip_layout);
                tip.setVisibility(View.GONE);
                mediaStorage.installListWithImages();
                mediaStorage.addClickListeners(activity);
                final ImageView trash = (ImageView) findViewById(R.id.trash);
                trash.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The trash does nothing until at least one image is marked in
                        // imagesToDelete.
                        if (mediaStorage.imagesToDelete.size() > 0) {
                            Statistics.trackEvent(context, "delete");
                            new AlertDialog.Builder(activity)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.delete_dialog_title)
                                .setMessage(R.string.delete_dialog_description)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The count is checked again when the user confirms. After
                                        // the delete, onResume runs again to build a new storage
                                        // and reload the grid.
                                        if (mediaStorage.imagesToDelete.size() > 0) {
                                            mediaStorage.deleteImages();
                                            Toast.makeText(context, R.string.delete_success_toast, Toast.LENGTH_SHORT).show();
                                            onResume();
                                        }
                                    }

                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // do-nothing
                                    }
                                })
                                .show();
                        }
                    }
                });
            } else {
                RelativeLayout tip = (RelativeLayout) findViewById(R.id.tip_layout);
                tip.setVisibility(View.VISIBLE);
            }
        } catch (Throwable t) {
            RelativeLayout tip = (RelativeLayout) findViewById(R.id.tip_layout);
            tip.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        // Finishing and dropping the storage here means a load that ends later reads null in
        // threadFinishCallback and shows the tip.
        if (mediaStorage != null) {
            mediaStorage.finish();
        }
        mediaStorage = null;
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        Statistics.trackActivityStart(this);
    }
    @Override
    public void onStop() {
        super.onStop();
        Statistics.trackActivityStop(this);
    }

    public void playButtonSound() {
        SoundEffect sound = new SoundEffect(context, R.raw.sound_buttons);
        sound.playSound();
    }

    public void installAdmob() {
        AdmobProvider.loadAdTo(R.id.admob_container, this);
        AdmobProvider.loadPopup(this);
    }
}
