/*
 * Lets the user pick a target from a grid. The tapped position becomes Global's current target
 * index, is passed to the current box if one is connected, is committed to the default
 * preferences, and the home section is then shown. The grid position is stored unchanged, so the
 * adapter's item order is the target index order.
 */
package com.torrafen.sharpshottrainer.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.torrafen.sharpshottrainer.R;
import com.torrafen.sharpshottrainer.adapters.TargetImagesAdapter;
import com.torrafen.sharpshottrainer.data.Global;

/**
 * The targets section: a tap makes that target current, saves it and goes back home.
 */
@SuppressLint("ApplySharedPref")
public class TargetsFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_targets, container, false);
        GridView grid = view.findViewById(R.id.gridTargets);
        grid.setAdapter(new TargetImagesAdapter(getContext()));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // Set first, so the in-memory choice is already current when home is shown.
                Global.mCurrentTargetIndex = position;
                // The current box shows its own target, so it takes the choice too.
                if(Global.GetCurrentBLE() != null)
                    Global.GetCurrentBLE().SetTargetIndex(position);
                // commit writes synchronously, which is why ApplySharedPref is suppressed, so the
                // choice is stored before the screen changes.
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                        .putInt(getString(R.string.pref_target_image_id), position).commit();
                // Navigation comes last, after the index, the box and the preference have all been
                // updated.
                Global.GetMainActivity().DisplayFragment(R.id.nav_home);
            }
        });
        return view;
    }
}
