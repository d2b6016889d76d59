/*
 * Builds the home screen from shared state in Global: shooter name, training controls, target
 * image and name, shooting mode, and the target spinner, which MainActivity fills. Once the target
 * image has been measured, a one-shot layout listener centres the start button and its label on
 * the target's bottom edge and asks MainActivity to refresh the target list. The other buttons
 * either switch MainActivity to another fragment or open a picker activity. The static start
 * handler is shared with MainActivity and chooses between scanning for a BLE controller first and
 * going straight to a shooting session, using the auto-start flag in Global to remember that a
 * session should follow the connection.
 */
package com.torrafen.sharpshottrainer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.torrafen.sharpshottrainer.BLEScanActivity;
import com.torrafen.sharpshottrainer.R;
import com.torrafen.sharpshottrainer.activity.MainActivity;
import com.torrafen.sharpshottrainer.activity.SelectShooterDialog;
import com.torrafen.sharpshottrainer.activity.SelectShotModeActivity;
import com.torrafen.sharpshottrainer.activity.ShootingActivity;
import com.torrafen.sharpshottrainer.data.Global;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link HomeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HomeFragment extends Fragment
{
    /**
     * Bundle key under which newInstance stores its first string and onCreate reads it back.
     */
    private static final String ARG_PARAM1 = "param1";
    /**
     * Bundle key for the second string, used the same way.
     */
    private static final String ARG_PARAM2 = "param2";
    private static final int MY_PERMISSION_RESPONSE = 42;

    private String mParam1;
    private String mParam2;

    public HomeFragment()
    {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment HomeFragment.
     */
    public static HomeFragment newInstance(String param1, String param2)
    {
        // The values go into the arguments bundle rather than fields so they survive the system
        // recreating the fragment through the empty constructor.
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was made with the plain constructor instead of
        // newInstance, and then both params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        final View view =inflater.inflate(R.layout.fragment_home, container, false);

        Global.SetShooterName(view.findViewById(R.id.textShooterName));
        Global.SetTrainingCtrls(view);
        final ImageView targetView = view.findViewById(R.id.homeTargetView);
        targetView.setImageResource(Global.GetCurrentTargetInfo().mTargetImageId);
        Global.SetShootingMode(view.findViewById(R.id.textStartShootingMode));
        ((TextView)view.findViewById(R.id.textTargetName)).setText(Global.GetCurrentTargetInfo().mTargetName);
        Global.GetMainActivity().SetupTargetList(view.findViewById(R.id.spinnerTargetList));

        // Measured sizes are zero until layout has run, so the button placement waits for the
        // first global layout pass.
        ViewTreeObserver vto = targetView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the placement run once; otherwise every later
                // layout pass would redo the margins.
                targetView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int targetWidth = targetView.getMeasuredWidth();
                int targetHeight = targetView.getMeasuredHeight();

                FloatingActionButton fab = Global.GetMainActivity().findViewById(R.id.btnStart);
                int fabWidth = fab.getMeasuredWidth();
                int fabHeight = fab.getMeasuredHeight();

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(fabWidth, fabHeight);
                // Centres the button horizontally on the target and puts its middle on the
                // target's bottom edge: for an 800x600 target and a 100x100 button the margins are
                // left 350 and top 550.
                params.setMargins(targetWidth/2 - fabWidth/2,targetHeight-fabHeight/2,0,0);
                fab.setLayoutParams(params);

                TextView tv = Global.GetMainActivity().findViewById(R.id.textStart);
                int tvWidth = tv.getMeasuredWidth();
                int tvHeight = tv.getMeasuredHeight();

                params = new FrameLayout.LayoutParams(tvWidth, tvHeight);
                params.setMargins(targetWidth/2 - tvWidth/2,targetHeight-tvHeight/2,0,0);
                tv.setLayoutParams(params);
                Global.GetMainActivity().UpdateTargetList();
            }
        });

        view.findViewById(R.id.btnStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                OnStartBtnPressed(Global.GetMainActivity());
            }
        });

        view.findViewById(R.id.btnTrainingMode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Global.GetMainActivity().DisplayFragment(R.id.nav_training);
            }
        });

        view.findViewById(R.id.btnTarget).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Global.GetMainActivity().DisplayFragment(R.id.nav_targets);
            }
        });

        view.findViewById(R.id.btnName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(view.getContext(), SelectShooterDialog.class);
                startActivity(intent);
            }
        });

        view.findViewById(R.id.btnShootingMode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Global.GetMainActivity().mUpdateBox = true;
                Intent intent = new Intent(view.getContext(), SelectShotModeActivity.class);
                startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Static and given the activity, so it works without a fragment instance.
     */
    public static void OnStartBtnPressed(MainActivity mainActivity)
    {
        // if app is started and we don't have a ble controller connection then connect
        // after connecting, the default option is to auto-start the shooting session
        if (Global.GetCurrentBLE() == null && !Global.IsDevelopmentMode() && !Global.mAutoStartSession)
        {
            // With no BLE controller, outside development mode and with no connection already
            // pending, the button is disabled, the auto-start flag set and the retry count reset
            // before the scan screen opens.
            mainActivity.findViewById(R.id.btnStart).setClickable(false);
            Global.mAutoStartSession = true;
            Global.mBLERetryCount = 0;
            mainActivity.startActivity(new Intent(mainActivity, BLEScanActivity.class));
        }
        else
        {
            // Any other case, including a second press while the auto-start flag is still set,
            // clears the flag, re-enables the button, announces "Get ready" and opens the shooting
            // screen.
            mainActivity.findViewById(R.id.btnStart).setClickable(true);
            Global.mAutoStartSession = false;
            Global.DoSpeech("Get ready", true);
            Intent intent = new Intent(mainActivity, ShootingActivity.class);
            mainActivity.startActivity(intent);
        }
    }
}
