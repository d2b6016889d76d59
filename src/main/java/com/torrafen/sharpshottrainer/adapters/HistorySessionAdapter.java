/*
 * Backs a RecyclerView of saved training sessions from an array of session files taken from
 * SessionIO.GetSortedFiles(true). Each bind reads one file into a SessionInfo and shows its
 * exercise image and name, target name, shooter and formatted timestamp. Tapping any of the row's
 * text or image loads that session into Global.mSessionInfo and opens SessionReview. The delete
 * button asks for confirmation, removes the file, refetches the array and redraws the list.
 */
package com.torrafen.sharpshottrainer.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torrafen.sharpshottrainer.R;
import com.torrafen.sharpshottrainer.SessionIO;
import com.torrafen.sharpshottrainer.activity.SessionReview;
import com.torrafen.sharpshottrainer.data.Global;
import com.torrafen.sharpshottrainer.data.SessionInfo;

import java.io.File;
import java.text.SimpleDateFormat;

public class HistorySessionAdapter extends RecyclerView.Adapter<HistorySessionAdapter.MyViewHolder>
{
    private Context mContext;
    /**
     * mFiles is replaced as a whole after each delete; getItemCount and binding index it by
     * adapter position.
     */
    public File[] mFiles;

    public HistorySessionAdapter(Context context)
    {
        mContext = context;
        // The files are listed once here, and only a delete in this adapter lists them again.
        mFiles = SessionIO.GetSortedFiles(true);
    }

    @Override
    public int getItemCount()
    {
        return mFiles.length;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView exerciseImage;
        public TextView exercise;
        public TextView targetname;
        public TextView time;
        public TextView shooter;
        Button delBtn;

        public MyViewHolder(View view)
        {
            super(view);
            exerciseImage = view.findViewById(R.id.exerciseModeIcon);
            exercise = view.findViewById(R.id.textTrainingMode);
            targetname = view.findViewById(R.id.textTargetName);
            time = view.findViewById(R.id.textSessionDate);
            shooter = view.findViewById(R.id.textShooterNameHistory);
            delBtn = view.findViewById(R.id.btnDelete);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_past_session, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position)
    {
        // The session file is parsed on every bind rather than cached, so scrolling back to a row
        // reads the file again; a null result goes to the error branch.
        SessionInfo si = SessionIO.ReadSession(mFiles[position]);

        if(si != null)
        {
            holder.exerciseImage.setImageResource(si.mExerciseImageID);
            holder.exercise.setText(si.mExerciseName);
            // The target name comes from Global's target table, indexed by the target id stored in
            // the session.
            holder.targetname.setText(Global.GetTargetInfo(si.mTargetID).mTargetName);
            holder.shooter.setText(si.mShooterName);

            if(si.mTimestamp != null)
            {
                // The pattern comes from Global.mTimeStampFormat, and a new formatter is built on
                // each bind.
                SimpleDateFormat sdf = new SimpleDateFormat(Global.mTimeStampFormat);
                String timeStr = sdf.format(si.mTimestamp);
                holder.time.setText(timeStr);
            }
            else
                holder.time.setText("");
        }
        else
        {
            // Every field is cleared on failure so that a recycled holder shows nothing from the
            // session it displayed last.
            holder.exerciseImage.setImageDrawable(null);
            holder.exercise.setText("Error reading session.");
            holder.targetname.setText("");
            holder.shooter.setText("");
            holder.time.setText("");
        }

        // The file itself is stored on the button, so the delete confirmation reads the file from
        // the tag instead of relying on the captured position.
        holder.delBtn.setTag(mFiles[position]);

        // This listener and the four below all do the same thing, passing the position captured
        // when the row was bound.
        holder.exerciseImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onItemClick(position);
            }
        });
        holder.exercise.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onItemClick(position);
            }
        });
        holder.targetname.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onItemClick(position);
            }
        });

        holder.shooter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onItemClick(position);
            }
        });

        holder.time.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onItemClick(position);
            }
        });

        holder.delBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder dlgDelete = new AlertDialog.Builder(v.getContext());
                dlgDelete.setTitle("Delete Session");
                dlgDelete.setMessage("Are you sure you want to delete session?");
                dlgDelete.setNegativeButton("Cancel", null);
                dlgDelete.setPositiveButton("Ok", new AlertDialog.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // v is the clicked delete button, and a view's findViewById matches the
                        // view itself when the ids are equal. So this returns that same button and
                        // the file tagged on it.
                        Button delBtn = v.findViewById(R.id.btnDelete);
                        File file = (File)delBtn.getTag();
                        file.delete();
                        // Listing the files again, instead of editing the array, keeps indexes
                        // matched to the sorted files on disk. notifyDataSetChanged then rebinds
                        // every row.
                        mFiles = SessionIO.GetSortedFiles(true);
                        notifyDataSetChanged();
                    }
                });
                dlgDelete.show();
            }
        });

        // Rows alternate in colour by position: 0 is light gray, 1 is white, 2 is gray again.
        if(position % 2 == 0)
        {
            holder.itemView.setBackgroundColor(Color.LTGRAY);
        }
        else
        {
            holder.itemView.setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * Reads the session at the given index of a fresh sorted listing into the shared
     * Global.mSessionInfo, then starts SessionReview from the main activity.
     */
    public void onItemClick(int position)
    {
        // Pull the file info right before we use it since there is a delete button on this fragment
        // and the file order or even file can change.
        File files[] = SessionIO.GetSortedFiles(true);

        // Save old info in case read fails.
        SessionInfo si = Global.mSessionInfo;

        // If the read returns null, the previous session is put back and no activity starts, so a
        // file that cannot be read leaves Global.mSessionInfo as it was.
        Global.mSessionInfo = SessionIO.ReadSession(files[position]);
        if(Global.mSessionInfo == null)
        {
            Global.mSessionInfo = si;
            return;
        }

        // Global.GetMainActivity() serves both as the Intent's context and as the activity that
        // launches it; mContext is not used.
        Intent intent = new Intent(Global.GetMainActivity(), SessionReview.class);

        // Make sure we don't automatically save this session.
        intent.putExtra("AlreadySaved", true);

        // The activity will reload this session. Pass it the file with the session data.
        intent.putExtra("Filename", files[position].getName());

        Global.GetMainActivity().startActivity(intent);
    }
}
