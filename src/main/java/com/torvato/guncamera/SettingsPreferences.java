/*
 * Keeps the app's settings in one private SharedPreferences file behind a single shared instance,
 * and holds the fixed catalogue of weapons grouped into eight categories. On first run, install
 * opens the back camera and picks a picture size near the requested one. It stores that size as a
 * "height x width" string along with a default weapon choice, then sets the isInstalled flag.
 * refreshData reads the stored values back into fields, so writes made through save or
 * setSelectedGun show up in the getters, while simpleSave only writes the file. The catalogue
 * arrays are indexed by the category position used in getAvailableGuns and by the gun position
 * stored under selectedGun.
 */
package com.torvato.guncamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;

import com.torvato.guncamera.model.Gun;
import com.torvato.guncamera.model.Gun.GunAnimation;
import com.torvato.guncamera.model.GunType;
import com.torvato.guncamera.util.DebugLogger;

import java.util.List;

public class SettingsPreferences
{
    private SharedPreferences preferences;
    private Context context;

    /**
     * Renaming this points at a different preferences file, so every stored value, isInstalled
     * included, would read as absent and install would have to run again.
     */
    private String PREFS_NAME = "GUN_CAMERA_SETTINGS";

    public static final String LOG_TAG = "guncam logic";
    public static final String ALBUM_NAME = "Gun Camera";
    public static final String SHORTCUT_NAME = "Gun Camera";


    /**
     * Set by the constructor itself, so the first getInstance(Context) call fixes the context held
     * from then on; later calls ignore their argument.
     */
    private static SettingsPreferences instance;

    private SettingsPreferences(Context context)
    {
        DebugLogger.log("preferences construct");

        this.context = context;
        instance = this;

        preferences = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // stored settings only exist after install
        if (preferences.getBoolean("isInstalled", false))
        {
            // Field initializers, including the gun arrays declared further down, run before this
            // constructor body, so refreshData can already look up the selected gun here.
            refreshData();
        }
    }

    public static SettingsPreferences getInstance(Context context){
        if (instance != null)
            return instance;
        else
            return new SettingsPreferences(context);
    }

    /**
     * Returns null until getInstance(Context) has created the instance.
     */
    public static SettingsPreferences getInstance(){
        return instance;
    }

    public boolean isInstalled()
    {
        return preferences.getBoolean("isInstalled", false);
    }

    /**
     * Filled by refreshData; before it has run, backDimension is null and both sizes are 0.
     * backWidth and backHeight keep their previous values when the stored string is empty.
     */
    public String backDimension;
    public int backWidth, backHeight;

    /**
     * Maps a category position to its array in the order of availableTypes: 0 assault through 7
     * launchers. Any other value, negative included, falls back to availableAssault. The field
     * arrays themselves are returned, so changes to their entries are seen by every caller.
     */
    public final Gun[] getAvailableGuns(int type)
    {
        return type == 0 ? availableAssault : type == 1 ? availableSubMachines : type == 2 ? availableLightMachines : type == 3 ? availableMarksmans : type == 4 ? availableSnipers : type == 5 ? availableShotguns : type == 6 ? availableHandguns : type == 7 ? availableLaunchers : availableAssault;
    }

    /**
     * Reloads the cached fields from the file. The selected gun goes through getGun, which writes
     * the same two positions straight back; a stored gun position past the end of its category's
     * array throws here.
     */
    private void refreshData()
    {
        backDimension = preferences.getString("backDimension", "");

        selectedTypePosition = preferences.getInt("selectedType", 0);
        selectedGunPosition = preferences.getInt("selectedGun", 0);
        selectedGun = getGun(selectedTypePosition, selectedGunPosition);


        //prepare dimensions
        DebugLogger.log("refresh - " + backDimension);

        // stored as "height x width"
        if (!backDimension.equals(""))
        {
            // For "1080 x 1920" the split gives ["1080", "1920"], so backHeight becomes 1080 and
            // backWidth 1920.
            String[] splittedData = backDimension.split(" x ");
            backWidth = Integer.parseInt(splittedData[1]);
            backHeight = Integer.parseInt(splittedData[0]);
        }
    }

