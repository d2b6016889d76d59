/*
 * Fills a grid with one cell per target, showing each target's name and image from Global's target
 * table by position, with the count also taken from Global. getItem returns null and getItemId
 * returns 0, so selection has to go by position.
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

public class TargetImagesAdapter extends BaseAdapter
{
    private Context mContext;

    public TargetImagesAdapter(Context c)
    {
        mContext = c;
    }
    public int getCount()
    {
        return Global.GetTargetInfoCount();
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

        // A recycled cell is reused when one is given; otherwise the target item layout is
        // inflated. Text and image are both set every time, so a reused cell never keeps old
        // content.
        if(convertView==null)
        {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.listitem_targets, null);
        }

        TextView textView = vi.findViewById(R.id.grid_text);
        ImageView imageView = vi.findViewById(R.id.grid_image);
        textView.setText(Global.GetTargetInfo(position).mTargetName);
        imageView.setImageResource(Global.GetTargetInfo(position).mTargetImageId);
        return vi;
    }

}
