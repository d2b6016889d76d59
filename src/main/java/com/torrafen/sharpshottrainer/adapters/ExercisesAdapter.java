/*
 * Fills a list or grid with one row per exercise, taking the count and each row's image, name and
 * summary from Global's exercise table by position. getItem returns null and getItemId returns 0,
 * so callers must work from the position alone.
 */
package com.torrafen.sharpshottrainer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrafen.sharpshottrainer.R;
import com.torrafen.sharpshottrainer.data.Global;

public class ExercisesAdapter extends BaseAdapter {
    private Context mContext;

    public ExercisesAdapter(Context c) {
        mContext = c;
    }
    public int getCount() {
        return Global.GetExerciseInfoCount();
    }
    public Object getItem(int position) {
        return null;
    }
    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;

        // A null convertView means there is no recycled row to reuse. Every field is set again
        // below, so a reused row never keeps content from the position it showed before.
        if(convertView==null) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.listitem_exercises, null);
        }

            ImageView imageView= vi.findViewById(R.id.imageExercise);
            // The dark image variant is shown, and each field is looked up again by position.
            imageView.setImageResource(Global.GetExerciseInfo(position).mExerciseImageIdDark);

        TextView textExerciseName = vi.findViewById(R.id.textExerciseName);
        textExerciseName.setText(Global.GetExerciseInfo(position).mExerciseName);

        TextView textExerciseSummary = vi.findViewById(R.id.textExerciseSummary);
        textExerciseSummary.setText(Global.GetExerciseInfo(position).mExerciseSummary);

        return vi;
    }

}
