/*
 * Shows the targets in a grid from TargetImagesAdapter. The target passed in is checked, and the
 * overridden getView paints checked cells light grey. A tap returns the tapped position as the
 * result and closes the screen.
 */
package com.torrafen.sharpshottrainer.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import com.torrafen.sharpshottrainer.R;
import com.torrafen.sharpshottrainer.adapters.TargetImagesAdapter;

/**
 * Picks a target for a session review. The target passed in "targetID" is checked and
 * highlighted; a tap returns its index under "targetID".
 */
public class TargetsActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_targets);

        final GridView grid = findViewById(R.id.gridTargetPicker);
        grid.setAdapter(new TargetImagesAdapter(this)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View vi = super.getView(position, convertView, parent);
                // Unchecked cells are reset to transparent because convertView may be a recycled
                // cell that was checked.
                vi.setBackgroundColor(grid.isItemChecked(position) ? Color.LTGRAY : Color.TRANSPARENT);
                return vi;
            }
        });
        // With no extra, the first target is the one checked.
        grid.setItemChecked(getIntent().getIntExtra("targetID", 0), true);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The grid position is returned as the target index.
                setResult(RESULT_OK, new Intent().putExtra("targetID", position));
                finish();
            }
        });
    }
}