    /**
     * only once installs and saves dimensions for current (passed) ratio
     */
    public void install(int desiredWidth, int desiredHeight)
    {
        Camera.Parameters param = null;
        Camera back = null;
        List<Camera.Size> sizes = null;

        // Camera.open with no argument reaches the first back-facing camera and returns null on a
        // device without one; an exception or Error from it or the parameter calls leaves a local
        // null and routes to the no-camera branch below.
        try
        {
            //back dimensions
            back = Camera.open();
            param = back.getParameters();
            sizes = param.getSupportedPictureSizes();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            DebugLogger.log(e);
        }
        catch (Error err)
        {
            err.printStackTrace();
            DebugLogger.log(err);
        }

        if (back != null && sizes != null && param != null)
        {
            // choose optimal

            saveDimensions(back, param, sizes, desiredWidth, desiredHeight);
            // The default weapon is written only when a back camera was found; without one,
            // selectedType and selectedGun stay unset and refreshData reads them as 0 and 0.
            installSelectedGun();
        }
        else
        {
            DebugLogger.log("no back camera");
            //back camera not supported!
            simpleSave("backDimension", "");
        }

        // refreshData must run after the writes above so backDimension and the selected gun
        // reflect them. The isInstalled flag is set last, and install never checks it, so calling
        // install again redoes the whole setup.
        refreshData();
        preferences.edit().putBoolean("isInstalled", true).commit();

        DebugLogger.log("installed");
    }

    /**
     * Defaults to category 0 (assault) and position 6, which is the M4 A1 entry in
     * availableAssault.
     */
    private void installSelectedGun()
    {
        simpleSave("selectedType", 0);
        simpleSave("selectedGun", 6);
    }

    /**
     * Picks the supported picture size with the smallest positive overshoot, (height -
     * desiredHeight) + (width - desiredWidth). It looks first among sizes with the same rounded
     * ratio, then among all sizes. The camera handed over by install is released at the end.
     */
    private void saveDimensions(Camera back, Camera.Parameters param, List<Camera.Size> sizes, int desiredWidth, int desiredHeight)
    {
        String dimension = "";

        // A best of -1 means nothing has been chosen yet; bestIndex starts at 0, so when no size
        // has a positive delta, the first entry in the list is stored.
        int best = -1;
        int bestIndex = 0;
        // The ratio is height over width times 100, rounded: for 1280x720 it is round(56.25) = 56.
        // A 1920x1080 size gives delta 360 + 640 = 1000 and ratio 56, so it wins unless a matching
        // size with a smaller positive delta exists; 1280x720 itself has delta 0 and is skipped.
        final int RATIO = Math.round((float) desiredHeight / (float) desiredWidth * 100);

        DebugLogger.log(RATIO + "ratio");

        try
        {

            for (int i = 0; i < sizes.size(); i++)
            {
                Camera.Size result = sizes.get(i);
                int ourHeight = result.height;
                int ourWidth = result.width;
                // The sum can be positive even when one side is smaller than requested, as long as
                // the other side overshoots by more.
                int delta = ((ourHeight - desiredHeight)
                        + (ourWidth - desiredWidth));

                // we find best camera value for this ratio
                if (delta > 0)
                {
                    if (Math.round((float) ourHeight / (float) ourWidth * 100) == RATIO 
                            && ((delta < best) || best == -1))
                    {
                        best = delta;
                        bestIndex = i;

                        DebugLogger.log(Math.round((float) ourHeight / (float) ourWidth * 100) + "ratio selected");
                    }
                }
            }
            
            // if there is no good camera quality we take best that we have
            if (best == -1)
            {
                // Runs only when no size matched the ratio; the ratio test is dropped but the
                // positive-delta rule stays.
                for (int i = 0; i < sizes.size(); i++)
                {
                    Camera.Size result = sizes.get(i);
                    int ourHeight = result.height;
                    int ourWidth = result.width;
                    int delta = ((ourHeight - desiredHeight)
                            + (ourWidth - desiredWidth));
                    // closest larger size, ignoring the ratio
                    if (delta > 0)
                    {
                        if ((delta < best) || best == -1)
                        {
                            best = delta;
                            bestIndex = i;
                        }
                    }
                }
            }

            Camera.Size maxres = sizes.get(bestIndex);

            // Stored as "height x width", the order refreshData expects when it parses the string.
            dimension = maxres.height + " x " + maxres.width;

            DebugLogger.log("optimal dimension " + dimension);

            simpleSave("backDimension", dimension);

        }
        catch (Exception e1)
        {
            DebugLogger.log("can't find best dimension");
            e1.printStackTrace();
            
            // Reached if the search above throws; with an empty list, sizes.get(0) throws again,
            // so an empty dimension is stored and hasBackCamera reports false.
            try
            {
                // fall back to the first supported size
                Camera.Size minres = sizes.get(0);
                dimension = minres.height + " x " + minres.width;
                simpleSave("backDimension", dimension);

            }
            catch (Exception e)
            {
                simpleSave("backDimension", "");
                DebugLogger.log("can't install dimension");
                e1.printStackTrace();
            }
        }

        DebugLogger.log("save - backDimension" + dimension);

        // install does not release the camera it opened, so it is let go here whichever branch
        // above ran.
        back.release();
    }

