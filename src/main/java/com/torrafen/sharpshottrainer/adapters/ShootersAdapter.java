/*
 * Shows the shooter names from the list the caller passed in, with a delete button on each row,
 * and lets names be added. Deleting asks for confirmation in a dialog, removes the entry at the
 * row position stored on the button's tag, saves the list through SelectShooterDialog.SaveShooters
 * and redraws. Adding appends the name, sorts the list case-insensitively and redraws.
 */
package com.torrafen.sharpshottrainer.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.torrafen.sharpshottrainer.R;
import com.torrafen.sharpshottrainer.activity.SelectShooterDialog;

import java.util.ArrayList;
import java.util.Collections;

public class ShootersAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * The list is the same instance the caller passed in and GetShooters returns, so changes made
     * here are visible there too.
     */
    private ArrayList<String> mShooterList;

    public ShootersAdapter(Context cur, ArrayList<String> shooterList)
    {
        mContext = cur;
        mShooterList = shooterList;
    }

    public ArrayList<String> GetShooters()
    {
        return mShooterList;
    }

    public int getCount()
    {
        return mShooterList.size();
    }

    public Object getItem(int position)
    {
        return null;
    }

    public long getItemId(int position)
    {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        View vi = convertView;

        if(convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.listitem_shooter, null);
        }

        TextView textShooter = vi.findViewById(R.id.textShooterName);
        textShooter.setText(mShooterList.get(position));

        Button delBtn = vi.findViewById(R.id.btnDelete);
        // The tag is set again on each bind, so a recycled row's button refers to its current
        // position when Ok is pressed.
        delBtn.setTag(position);
        delBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AlertDialog.Builder dlgDelete = new AlertDialog.Builder(view.getContext());
                dlgDelete.setTitle("Delete Shooter");
                dlgDelete.setMessage("Are you sure you want to delete this shooter?");
                dlgDelete.setNegativeButton("Cancel", null);
                dlgDelete.setPositiveButton("Ok", new AlertDialog.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        int pos = (Integer)delBtn.getTag();

                        // pos is an int, so remove(int) is chosen and the entry is removed by
                        // index, not by value.
                        mShooterList.remove(pos);

                        // The list is saved right after the removal so that the stored shooters
                        // match what is shown.
                        SelectShooterDialog.SaveShooters(mShooterList);

                        notifyDataSetChanged();
                    }
                });
                dlgDelete.show();
            }
        });

        return vi;
    }

    public void AddShooter(String name)
    {
        mShooterList.add(name);

        // Sorting after each add keeps the list ordered ignoring case; for example, adding "b" to
        // ["A", "C"] gives ["A", "b", "C"].
        Collections.sort(mShooterList, String.CASE_INSENSITIVE_ORDER);

        notifyDataSetChanged();
    }
}
