/*
 * Lets the user pick an exercise from a list. The tapped position becomes Global's current
 * exercise ID and is committed to the default preferences. The now-current exercise then loads its
 * options from those same preferences, and home is shown.
 */
package com.torrafen.sharpshottrainer.fragment;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.torrafen.sharpshottrainer.R;
import com.torrafen.sharpshottrainer.adapters.ExercisesAdapter;
import com.torrafen.sharpshottrainer.data.Global;

/**
 * The training section: a tap makes that exercise current, saves it, loads its options and goes
 * back home.
 */
@SuppressLint("ApplySharedPref")
public class TrainingFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_training, container, false);
        ListView list = view.findViewById(R.id.listExercises);
        list.setAdapter(new ExercisesAdapter(getContext()));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // Must be assigned before GetCurrentExerciseInfo is called below, so that call
                // sees the newly chosen position rather than the previous one.
                Global.mCurrentExerciseID = position;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                // Committed synchronously, and before SetOptions reads the same preferences.
                // BluetoothTest's Go writes this key to start in a chosen exercise.
                prefs.edit().putInt(getString(R.string.exercise_mode), position).commit();
                Global.GetCurrentExerciseInfo().SetOptions(prefs);
                Global.GetMainActivity().DisplayFragment(R.id.nav_home);
            }
        });
        return view;
    }
}