    /**
     * True once refreshData has read a non-empty dimension; install stores an empty string when no
     * back camera could be opened.
     */
    public boolean hasBackCamera()
    {
        return !backDimension.equals("");
    }

    /**
     * Writes synchronously with commit and does not touch the cached fields, so the getters keep
     * returning old values until refreshData or setSelectedGun runs.
     */
    public void simpleSave(String key, String value)
    {
        preferences.edit().putString(key, value).commit();
    }

    public void simpleSave(String key, boolean value)
    {
        preferences.edit().putBoolean(key, value).commit();
    }

    public void simpleSave(String key, int value)
    {
        preferences.edit().putInt(key, value).commit();
    }

    /**
     * Same write as the String simpleSave, followed by refreshData, so backDimension, its parsed
     * sizes and the selected gun are reloaded.
     */
    public void save(String key, String value)
    {
        preferences.edit().putString(key, value).commit();

        refreshData();
    }

    public Gun getSelectedGun()
    {
        return selectedGun;
    }
    
    public int getSelectedGunPosition()
    {
        return selectedGunPosition;
    }
    
    public int getSelectedTypePosition()
    {
        return selectedTypePosition;
    }

    private Gun selectedGun;

    private int selectedTypePosition;
    private int selectedGunPosition;

    /**
     * Besides returning the gun, stores both positions as the current selection but leaves the
     * cached selection fields unchanged; an index outside the category array throws
     * ArrayIndexOutOfBoundsException after the positions are already written.
     */
    public Gun getGun(int type, int gun)
    {
        simpleSave("selectedType", type);
        simpleSave("selectedGun", gun);

        return getAvailableGuns(type)[gun];
    }

    /**
     * Unlike getGun, also updates the cached positions and gun. The writes come before the array
     * lookup, so an out-of-range index is stored even though the lookup then throws and the cached
     * fields stay as they were.
     */
    public void setSelectedGun(int type, int gun)
    {
        simpleSave("selectedType", type);
        simpleSave("selectedGun", gun);

        Gun mGun = getAvailableGuns(type)[gun];

        selectedTypePosition = type;
        selectedGunPosition = gun;
        selectedGun = mGun;   
    }

    public Context getContext()
    {
        return context;
    }

    /**
     * Category names and icons, in the same order as the positions mapped in getAvailableGuns.
     */
    public final GunType[] availableTypes = new GunType[]
    {
            new GunType("Assault Rifles", R.drawable.type_assault), 
            new GunType("Sub Machine Guns", R.drawable.type_submachine), 
            new GunType("Light Machine Guns", R.drawable.type_lightmachine),
            new GunType("Marksman Rifles", R.drawable.type_marksman), 
            new GunType("Sniper Rifles", R.drawable.type_sniper), 
            new GunType("Shotguns", R.drawable.type_shotgun), 
            new GunType("Handguns", R.drawable.type_handgun),
            new GunType("Launchers", R.drawable.type_launcher)
    };
    
