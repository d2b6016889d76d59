/*
 * Hosts the app's navigation drawer and swaps one section fragment at a time into the content
 * frame, chosen by navItemIndex and tagged with CURRENT_TAG. On creation it fills shared state in
 * Global (timer sound players, the text-to-speech engine, and the saved target and exercise
 * choices). It also handles a first run and upgrade detection, schedules an in-app update check
 * and asks for location and then Bluetooth permissions. Each resume runs UpdateControls, which
 * sends the shot mode and laser colour to the connected targets when requested and refreshes the
 * hit sound. It also keeps a spinner listing connected targets, whose selection drives
 * Global.mCurrentBLE.
 */
package com.torrafen.sharpshottrainer.activity;

import android.Manifest;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.torrafen.sharpshottrainer.BLEControlActivity;
import com.torrafen.sharpshottrainer.BLEScanActivity;
import com.torrafen.sharpshottrainer.R;
import com.torrafen.sharpshottrainer.SessionIO;
import com.torrafen.sharpshottrainer.data.ExerciseInfo;
import com.torrafen.sharpshottrainer.data.Global;
import com.torrafen.sharpshottrainer.data.HitInfo;
import com.torrafen.sharpshottrainer.data.SessionInfo;
import com.torrafen.sharpshottrainer.fragment.HelpFragment;
import com.torrafen.sharpshottrainer.fragment.HistoryFragment;
import com.torrafen.sharpshottrainer.fragment.HomeFragment;
import com.torrafen.sharpshottrainer.fragment.TargetsFragment;
import com.torrafen.sharpshottrainer.fragment.TrainingFragment;
import com.torrafen.sharpshottrainer.interactive.BalloonPopActivityDialog;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Serves as the item-selected listener for the connected-target spinner, registered in
 * SetupTargetList.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Request code for the combined location request; the Bluetooth connect and scan requests use
     * the codes 43 and 44 inline.
     */
    private static final int MY_PERMISSION_RESPONSE = 42;
    private Toolbar toolbar;

    // index to identify current nav menu item
    public int navItemIndex = 0;

    // tags used to attach the fragments
    private final String TAG_HOME = "home";
    private final String TAG_TARGETS = "targets";
    private final String TAG_TRAINING = "training";
    private final String TAG_PAST_SESSIONS = "past sessions";
    private final String TAG_SEND_FEEDBACK = "send feedback";
    private final String TAG_HELP = "help";
    /**
     * Tag given to the fragment transaction and looked up with findFragmentByTag; it must be
     * changed together with navItemIndex, or loadCurrentFragment will compare against the wrong
     * section.
     */
    public String CURRENT_TAG = TAG_HOME;

    // toolbar titles respected to selected nav menu item
    private String[] activityTitles;

    // flag to load home fragment when user presses back key
    private boolean shouldLoadHomeFragOnBackPress = true;
    /**
     * Main-thread handler created in onCreate; it queues fragment swaps and the delayed update
     * check, and onDestroy clears it.
     */
    private Handler mHandler;

    // Navigation drawer
    private DrawerLayout drawer;
    private View navHeader;
    private ImageView imgNavHeaderBg;
    private TextView txtName;
    private NavigationView navigationView;

    public Spinner mTargetListSpinner = null;
    /**
     * When true, the next UpdateControls call writes the shot settings to the targets. It starts
     * true, is set again when settings are opened, and is cleared after each UpdateControls pass
     * that reaches it.
     */
    public boolean mUpdateBox = true;
    /**
     * Registered with the update manager in checkForUpdate, which unregisters it first so repeated
     * checks do not attach it twice.
     */
    InstallStateUpdatedListener listener = state -> {
        if (state.installStatus() == InstallStatus.DOWNLOADING) {
            state.bytesDownloaded();
            state.totalBytesToDownload();
        } else {
            state.installStatus();
        }
    };

    /**
     * Holds the fragment most recently placed by loadCurrentFragment's posted runnable.
     */
    Fragment mCurrentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Created on every activity creation and stored globally, so other classes can play them.
        // The players of an earlier creation are released first.
        if (Global.mTimerStartSnd != null) {
            // The Global players outlive this activity, so each recreation would otherwise leave
            // the previous players allocated.
            Global.mTimerStartSnd.release();
            // The stop player is released without its own null check because both players are
            // always assigned together below.
            Global.mTimerStopSnd.release();
        }
        Global.mTimerStartSnd = MediaPlayer.create(this, R.raw.timer_start);
        Global.mTimerStopSnd = MediaPlayer.create(this, R.raw.timer_stop);

        // Other classes reach this activity through Global, so this must be set before anything
        // that can call back into them.
        Global.mMainContext = this;
        mHandler = new Handler();

        drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);

        // Navigation view header
        navHeader = navigationView.getHeaderView(0);
        txtName = navHeader.findViewById(R.id.nav_shooter_name);
        imgNavHeaderBg = navHeader.findViewById(R.id.hdrGraphic);

        // load toolbar titles from string resources
        activityTitles = getResources().getStringArray(R.array.nav_item_activity_titles);

        // load nav menu header data
        loadNavHeader();

        // initializing navigation menu
        setUpNavigationView();

        // When restoring, the fragment manager brings back its fragments itself, so the home
        // section is only loaded on a fresh start.
        if (savedInstanceState == null) {
            navItemIndex = 0;
            CURRENT_TAG = TAG_HOME;
            loadCurrentFragment();
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Missing preferences fall back to target index 1 and exercise id 0.
        Global.mCurrentTargetIndex = sharedPref.getInt(getString(R.string.pref_target_image_id), 1);
        Global.mCurrentExerciseID = sharedPref.getInt(getString(R.string.exercise_mode), 0);
        // Runs after both ids are loaded from preferences.
        Global.GetCurrentExerciseInfo().SetOptions(sharedPref);

        // Initialisation is asynchronous. Language and rate are only set once onInit reports no
        // error, so early speech uses the engine defaults. An earlier creation's engine is shut down.
        if (Global.mTTS != null)
            Global.mTTS.shutdown();
        Global.mTTS = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            // Initialization listener
            @Override
            public void onInit(int nStatus) {
                // A rate of 0.9 is slightly slower than the engine's normal rate of 1.0.
                if (nStatus != TextToSpeech.ERROR) {
                    Global.mTTS.setLanguage(Locale.US);
                    Global.mTTS.setSpeechRate(0.9f);
                }
            }
        });

        // Defaults to true, so a fresh install counts as a first run.
        boolean firstTime = sharedPref.getBoolean(getString(R.string.pref_first_time), true);

        // A missing "Version" key reads as "1.09", so a returning user without a stored version is
        // treated as coming from 1.09.
        String priorVersion = sharedPref.getString("Version", "1.09" );
        // Only returning users get the upgrade flags, which UpdateBox consumes; for example, a
        // stored "1.11" sets mUpdateVersion111.
        if((firstTime == false)) {
            if("1.09".equals(priorVersion))
                Global.mUpdateVersion109 = true;
            if("1.11".equals(priorVersion))
                Global.mUpdateVersion111 = true;
        }

        String version = null;
        try {
            // The current version is stored only after the comparison above, so the next launch
            // compares against this one; commit writes synchronously.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            sharedPref.edit().putString("Version", version ).commit();

        } catch (PackageManager.NameNotFoundException e) {
            // On failure the stored version is left unchanged.
            e.printStackTrace();
        }

        // The flag is cleared before the demo sessions are written and the first-time screen is
        // started on top of this activity.
        if(firstTime == true) {
            sharedPref.edit().putBoolean(getString(R.string.pref_first_time), false).commit();
            SetupDemoFiles();
            startActivity(new Intent(this, FirstTimeActivity.class));
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The title is indexed by navItemIndex, which is 0 on a fresh start.
        setToolbarTitle();


        // Waits 10 000 ms before checking for an update; onDestroy removes this runnable if it is
        // still pending.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // This method will be executed once the timer is over
                checkForUpdate();

            }
        }, 10000);

        // Permissions are requested as a chain: location first, then Bluetooth connect, then
        // Bluetooth scan. Only the first missing step is asked here, and
        // onRequestPermissionsResult continues the chain after each grant. For example, if
        // location is denied, no Bluetooth permission is requested during this creation.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Android M Permission check
            Log.w("BleActivity", "Location access not granted!");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSION_RESPONSE);
        }
        else if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 43);
        else if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, 44);
        }
    }
    /**
     * Pending fragment swaps and the update check are cleared so they cannot run on a destroyed
     * activity; the Bluetooth targets are then disconnected and the list is emptied.
     */
    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        Global.DisconnectAll();
        Global.ClearBLEs();

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only grantResults[0] is checked, which for the location request is the coarse
        // permission. A grant advances the chain to the next request code.
        switch (requestCode) {
            case MY_PERMISSION_RESPONSE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 43);
                }
                return;
            }
            case 43: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, 44);
                }
                    return;

            }
        }
    }

    /**
     * Creates a fresh manager on each call, and the update info arrives asynchronously. On success
     * it is passed to handleAppUpdateInfo; exceptions thrown while setting up are only logged.
     */
    private void checkForUpdate() {
        try {
            appUpdateManager = AppUpdateManagerFactory.create(this);
            appUpdateManager.unregisterListener(listener);
            appUpdateManager.registerListener(listener);
            appUpdateManager.getAppUpdateInfo()
                    .addOnSuccessListener(appUpdateInfo -> {
                        handleAppUpdateInfo(appUpdateInfo);
                    });
        } catch (Exception e) {
            Log.i("Test", e.getMessage());
        }
    }


    /**
     * Null until checkForUpdate runs; used by handleAppUpdateInfo and the restart snackbar.
     */
    AppUpdateManager appUpdateManager;

    /**
     * Only UPDATE_AVAILABLE starts a flow, of the immediate (full-screen) type. Its result comes
     * back under request code 1001 to onActivityResult, which only forwards to the superclass.
     */
    private void handleAppUpdateInfo(AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            try {
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, 1001);
            } catch (IntentSender.SendIntentException e1) {
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /***
     * Load navigation menu header information
     */
    private void loadNavHeader() {
        // Clears the shooter name shown in the drawer header.
        txtName.setText("");
    }

    /***
     * Load Current Fragment
     */
    private void loadCurrentFragment() {
        // The menu check and title are updated first, so they reflect the chosen section even when
        // the fragment is already shown.
        selectNavMenu();
        setToolbarTitle();

        // if user select the current navigation menu again, don't do anything
        // just close the navigation drawer
        if (getSupportFragmentManager().findFragmentByTag(CURRENT_TAG) != null) {
            drawer.closeDrawers();
            return;
        }

        // Load the fragment through a runnable with a cross fade effect
        Runnable mPendingRunnable = new Runnable() {
            @Override
            public void run() {
                // update the main content by replacing fragments
                Fragment currentFragment = getCurrentFragment();
                mCurrentFragment = currentFragment;
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
                        android.R.anim.fade_out);
                fragmentTransaction.replace(R.id.frame, currentFragment, CURRENT_TAG);
                // Allows the commit even after the activity state has been saved, at the cost that
                // this transaction may be lost on restore.
                fragmentTransaction.commitAllowingStateLoss();
            }
        };

        // Add the pending runnable to the message queue
        mHandler.post(mPendingRunnable);

        //Closing drawer on item click
        drawer.closeDrawers();

        // refresh toolbar menu
        invalidateOptionsMenu();
    }

    /**
     * Maps navItemIndex 0 to 4 to home, targets, training, past sessions and help; any other value
     * gives home.
     */
    private Fragment getCurrentFragment() {
        switch (navItemIndex) {
            case 0:
                // home
                HomeFragment homeFragment = new HomeFragment();
                return homeFragment;
            case 1:
                // targets
                TargetsFragment targetsFragment = new TargetsFragment();
                return targetsFragment;
            case 2:
                // training
                TrainingFragment trainingFragment = new TrainingFragment();
                return trainingFragment;
            case 3:
                // past sessions
                HistoryFragment historyFragment = new HistoryFragment();
                return historyFragment;
            case 4:
                // help
                HelpFragment helpFragment = new HelpFragment();
                return helpFragment;
            default:
                return new HomeFragment();
        }
    }

    private void setToolbarTitle() {
        // activityTitles must hold at least five entries, one per navItemIndex. The title is
        // wrapped in a white font tag and rendered through Html.fromHtml.
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" +  activityTitles[navItemIndex] + "</font>") );
    }

    private void selectNavMenu() {
        // Menu positions match navItemIndex except for help, which sits at menu position 7; for
        // example, navItemIndex 4 checks item 7.
        int adjIndex = navItemIndex;
        if(adjIndex == 4)
            adjIndex = 7;
        navigationView.getMenu().getItem(adjIndex).setChecked(true);
    }

    private void setUpNavigationView() {
        //Setting Navigation View Item Selected Listener to handle the item click of the navigation menu
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            // This method will trigger on item Click of navigation menu
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {

                int itemID = menuItem.getItemId();
                // Sections that DisplayFragment handles by starting another activity leave
                // navItemIndex unchanged.
                DisplayFragment(itemID);

                //Checking if the item is in checked state or not, if not make it in checked state
                if (menuItem.isChecked()) {
                    menuItem.setChecked(false);
                } else {
                    menuItem.setChecked(true);
                }
                menuItem.setChecked(true);

                // DisplayFragment has loaded a chosen section already; the others leave the
                // current section, so only its menu item is checked again.
                selectNavMenu();
                drawer.closeDrawers();

                // Returning true tells the navigation view the selection was handled.
                return true;
            }
        });


        // Ties the toolbar's drawer icon to opening and closing the drawer.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.openDrawer, R.string.closeDrawer) {
            @Override
            public void onDrawerClosed(View drawerView) {
                // Code here will be triggered once the drawer closes as we don't want anything to happen so we leave this blank
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Code here will be triggered once the drawer open as we don't want anything to happen so we leave this blank
                super.onDrawerOpened(drawerView);
            }
        };

        //Setting the actionbarToggle to drawer layout
        drawer.setDrawerListener(actionBarDrawerToggle);

        //calling sync state is necessary or else your hamburger icon wont show up
        actionBarDrawerToggle.syncState();
    }

    /**
     * Section items set navItemIndex and CURRENT_TAG, then fall through to loadCurrentFragment.
     * Settings, connect and feedback start another activity and return early, leaving the current
     * section as it is. It returns true on every path.
     */
    public boolean DisplayFragment(int itemID) {
        switch (itemID) {
            case R.id.nav_home:
                navItemIndex = 0;
                CURRENT_TAG = TAG_HOME;
                break;
            case R.id.nav_targets:
                navItemIndex = 1;
                CURRENT_TAG = TAG_TARGETS;
                break;
            case R.id.nav_training:
                navItemIndex = 2;
                CURRENT_TAG = TAG_TRAINING;
                break;
            case R.id.nav_past_sessions:
                navItemIndex = 3;
                CURRENT_TAG = TAG_PAST_SESSIONS;
                break;

            case R.id.nav_settings:
                // Set before opening settings so that, on return, onResume runs UpdateControls and
                // resends the shot settings to the targets.
                mUpdateBox = true;
                Intent settingsIntent =  new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                drawer.closeDrawers();
                return true;

            case R.id.nav_help:
                navItemIndex = 4;
                CURRENT_TAG = TAG_HELP;
                break;
            case R.id.nav_connect:
                // The Bluetooth retry counter is reset before each new scan screen.
                Global.mBLERetryCount = 0;
                Intent scanIntent = new Intent(this, BLEScanActivity.class);
                startActivity(scanIntent);
                drawer.closeDrawers();
                return true;

            case R.id.nav_send_feedback:
                // Opens a chooser for a mailto intent with a preset subject. The drawer is closed
                // afterwards by the navigation listener.
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@trainer.example", null));
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "SharpShot EZ-Trainer");
                startActivity(Intent.createChooser(sendIntent, "Send email..."));

                return true;
            default:
                // An unknown id falls back to the home index while leaving CURRENT_TAG as it was.
                navItemIndex = 0;
        }

        loadCurrentFragment();
        return true;
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press first.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawers();
            return;
        }

        // This private flag is never changed in this class, so from any section other than home,
        // back returns to home. From home, the default back handling applies.
        if (shouldLoadHomeFragOnBackPress) {
            // checking if user is on other navigation menu
            // rather than home
            if (navItemIndex != 0) {
                navItemIndex = 0;
                CURRENT_TAG = TAG_HOME;
                loadCurrentFragment();
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (navItemIndex == 0) {
            getMenuInflater().inflate(R.menu.main_activity, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.menu_options){
            // An interactive target opens the balloon dialog; otherwise the exercise's options are
            // shown.
            if(Global.InteractiveTarget())
                startActivity(new Intent(this, BalloonPopActivityDialog.class));
            else
                ExerciseInfo.ShowOptions();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Backing list for the spinner adapter. It is never reassigned, so clearing and refilling it
     * followed by notifyDataSetChanged updates the spinner in place.
     */
    ArrayList<String> mConnectedTargets = new ArrayList<String>();

    /**
     * Binds the given spinner to an adapter over the shared list and registers this activity as
     * its listener. The list starts empty until UpdateTargetList fills it.
     */
    public void SetupTargetList(Spinner spinner) {
        mTargetListSpinner = spinner;
        mConnectedTargets.clear();
        mTargetListSpinner.setOnItemSelectedListener(this);
        ArrayAdapter dataAdapter = new ArrayAdapter(Global.GetMainActivity(), R.layout.spinitem_white_medium, mConnectedTargets);
        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        mTargetListSpinner.setAdapter(dataAdapter);
    }

    public void UpdateTargetList() {
        // Looks the spinner up again in the current layout. Nothing happens unless that spinner
        // exists and already has an adapter.
        mTargetListSpinner = findViewById(R.id.spinnerTargetList);

        if(mTargetListSpinner != null && mTargetListSpinner.getAdapter() != null) {
            mConnectedTargets.clear();

            // With no targets the list holds a single placeholder line. With, for example, two
            // connected targets it holds their two names in Global's order.
            if (Global.GetBLECAS().isEmpty())
                mConnectedTargets.add("No target connected");
            else
                for (BLEControlActivity bca : Global.GetBLECAS())
                    mConnectedTargets.add(bca.GetName(true));

            ((BaseAdapter) mTargetListSpinner.getAdapter()).notifyDataSetChanged();

            // Restores the previously chosen target so the spinner matches Global.mCurrentBLE.
            mTargetListSpinner.setSelection(Global.mCurrentBLE);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner position is used directly as the index of the current target.
        Global.mCurrentBLE = position;

        {
            // The home target image is refreshed only when a current target exists and the home
            // view is in the layout.
            if (Global.GetCurrentBLE() != null) {
                ImageView targetView = findViewById(R.id.homeTargetView);
                // Updating the target
                if(targetView != null) {
                    targetView.setImageResource(Global.GetCurrentTargetInfo().mTargetImageId);
                    targetView.invalidate();
                }
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses the same menu-position mapping as selectNavMenu (4 becomes 7) before refreshing the
        // controls.
        int adjIndex = navItemIndex;
        if(adjIndex == 4)
            adjIndex = 7;
        navigationView.getMenu().getItem(adjIndex).setChecked(true);
        UpdateControls();
    }

    /**
     * Applies the upgrade calibration once, under keys prefixed with the target name; for example,
     * a target named "X" gets "Xcalibrate_left" and "Xcalibrate_down". It then sends the shot mode
     * and colour to all targets.
     */
    public void UpdateBox(SharedPreferences sp) {
        // The upgrade flags stay set until a target is connected, so the adjustment waits for a
        // later call.
        if(Global.mUpdateVersion109 || Global.mUpdateVersion111) {
            if (Global.GetCurrentBLE() != null) {
                String tn = Global.GetCurrentBLE().GetName(false);
                // One-time calibration adjustment after upgrading from an older version
                if (Global.mUpdateVersion109)
                    sp.edit().putFloat(tn + "calibrate_left", 0.55f).commit();
                // Only one of the two flags can be set, since both come from a single stored
                // version string; this gives a left value of 0.55 or 0.25, and down is 0.1 either
                // way.
                if (Global.mUpdateVersion111)
                    sp.edit().putFloat(tn + "calibrate_left", 0.25f).commit();
                sp.edit().putFloat(tn + "calibrate_down", 0.1f).commit();

                Global.mUpdateVersion109 = false;
                Global.mUpdateVersion111 = false;
            }
        }

        // Both settings default to "1" when missing.
        String sm   = sp.getString("Shot mode", "1");
        String bcol = sp.getString("Laser shot color", "1");

        // Byte 0 is 1 only for shot mode "2"; byte 1 maps colours "1", "2" and "3" to 0, 1 and 2,
        // and any other value leaves the zero the array starts with. For example, mode "2" with
        // colour "3" sends {1, 2}.
        byte[] writeBuffer = new byte[2];
        if (!sm.equals("2"))
            writeBuffer[0] = 0x00;
        else
            writeBuffer[0] = 0x01;

        if (bcol.equals("1"))
            writeBuffer[1] = 0x00;
        else if (bcol.equals("2"))
            writeBuffer[1] = 0x01;
        else if (bcol.equals("3"))
            writeBuffer[1] = 0x02;

        Global.WriteCharacteristicAll(Global.mShotModeUUID, writeBuffer, 0);
    }


    /**
     * Called on every resume after the exercise-ended flag is reset.
     */
    private void UpdateControls() {
        Global.mExerciseEnded = false;
        // With auto start enabled and either development mode on or a target connected, the
        // session starts immediately and the remaining refresh is skipped.
        if(Global.mAutoStartSession && (Global.IsDevelopmentMode() || Global.IsConnected())) {
            HomeFragment.OnStartBtnPressed(this);
            return;
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if(mUpdateBox) {
            UpdateBox(sp);
        }
        // Cleared whether or not UpdateBox ran, so the settings are only resent when something
        // sets mUpdateBox again.
        mUpdateBox = false;

        Global.SetShooterName(findViewById(R.id.textShooterName));
        Global.SetShootingMode(findViewById(R.id.textStartShootingMode));

        // "default" selects the system notification sound; any other value is taken as a ringtone
        // URI.
        String ringtone = sp.getString("notifications_new_message_ringtone", "default");
        if("default".equals(ringtone))
            Global.mHitSound = RingtoneManager.getRingtone(getApplicationContext(), Uri.parse("content://settings/system/notification_sound"));
        else
            Global.mHitSound = RingtoneManager.getRingtone(getApplicationContext(), Uri.parse(ringtone));

        // One-shot request from elsewhere to re-enable the start button, cleared after it is
        // handled.
        if(Global.mSetStartClickable) {
            FloatingActionButton startButton = findViewById(R.id.btnStart);
            if(startButton != null) {
                startButton.setClickable(true);
            }
            Global.mSetStartClickable = false;
        }
    }

    /**
     * Writes two random demo sessions for the first run, sharing one SessionInfo object. The
     * second session is written after the first by overwriting its exercise fields and hits.
     */
    private void SetupDemoFiles() {
        SessionInfo si = new SessionInfo(1, Global.GetExerciseInfo( 0 ).mExerciseName, Global.GetExerciseInfo( 0 ).mExerciseImageIdDark,
                "Alex Sample", "1", "1", "1", "Example Session" );
        si.mTargetIDs.put("SharpShot_9999T", 0);

        float ts = 0.0f;
        // nextInt(5, 20) returns 5 to 19, so the first session gets 6 to 20 shots.
        int nShots = ThreadLocalRandom.current().nextInt(5, 20) + 1;
        for (int nLoop = 0; nLoop < nShots; nLoop++) {
            HitInfo hi = new HitInfo();

            // Positions are fractions in [-0.49, 0.45) of the target width and height, and radii
            // are 0.025 to 0.1 of the width.
            double dValueX = ThreadLocalRandom.current().nextDouble(-0.49,  0.45);
            hi.SetCenterX((float) (dValueX * Global.mTargetWidthInInches) );
            double dValueY = ThreadLocalRandom.current().nextDouble(-0.49,  0.45);
            hi.SetCenterY((float) (dValueY * Global.mTargetHeightInInches) );
            double dValueR = ThreadLocalRandom.current().nextDouble(0.025, 0.1);
            hi.SetRadius((float) (dValueR * Global.mTargetWidthInInches));

            // Timestamps accumulate, so they always increase; for example, draws of 500 and 1200
            // give 500 then 1700.
            hi.mTimestamp = (float) ThreadLocalRandom.current().nextDouble(100.0, 2000.0) + ts;

            ts = hi.mTimestamp;

            hi.SetTargetname("SharpShot_9999T");
            hi.SetHitPos(nLoop);
            si.mHits.add(hi);
        }
        SessionIO.WriteSession(si, null);


        si.mTargetID = 2;
        si.mExerciseName = Global.GetExerciseInfo(2).mExerciseName;
        si.mExerciseImageID = Global.GetExerciseInfo(2).mExerciseImageIdDark;
        si.mTargetID = 2;
        si.mHits.clear();
        // The second session gets 6 to 8 hits.
        int nHits = ThreadLocalRandom.current().nextInt(5, 8) + 1;
        for (int nLoop = 0; nLoop < nHits; nLoop++) {
            HitInfo hi = new HitInfo();

            double dValueX = ThreadLocalRandom.current().nextDouble(-0.49,  0.45);
            hi.SetCenterX((float) (dValueX * Global.mTargetWidthInInches) );
            double dValueY = ThreadLocalRandom.current().nextDouble(-0.49,  0.45);
            hi.SetCenterY((float) (dValueY * Global.mTargetHeightInInches) );
            double dValueR = ThreadLocalRandom.current().nextDouble(0.025, 0.1);
            hi.SetRadius((float) (dValueR * Global.mTargetWidthInInches));

            // These timestamps are drawn independently, not accumulated.
            hi.mTimestamp = (float) ThreadLocalRandom.current().nextDouble(100.0, 2000.0);
            // Values 0 to 7 out of 0 to 9 mark a hit valid, about 8 in 10.
            hi.SetValid( ThreadLocalRandom.current().nextInt(0, 10) < 8 );

            hi.SetTargetname("SharpShot_9999T");
            hi.SetHitPos(nLoop);
            si.mHits.add(hi);
        }
        SessionIO.WriteSession(si, null);
    }

    /**
     * Shows an indefinite snackbar whose RESTART action calls completeUpdate when an update
     * manager exists.
     */
    private void popupSnackbarForCompleteUpdate() {
        ConstraintLayout coordinatorLayout = findViewById(R.id.snackLayout);
        Snackbar snackbar =
                Snackbar.make(
                        coordinatorLayout,
                        "Tap Restart to install update",
                        Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("RESTART", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (appUpdateManager != null) {
                    appUpdateManager.completeUpdate();
                    Snackbar.make(coordinatorLayout, "Updating!", Snackbar.LENGTH_SHORT ).show();
                }
            }
        });
        snackbar.show();

    }
}
