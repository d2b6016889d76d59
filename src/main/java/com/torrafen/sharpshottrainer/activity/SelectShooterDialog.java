/*
 * Edits the shooter list and picks the current shooter, both in the default shared preferences.
 * The list is one string under "shooters", read by GetShooters and written whole by SaveShooters;
 * the choice is "shooter_name". ShootersAdapter holds the working list, OnAdd adds to it and
 * saves, and a tap stores the tapped name and closes. The static helpers take their context from
 * Global.GetMainActivity, so the main activity must be set before they run.
 */
package com.torrafen.sharpshottrainer.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.torrafen.sharpshottrainer.R;
import com.torrafen.sharpshottrainer.adapters.ShootersAdapter;
import com.torrafen.sharpshottrainer.data.Global;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Lists the shooters: add a name, delete one (in the adapter), or tap one to make it current.
 */
@SuppressLint("ApplySharedPref")
public class SelectShooterDialog extends AppCompatActivity
{
    /**
     * The shooters are stored as one string with this separator, which a one-line name can't hold.
     */
    private static final String SEPARATOR = "\n";
    private ShootersAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_shooter);

        // The adapter starts with the sorted stored list.
        mAdapter = new ShootersAdapter(this, GetShooters());
        ListView list = findViewById(R.id.listShooters);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // commit writes synchronously, so the choice is stored before the screen closes.
                PreferenceManager.getDefaultSharedPreferences(SelectShooterDialog.this).edit()
                        .putString("shooter_name", mAdapter.GetShooters().get(position)).commit();
                finish();
            }
        });
    }

    public void OnAdd(View v)
    {
        EditText editText = findViewById(R.id.editShooterName);
        // The name is trimmed and a blank one ignored; duplicates aren't checked here.
        String name = editText.getText().toString().trim();
        if(name.isEmpty())
            return;
        mAdapter.AddShooter(name);
        // The whole list is saved after each add, in the adapter's order; GetShooters sorts again
        // on read.
        SaveShooters(mAdapter.GetShooters());
        editText.setText("");
    }

    /**
     * A new list each call, sorted ignoring case. Nothing stored gives an empty list.
     */
    public static ArrayList<String> GetShooters()
    {
        String stored = PreferenceManager.getDefaultSharedPreferences(Global.GetMainActivity()).getString("shooters", "");
        ArrayList<String> shooters = new ArrayList<String>();
        // The empty check matters because splitting "" gives one empty name. Limit -1 keeps
        // trailing empty entries: "A\n" gives ["A", ""].
        if(!stored.isEmpty())
            shooters.addAll(Arrays.asList(stored.split(SEPARATOR, -1)));
        // For example, "bob", "Alice" sorts to "Alice", "bob".
        Collections.sort(shooters, String.CASE_INSENSITIVE_ORDER);
        return shooters;
    }

    public static void SaveShooters(ArrayList<String> shooters)
    {
        // An empty list is stored as "", which GetShooters reads back as an empty list.
        PreferenceManager.getDefaultSharedPreferences(Global.GetMainActivity()).edit()
                .putString("shooters", TextUtils.join(SEPARATOR, shooters)).commit();
    }
}