    /**
     * After the five values named in the comment, each Gun takes two flags and two GunAnimation
     * values. Across all lists, the second animation is null exactly where the scope resource is 0
     * or the first flag is true, and each non-null second animation starts with 0f.
     */
    public final Gun[] availableAssault = new Gun[]
    {
            // name-icon-hand-scope-sound

            new Gun("ARX 160", R.drawable.icon_arx_160, R.raw.hand_arx_160, R.raw.scope_arx_160, R.raw.sound_arx_160, false, false, new GunAnimation(2f, 5f, 14, 32), new GunAnimation(0f, 4f, 12, 30)),
            new Gun("M16", R.drawable.icon_m_16, R.raw.hand_m_16, R.raw.scope_m_16, R.raw.sound_m_16, false, false, new GunAnimation(3f, 4f, 12, 33), new GunAnimation(0f, 4f, 12, 33)),
            new Gun("MSBS", R.drawable.icon_msbs, R.raw.hand_msbs, R.raw.scope_msbs, R.raw.sound_msbs, false, false, new GunAnimation(2f, 3f, 4, 35), new GunAnimation(0f, 3f, 4, 35)),
            new Gun("AK-47", R.drawable.icon_ak_47, R.raw.hand_ak_47, R.raw.scope_ak_47, R.raw.sound_ak_47, false, true, new GunAnimation(3f, 7f, 1, 50), new GunAnimation(0f, 7f, 1, 50)),
            new Gun("SA-805", R.drawable.icon_sa_805, R.raw.hand_sa_805, 0, R.raw.sound_sa_805, false, false,
                    new GunAnimation(7f, 5f, 16, 50),
                    null),
            new Gun("AK-74", R.drawable.icon_ak_74, R.raw.hand_ak_74, R.raw.scope_ak_74, R.raw.sound_ak_74, false, false, new GunAnimation(4f, 8f, 1, 50), new GunAnimation(0f, 8f, 1, 50)),
            new Gun("M4 A1", R.drawable.icon_m4_a1, R.raw.hand_m4_a1, R.raw.scope_m4_a1, R.raw.sound_m4_a1, false, false,
                    new GunAnimation(3f, 7f, 2, 50),
                    new GunAnimation(0f, 7f, 2, 50)),
            new Gun("SC-2010", R.drawable.icon_sc_2010, R.raw.hand_sc_2010, R.raw.scope_sc_2010, R.raw.sound_sc_2010, false, false,
                    new GunAnimation(4f, 8f, 14, 40),
                    new GunAnimation(0f, 8f, 14, 40)),
            new Gun("Famas", R.drawable.icon_famas, R.raw.hand_famas, R.raw.scope_famas, R.raw.sound_famas, false, false,
                    new GunAnimation(3f, 7f, 2, 40),
                    new GunAnimation(0f, 7f, 2, 40))
    };


    /**
     * Category 1; positions here are what selectedGun stores, so reordering entries in any list
     * changes which gun a saved position refers to.
     */
    public final Gun[] availableSubMachines = new Gun[]
    {
            // name-icon-hand-scope-sound

            new Gun("BIZON", R.drawable.icon_bizon, R.raw.hand_bizon, 0, R.raw.sound_bizon, false, false, new GunAnimation(4f, 8f, 14, 38), null),
            new Gun("KRISS", R.drawable.icon_kriss, R.raw.hand_kriss, R.raw.scope_kriss, R.raw.sound_kriss, false, false, new GunAnimation(3f, 9f, 2, 30), new GunAnimation(0f, 10f, 2, 30)),
            new Gun("Vector K10", R.drawable.icon_vector_k10, R.raw.hand_vector_k10, R.raw.scope_vector_k10, R.raw.sound_vector_k10, false, false,
                    new GunAnimation(3f, 9f, 2, 30),
                    new GunAnimation(0f, 9f, 2, 30)),
            new Gun("MTAR-X", R.drawable.icon_mtar_x, R.raw.hand_mtar_x, R.raw.scope_mtar_x, R.raw.sound_mtar_x, false, false, new GunAnimation(4f, 8f, 18, 48), new GunAnimation(0f, 8f, 18, 48)),
            new Gun("AUG A1", R.drawable.icon_aug_a1, R.raw.hand_aug_a1, R.raw.scope_aug_a1, R.raw.sound_aug_a1, false, false,
                    new GunAnimation(3f, 7f, 35, 50),
                    new GunAnimation(0f, 7f, 35, 50))
    };

    /**
     * Category 2, with three entries, so only stored gun positions 0 to 2 are valid here.
     */
    public final Gun[] availableLightMachines = new Gun[]
    {
            // name-icon-hand-scope-sound

            new Gun("Chain SAW", R.drawable.icon_chain_saw, R.raw.hand_chain_saw, 0, R.raw.sound_chain_saw, false, false, new GunAnimation(2f, 8f, 10, 50), null),
            new Gun("AUG HBAR", R.drawable.icon_aug_hbar, R.raw.hand_aug_hbar, R.raw.scope_aug_hbar, R.raw.sound_aug_hbar, false, true, new GunAnimation(3f, 7f, 40, 40), new GunAnimation(0f, 7f, 40, 40)),
            new Gun("M27 IAR", R.drawable.icon_m27_iar, R.raw.hand_mk27_iar, 0, R.raw.sound_m27_iar, false, false, new GunAnimation(2f, 8f, 11, 52), null),
    };


    /**
     * Category 3; both entries have both flags set and no second animation.
     */
    public final Gun[] availableMarksmans = new Gun[]
    {
            // name-icon-hand-scope-sound

            new Gun("MK14 EBR", R.drawable.icon_mk14_ebr, R.raw.hand_m14_ebr, R.raw.scope_sniper_mk14_ebr, R.raw.sound_mk14_ebr, true, true, new GunAnimation(4f, 7f, 1, 45), null),
            new Gun("SVU", R.drawable.icon_svu, R.raw.hand_svu, R.raw.scope_sniper_svu, R.raw.sound_svu, true, true, new GunAnimation(3f, 7f, 1, 45), null)
    };

