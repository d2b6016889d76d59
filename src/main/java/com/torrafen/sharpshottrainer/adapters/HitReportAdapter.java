/*
 * Backs a RecyclerView listing the current session's hits, filtered by the box name currently
 * selected. Each row shows the shot order, horizontal and vertical offsets, time and, for one
 * filter, the target name. getItemCount rebuilds the filtered list from Global.GetHits() and
 * caches it in mHits, which onBindViewHolder then indexes, so binding depends on a count taken
 * with the same mBoxName. Rows are striped, or, for shoot/don't-shoot sessions, coloured by
 * whether the hit was valid and not a miss.
 */
package com.torrafen.sharpshottrainer.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torrafen.sharpshottrainer.R;
import com.torrafen.sharpshottrainer.activity.ShootingActivity;
import com.torrafen.sharpshottrainer.data.Global;
import com.torrafen.sharpshottrainer.data.HitInfo;

import java.util.Vector;

public class HitReportAdapter extends RecyclerView.Adapter<HitReportAdapter.MyViewHolder>
{
    private Context mContext;
    private String mUnits;
    /**
     * Starts as the all-targets string. The owner can change it, and the new filter takes effect
     * the next time getItemCount runs.
     */
    public String mBoxName;
    /**
     * The filtered hits from the last getItemCount call; onBindViewHolder reads rows from here.
     */
    Vector<HitInfo> mHits;

    public HitReportAdapter(Context context, String units)
    {
        mContext = context;
        mUnits = units;
        mBoxName = context.getString(R.string.all_targets);
    }

    @Override
    public int getItemCount()
    {
        Vector<HitInfo> hits = Global.GetHits();
        // Filtering again on every count lets a notifyDataSetChanged pick up both new hits and a
        // changed mBoxName.
        mHits = Global.GetFilteredHits(hits, mBoxName, mContext);

        return mHits.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder
    {
        public TextView order;
        public TextView xPos;
        public TextView yPos;
        public TextView time;
        public TextView target;

        public MyViewHolder(View view)
        {
            super(view);
            order = view.findViewById(R.id.textHitOrder);
            xPos = view.findViewById(R.id.textXPos);
            yPos = view.findViewById(R.id.textYPos);
            time = view.findViewById(R.id.textHitTime);
            target = view.findViewById(R.id.textTargetName);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_hitinfo, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position)
    {
        HitInfo hitInfo = this.mHits.get(position);
        if(hitInfo.GetIsInfo())
        {
            // Info rows carry their own text for each column.
            holder.order.setText( hitInfo.GetInfoField(0));
            holder.xPos.setText(hitInfo.GetInfoField(1));
            holder.yPos.setText(hitInfo.GetInfoField(2));
            holder.time.setText(hitInfo.GetInfoField(3));
        }
        else
        {
            // Hit positions start at zero, so a GetHitPos() of 0 is shown as 1.
            int displayedPos = hitInfo.GetHitPos() + 1;
            holder.order.setText(Integer.toString(displayedPos));
            // The offset texts are formatted in the units string passed to the constructor.
            holder.xPos.setText(ShootingActivity.GetRLText(hitInfo, mUnits));
            holder.yPos.setText(ShootingActivity.GetUDText(hitInfo, mUnits));
            holder.time.setText(ShootingActivity.GetShotTime(hitInfo, false));
        }

        holder.target.setText(hitInfo.GetTargetName());
        holder.target.setVisibility(hitInfo.GetTargetName().isEmpty()?View.GONE:View.VISIBLE);

        // The final visibility depends only on the filter: the target column shows only when
        // mBoxName equals the all-with-names string, ignoring case.
        if(mBoxName.equalsIgnoreCase(mContext.getString(R.string.all_with_names)) == false)
        {
            holder.target.setVisibility(View.GONE);
        }
        else
        {
            holder.target.setVisibility(View.VISIBLE);
        }

        // Stripes by position: even rows are light gray and odd rows are white.
        if (position % 2 == 0)
        {
            holder.itemView.setBackgroundColor(Color.LTGRAY);
        }
        else
        {
            holder.itemView.setBackgroundColor(Color.WHITE);
        }

        // Color code the shots for a shoot/dontshoot exercise.
        if (Global.IsSessionShootDontShoot(Global.GetSessionInfo()) == true)
        {
            // This colour replaces the stripe: green for a valid hit that is not a miss, red
            // otherwise. A valid hit that is flagged as a miss is therefore red.
            if (hitInfo.GetValid() == true && hitInfo.GetMiss() == false)
            {
                holder.itemView.setBackgroundColor(Color.GREEN);
            }
            else
            {
                holder.itemView.setBackgroundColor(Color.RED);
            }
        }
    }
}
