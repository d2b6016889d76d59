/*
 * Fills a list with one row per help topic, taking the count and each row's icon, topic name and
 * summary from HelpInfo by position. getItem always returns null and getItemId always returns 0,
 * so any selection handling has to use the position.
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
import com.torrafen.sharpshottrainer.data.HelpInfo;

public class HelpTopicsAdapter extends BaseAdapter
{
    private Context mContext;

    public HelpTopicsAdapter(Context c)
    {
        mContext = c;
    }

    public int getCount()
    {
        return HelpInfo.GetHelpInfoCount();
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

        // Only a missing recycled view causes the help topic row layout to be inflated. Either
        // way, all three fields are filled below.
        if(convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.listitem_help_topic, null);
        }

        ImageView imageHelpTopicIcon = vi.findViewById(R.id.imageHelpTopicIcon);
        // The entry is fetched by position for each field, and the row keeps no state of its own
        // between binds.
        imageHelpTopicIcon.setImageResource(HelpInfo.GetHelpInfo(position).GetIconID());

        TextView textHelpTopic = vi.findViewById(R.id.textHelpTopic);
        textHelpTopic.setText(HelpInfo.GetHelpInfo(position).GetTopicName());

        TextView textHelpSummary = vi.findViewById(R.id.textHelpSummary);
        textHelpSummary.setText(HelpInfo.GetHelpInfo(position).GetSummary());

        return vi;
    }
}