    /**
     * Category 4; like the marksman list, every entry has both flags set and a null second
     * animation.
     */
    public final Gun[] availableSnipers = new Gun[]
    {
            // name-icon-hand-scope-sound

            new Gun("VKS", R.drawable.icon_vks, R.raw.hand_vks, R.raw.scope_sniper_vks, R.raw.sound_vks, true, true, new GunAnimation(6f, 13f, 1, 60), null),
            new Gun("Dragunov MW2", R.drawable.icon_dragunov_mw2, R.raw.hand_dragunov_mw2, R.raw.scope_dragunov_mw2, R.raw.sound_dragunov, true, true, new GunAnimation(4f, 10f, 1, 60), null),
            new Gun("DSR", R.drawable.icon_dsr, R.raw.hand_dsr, R.raw.scope_dsr, R.raw.sound_dsr, true, true, new GunAnimation(6f, 14f, 1, 50), null),
            new Gun("L96 A1", R.drawable.icon_l96_a1, R.raw.hand_l96_a1, R.raw.scope_sniper_l96_a1, R.raw.sound_l96_a1, true, true,
                    new GunAnimation(5f, 12f, 1, 60),
                    null)
    };

    /**
     * Category 5; both entries have no scope resource, the second flag set and no second
     * animation.
     */
    public final Gun[] availableShotguns = new Gun[]
    {
            // name-icon-hand-scope-sound

            new Gun("MTS 255", R.drawable.icon_mts_255, R.raw.hand_mts_255, 0, R.raw.sound_mts_255, false, true, new GunAnimation(7f, 16f, 1, 50), null),
            new Gun("Tac 12", R.drawable.icon_tac_12, R.raw.hand_tac_12, 0, R.raw.sound_tac_12, false, true, new GunAnimation(6f, 14f, 1, 50), null)
    };


    /**
     * Category 6; six entries, each with a scope resource and both animations.
     */
    public final Gun[] availableHandguns = new Gun[]
    {
            // name-icon-hand-scope-sound

            new Gun(".44 Magnum", R.drawable.icon_magnum_44, R.raw.hand_magnum_44, R.raw.scope_magnum_44, R.raw.sound_magnum_44, false, false, new GunAnimation(3f, 9f, 1, 50), new GunAnimation(0f, 9f, 1, 50)),
            new Gun("Beretta", R.drawable.icon_beretta, R.raw.hand_beretta, R.raw.scope_beretta, R.raw.sound_beretta, false, true, new GunAnimation(3f, 7f, 1, 50), new GunAnimation(0f, 7f, 1, 50)),
            new Gun("Desert Eagle", R.drawable.icon_deagle, R.raw.hand_deagle, R.raw.scope_deagle, R.raw.sound_deagle, false, false, new GunAnimation(3f, 7f, 1, 50), new GunAnimation(0f, 7f, 1, 50)),
            new Gun("Deagle Gold", R.drawable.icon_gold_deagle, R.raw.hand_gold_deagle, R.raw.scope_gold_deagle, R.raw.sound_gold_deagle, false, false, new GunAnimation(3f, 7f, 1, 50), new GunAnimation(0f, 7f, 1, 50)),
            new Gun("Colt M191", R.drawable.icon_m191, R.raw.hand_m191, R.raw.scope_m191, R.raw.sound_m191, false, false, new GunAnimation(3f, 7f, 1, 50), new GunAnimation(0f, 7f, 1, 50)),
            new Gun("P226", R.drawable.icon_p226, R.raw.hand_p226, R.raw.scope_p226, R.raw.sound_p226, false, true, new GunAnimation(3f, 7f, 1, 50), new GunAnimation(0f, 7f, 1, 50))
    };

    /**
     * Category 7, the last position getAvailableGuns maps; both entries have scope 0 and no second
     * animation.
     */
    public final Gun[] availableLaunchers = new Gun[]
    {
            // name-icon-hand-scope-sound

            new Gun("MAAWS", R.drawable.icon_maaws, R.raw.hand_maaws, 0, R.raw.sound_maasw, false, false, new GunAnimation(10f, 20f, 1, 80), null),
            new Gun("MK 32", R.drawable.icon_mk_32, R.raw.hand_mk_32, 0, R.raw.sound_mk_32, false, false, new GunAnimation(7f, 15f, 1, 70), null)
    };
}
