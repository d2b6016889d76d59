/*
 * Shows a finished shooting session for review on two swipeable pages: a target page that draws
 * the hits over a target image (section 0) and a report page listing the hits, filtered by target
 * box (section 1). Session data is read from Global's current session and hit list rather than
 * passed in, and the static fields shared between the activity and its fragments (pager, hit list,
 * target view, target name, current target ID) connect the two pages. The options menu computes
 * statistics, saves the session, shares a screenshot of the target page or edits the comment.
 * Saving on back needs write-storage permission, and the save prompt is retried until a save
 * succeeds or the user declines.
 */
package com.torrafen.sharpshottrainer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.torrafen.sharpshottrainer.DrawingView;
import com.torrafen.sharpshottrainer.R;
import com.torrafen.sharpshottrainer.SessionIO;
import com.torrafen.sharpshottrainer.adapters.HitReportAdapter;
import com.torrafen.sharpshottrainer.data.Global;
import com.torrafen.sharpshottrainer.data.HitInfo;
import com.torrafen.sharpshottrainer.data.SessionInfo;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

public class SessionReview extends AppCompatActivity {

    /**
     * Destination name from the "Filename" intent extra, passed unchanged to
     * SessionIO.WriteSession.
     */
    public String mFilename;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Static so that the floating buttons wired up inside the static fragment class can flip
     * between the two pages.
     */
    private static ViewPager mViewPager;
    /**
     * Static so that the fragments can build their spinner adapter from the activity context.
     */
    private static Context mContext;
    static Spinner spinner;
    /**
     * Starts from the "AlreadySaved" extra. It becomes true after a successful write or when the
     * user declines to save on back, and is reset to false when the comment is edited.
     */
    private boolean mSessionSaved = false;
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * True only after the write-storage permission is confirmed. Only onBackPressed checks it; the
     * menu save action does not.
     */
    private boolean mAllowSave = false;

    /**
     * Set by the report page and read by the spinner listener, which casts its adapter to change
     * the box filter.
     */
    private static RecyclerView mHitsRecyclerView;

    /**
     * Links the pager to its two sections and reads the saved state and filename from the
     * launching intent. Because of the permission step, mAllowSave may still be false when
     * onCreate returns; it turns true later in onRequestPermissionsResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_review);
        mContext = this;

        // Set up the toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        mSessionSaved = getIntent().getBooleanExtra("AlreadySaved", false);
        mFilename = getIntent().getStringExtra("Filename");

        setupActionBar();

        // keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (checkPermission()){
            // Permission already granted
            mAllowSave = true;
        } else {
            requestPermission(); // Code for permission
        }
    }

    private void setupActionBar() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private boolean checkPermission() {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When the system says a rationale should be shown, only a toast is displayed and no request
     * is made. In that case mAllowSave stays false for this activity instance, so going back will
     * not offer to save.
     */
    private void requestPermission() {

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(this, "To save sessions allow storage permission in App Settings.", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * A cancelled request arrives with an empty grantResults array, which falls into the denied
     * branch and leaves saving disabled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("value", "Permission Granted, Now you can use local drive .");
                    mAllowSave = true;
                } else {
                    Log.e("value", "Permission Denied, You cannot use local drive .");
                    mAllowSave = false;
                }
                break;
        }
    }

    /**
     * The save dialog calls onBackPressed again after its buttons. By then mSessionSaved is true,
     * either from a successful write or from "No", so the second pass leaves the activity. If the
     * write failed, the flag stays false and the prompt appears again.
     */
    @Override
    public void onBackPressed(){
        // prompt to save session (if it hasn't been saved)
        if (!mSessionSaved && mAllowSave) {
            PromptSaveSession(true);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_session_review, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow goes through onBackPressed so that it gets the same save prompt as
        // the hardware back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return(true);
        }
        if (id == R.id.action_statistics) {
            ShowStatistics();
            return true;
        }

        if (id == R.id.action_save_session) {
            PromptSaveSession(false);
            return true;
        }

        // Captures the drawing cache of the target page's view, found by ID in the activity
        // hierarchy, and hands that bitmap to SessionIO for sharing.
        if (id == R.id.action_share_screenshot) {
            ImageView overlayView = findViewById(R.id.activeTargetView);
            overlayView.setDrawingCacheEnabled(true);
            Bitmap overlayBitmap = overlayView.getDrawingCache();
            SessionIO.ShareSession(this, overlayBitmap);
            return true;
        }

        if (id == R.id.action_add_edit_comment) {
            AddEditComment();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a text summary from Global's hit list. Hit centers are measured from (0,0), which is
     * treated as the bullseye. Lengths are multiplied by 2.54 when the session units are "2", so
     * the stored coordinates are taken to be inches.
     */
    private void ShowStatistics() {
        AlertDialog.Builder statsDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        statsDialog.setTitle("Session Statistics");

        LayoutInflater inflater = this.getLayoutInflater();
        View statsView = inflater.inflate(R.layout.review_statistics, null);
        statsDialog.setView(statsView);

        String unitsText = " inches";
        boolean metric = Global.GetSessionInfo().mUnits.equals("2");
        if (metric) {
            unitsText = " cm";
        }

        // When there are no hits the method returns before any division by hitCount, and the
        // dialog that was started is never shown.
        int hitCount = Global.GetHitCount(true);
        if (hitCount == 0) {
            Toast.makeText(this, "No hits in this session", Toast.LENGTH_SHORT).show();
            return;
        }
        // Sized by GetHitCount(true) while the loop below walks every element of GetHits(). The
        // two counts must match, or the array index goes out of range.
        float[] distances = new float[hitCount];
        RectF groupSize = new RectF();
        float totalMuzzleSize = 0;
        float totalDistance = 0;
        float totalSessionTime = 0;
        int hitNum = 0;

        for (HitInfo info : Global.GetHits()) {
            // Straight-line distance from the hit center to the origin. For example, a center at
            // (3, 4) gives 5.
            distances[hitNum] = (float)Math.sqrt(Math.pow(info.GetCenterX(), 2) + Math.pow(info.GetCenterY(), 2));
            totalDistance += distances[hitNum];

            // in free fire mode the session time is recomputed below from the first and last hit
            totalSessionTime += info.mTimestamp;

            // Muzzle movement is the hit circle's diameter after 0.1 is taken off the radius. For
            // example, a radius of 0.35 gives (0.35 - 0.1) * 2 = 0.5.
            totalMuzzleSize += (info.GetRadius() - 0.1f) * 2;

            ++hitNum;
        }

        // average muzzle movement size
        double avgMuzzleSize = totalMuzzleSize / hitCount * (metric ? 2.54 : 1.0);
        String muzzleText = String.format(Locale.US, "%.2f", avgMuzzleSize);

        //get session time for free fire, shot time for drills
        if (Global.IsFreeFire(Global.GetSessionInfo())) {
            // For free fire, the sum of timestamps is replaced by the span from the first hit to
            // the last. For example, hits at 2 s and 14 s give 12 s, and with 4 hits the average
            // shot time shown below is 3 s.
            totalSessionTime = Global.GetHits().lastElement().mTimestamp - Global.GetHits().firstElement().mTimestamp;
        }

        // average distance to bullseye
        double avgDistance = totalDistance / hitCount * (metric ? 2.54 : 1.0);
        String distTxt = String.format(Locale.US, "%.2f", avgDistance);

        // median distance to bullseye
        Arrays.sort(distances);
        float medianDistance = 0;
        // The distances are sorted first. With 4 sorted values [1, 2, 3, 4], indexes 2 and 1 give
        // (3 + 2) / 2 = 2.5. With 5 values, index 2 is taken directly.
        if (hitCount % 2 == 0) {
            // if hitCount is even
            medianDistance = (distances[(hitCount / 2)] + distances[(hitCount / 2) - 1]) / 2;
        }
        else {
            // if hitCount is odd
            medianDistance = distances[hitCount / 2];
        }
        String medianDistTxt = String.format(Locale.US, "%.2f", medianDistance * (metric ? 2.54 : 1.0));

        // total group sizes
        float groupSizeTotal = GetGroupSize(0, hitCount, groupSize);
        String groupSizeTotalTxt = String.format(Locale.US, "%.2f", groupSizeTotal * (metric ? 2.54 : 1.0));
        float groupCtrLoc = (float)Math.sqrt(Math.pow(groupSize.centerX(), 2) + Math.pow(groupSize.centerY(), 2));
        String groupCtrLocTxt = String.format(Locale.US, "%.2f", groupCtrLoc * (metric ? 2.54 : 1.0));

        String statsTxt = "Number of hits: " + Integer.toString(Global.GetHitCount(true)) + "\n\n";
        statsTxt += "Average shot time: " + ShootingActivity.GetShotTime(totalSessionTime / hitCount, false) + "\n";
        statsTxt += "Total session time: " + ShootingActivity.GetShotTime(totalSessionTime, false) + "\n\n";
        statsTxt += "Mean to bullseye: " + distTxt + unitsText + "\n";
        statsTxt += "Median to bullseye: " + medianDistTxt + unitsText + "\n\n";
        statsTxt += "Average muzzle movement: " + muzzleText + unitsText + "\n";
        statsTxt += "(muzzle movement indicated by green circles around each hit)\n\n";
        statsTxt += "Group Size/Ctr to Bullseye \n";
        statsTxt += "Total Group: " + groupSizeTotalTxt + "/" + groupCtrLocTxt + unitsText + "\n\n";
        statsTxt += "3 Shot Groups\n";

        // Steps through the hits in threes. The test loop + 2 <= hitCount keeps a final group of
        // two hits but drops a single trailing hit. With 7 hits, groups start at 0 and 3, and the
        // group at 6 is skipped. With 5 hits, the second group starts at 3 and holds only hits 3
        // and 4, because GetGroupSize stops at hitCount.
        for (int loop = 0; loop < hitCount; loop+=3) {
            if (loop + 2 <= hitCount) {
                float groupN_size = GetGroupSize(loop, loop + 3, groupSize);
                String groupN_sizeTxt = String.format(Locale.US, "%.2f", groupN_size * (metric ? 2.54 : 1.0));
                float groupN_ctr = (float)Math.sqrt(Math.pow(groupSize.centerX(), 2) + Math.pow(groupSize.centerY(), 2));
                String groupN_ctrTxt = String.format(Locale.US, "%.2f", groupN_ctr * (metric ? 2.54 : 1.0));

                statsTxt += "Group " + Integer.toString((loop / 3) + 1) + ": " + groupN_sizeTxt + "/" + groupN_ctrTxt + unitsText + "\n";
            }
            else {
                break;
            }
        }

        TextView statsTextView = statsView.findViewById(R.id.statsText);
        statsTextView.setText(statsTxt);

        statsDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        statsDialog.show();
    }

    /**
     * Euclidean distance between the centers of two hits, in stored units.
     */
    private float GetDistance(HitInfo hit1, HitInfo hit2) {
        return (float)Math.sqrt(Math.pow(hit1.GetCenterX() - hit2.GetCenterX(), 2) + Math.pow(hit1.GetCenterY() - hit2.GetCenterY(), 2));
    }

    /**
     * Measures hits from startHit up to endHit, exclusive, with the upper end capped at the hit
     * count. The outer loop adds each hit but the last to the box and compares it with every later
     * hit in range, so the result is the largest distance between any pair. A range with one hit
     * returns 0 and a box shrunk to that point. startHit must be a valid index, because it is read
     * before any bounds check.
     */
    private float GetGroupSize(int startHit, int endHit, RectF box) {
        int hitCount = Global.GetHitCount(true);
        float maxDistance = 0;
        float distance = 0;
        // Starting the box as the zero-size rectangle at the first hit's center makes union grow
        // it around the real points only, rather than around the origin.
        box.set(Global.GetHits().get(startHit).GetCenterX(), Global.GetHits().get(startHit).GetCenterY(),
                Global.GetHits().get(startHit).GetCenterX(), Global.GetHits().get(startHit).GetCenterY());

        int hitNum1;
        for (hitNum1 = startHit; (hitNum1 < (endHit - 1)) && (hitNum1 < hitCount); hitNum1++) {
            box.union(Global.GetHits().get(hitNum1).GetCenterX(), Global.GetHits().get(hitNum1).GetCenterY());
            distance = 0;

            for (int hitNum2 = hitNum1 + 1; (hitNum2 < endHit) && (hitNum2 < hitCount); hitNum2++) {
                distance = Math.max(distance, GetDistance(Global.GetHits().get(hitNum1), Global.GetHits().get(hitNum2)));
            }

            maxDistance = Math.max(maxDistance, distance);
        }

        // When the loop ends, hitNum1 points at the last hit in range, which the outer loop did
        // not add. For example, with start 0, end 3 and 7 hits, it stops at 2 and hit 2 is added
        // here. With start 3, end 6 and 5 hits, it stops at 5, past the list, so nothing is added.
        if (hitNum1 < hitCount) {
            box.union(Global.GetHits().get(hitNum1).GetCenterX(), Global.GetHits().get(hitNum1).GetCenterY());
        }

        return maxDistance;
    }

    /**
     * goBack is true when called from onBackPressed; the activity is then left after either
     * answer. From the menu, "No" does nothing and the session stays unsaved.
     */
    private void PromptSaveSession(final boolean goBack) {
        if (mSessionSaved) {
            Toast.makeText(Global.GetMainActivity(), "Session already saved", Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder saveDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        saveDialog.setTitle("Save Session");
        saveDialog.setMessage("Do you want to save this session?");

        LinearLayout ll = new LinearLayout(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(lp);
        ll.setGravity(Gravity.CLIP_VERTICAL);
        ll.setPadding(5, 2, 2, 2);

        final EditText comment = new EditText(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        comment.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
        // Starts with the current session comment so that saving keeps any comment entered
        // earlier.
        comment.setText(Global.GetSessionInfo().mComment);
        TextView commentLbl = new TextView(this);
        commentLbl.setText("Enter comment (optional):");

        LinearLayout.LayoutParams commentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        commentParams.leftMargin = 10;
        ll.addView(commentLbl, commentParams);
        ll.addView(comment, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        saveDialog.setView(ll);

        saveDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The comment is copied into the session before writing so that it is saved with
                // the session.
                Global.GetSessionInfo().mComment = comment.getText().toString();
                SaveSession();

                if (goBack) {
                    onBackPressed();
                }
            }
        });

        saveDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (goBack) {
                    // Marks the session as handled without writing it, so the repeated
                    // onBackPressed call leaves instead of prompting again.
                    mSessionSaved = true;
                    onBackPressed();
                }
            }
        });

        saveDialog.show();
    }

    /**
     * mSessionSaved changes only when WriteSession reports success. A failed write leaves it
     * false, so the next back press prompts again.
     */
    private void SaveSession() {
        if (!SessionIO.WriteSession(Global.GetSessionInfo(), mFilename)) {
            Toast.makeText(Global.GetMainActivity(), "Failed to save session", Toast.LENGTH_SHORT).show();
        }
        else {
            mSessionSaved = true;
            Toast.makeText(Global.GetMainActivity(), "Session saved", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Changes only the in-memory session comment and the report page's comment text. The session
     * is marked unsaved so the back prompt offers to write the change.
     */
    private void AddEditComment() {
        AlertDialog.Builder commentDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        commentDialog.setTitle("Add/Edit Comment");
        commentDialog.setMessage("Comment (optional):");

        LinearLayout ll = new LinearLayout(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(lp);
        ll.setGravity(Gravity.CLIP_VERTICAL);
        ll.setPadding(5, 2, 2, 2);

        final EditText comment = new EditText(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        comment.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
        comment.setText(Global.GetSessionInfo().mComment);
        LinearLayout.LayoutParams commentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        commentParams.leftMargin = 10;
        ll.addView(comment, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        commentDialog.setView(ll);

        final InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

        commentDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Global.GetSessionInfo().mComment = comment.getText().toString();
                TextView commentText = findViewById(R.id.textComment);
                // Mirrors SetupReportView: an empty comment hides the text view, and any other
                // comment shows it.
                commentText.setVisibility(Global.GetSessionInfo().mComment.isEmpty() ? View.GONE : View.VISIBLE);
                commentText.setText(Global.GetSessionInfo().mComment);
                mSessionSaved = false;

                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
            }
        });

        commentDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
            }
        });

        commentDialog.show();

        // The keyboard is forced open after the dialog is shown. Each button hides it again,
        // because a forced keyboard could stay open once the dialog closes.
        comment.requestFocus();
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment implements AdapterView.OnItemSelectedListener {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * Entries line up with the spinner positions. Positions 0 and 1 are always the two fixed
         * choices (all boxes, and all boxes with names), and the later entries are target box
         * names.
         */
        Vector<String> mBoxNames = new Vector<String>();
        /**
         * These are static, so every fragment instance shares them. The target page sets them and
         * the report page's spinner updates them, which lets a choice in the report change the
         * target drawing.
         */
        static DrawingView mTargetView;
        static TextView mTargetName;
        static int curTargetID;
        static final int PICK_TARGET_REQUEST = 1;  // The request code

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The section number doubles as the page position; onCreateView reads it back to
            // choose between the target layout (0) and the report layout (1).
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Collects each distinct target name from the session's hits, after the two fixed choices,
         * in first-seen order. It then restores the last remembered selection, which defaults to
         * position 0.
         */
        void SetupTargetList(Spinner spinner){
            mBoxNames.add(getString(R.string.target_id_all)); //default for all boxes
            mBoxNames.add(getString(R.string.all_with_names)); //default for all boxes with names on them

            //get list of boxes from current shooting session being reviewed
            for (HitInfo info : Global.GetHits()) {
                String boxName = info.GetTargetName();

                if (!mBoxNames.contains(boxName)) {
                    mBoxNames.add(boxName);
                }
            }

            // Attaching the listener before the adapter and selection are set means the selection
            // below is reported to onItemSelected, which depends on the hit list adapter already
            // being attached.
            spinner.setOnItemSelectedListener(this);

            ArrayAdapter<String> adapter =  new ArrayAdapter<>(mContext, R.layout.spinner_item_text, mBoxNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Global.GetMainActivity());
            // Only positions 0 and 1 are ever stored by onItemSelected, so the restored selection
            // is always one of the two fixed choices.
            int selection = sharedPreferences.getInt(getString(R.string.target_review_name), 0);

            spinner.setSelection(selection);
        }

        /**
         * First narrows the hit list to the chosen box name. The target drawing changes only when
         * the target page exists and the session maps that name to a target ID; for names with no
         * mapping, the current target image is kept.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            //update hits recycler view box name
            HitReportAdapter hitAdapter = (HitReportAdapter)mHitsRecyclerView.getAdapter();
            hitAdapter.mBoxName = mBoxNames.get(position);
            hitAdapter.notifyDataSetChanged();

            if (mTargetView != null && !(Global.GetSessionInfo().mTargetIDs.isEmpty())) {
                // Update Target image
                String name = mBoxNames.get(position);
                if (name != null) {
                    if (Global.GetSessionInfo().mTargetIDs.get(name) != null) {
                        // Unboxing is done only after the null check above, because a missing name
                        // would otherwise throw.
                        int targetID = Global.GetSessionInfo().mTargetIDs.get(name);
                        curTargetID = targetID;
                        mTargetView.mImageId = Global.GetTargetInfo(targetID).mTargetImageId;
                        mTargetView.mBoxName = mBoxNames.get(position);
                        mTargetView.invalidate();
                        mTargetName.setText(Global.GetTargetInfo(targetID).mTargetName);
                    }

                }
            }

            //only the two default selections are remembered
            if (position < 2) {
                //save last selected for next session
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Global.GetMainActivity());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // commit writes the preference synchronously, so the choice is stored before the
                // next session opens.
                editor.putInt(getString(R.string.target_review_name), position).commit();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

        /**
         * Both layouts have their own floating button, found by a different ID, that flips the
         * pager. If there is no session, only that button is wired and the page shows no session
         * details.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            int tabIndex = getArguments().getInt(ARG_SECTION_NUMBER);
            SessionInfo sessionInfo = Global.GetSessionInfo();

            int layout = R.layout.fragment_target_review;
            if (tabIndex==1){
                layout = R.layout.fragment_report;
            }

            View rootView = inflater.inflate(layout, container, false);

            FloatingActionButton fab = rootView.findViewById((tabIndex == 0) ? R.id.target_fab : R.id.report_fab);

            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //toggle between target view and report view
                    int curFrag = mViewPager.getCurrentItem();
                    mViewPager.setCurrentItem(curFrag == 0 ? 1 : 0, true);
                }
            });

            // Nothing more to show without a session
            if (sessionInfo == null) {
                return rootView;
            }

            if (tabIndex == 0) {
                SetupTargetView(rootView, sessionInfo);
            }
            else if (tabIndex == 1) {
                SetupReportView(rootView, sessionInfo);
            }

            return rootView;
        }

        /**
         * The target and report layouts share these control IDs, so both pages show the same
         * header: exercise icon and name, shooter, shooting mode and, when present, the session
         * timestamp.
         */
        private void SetInfoCtrls(View rootView, SessionInfo sessionInfo) {
            ImageView modeIcon = rootView.findViewById(R.id.exerciseModeIcon);
            modeIcon.setImageResource(sessionInfo.mExerciseImageID);

            TextView tvTrainingMode = rootView.findViewById(R.id.textTrainingMode);
            tvTrainingMode.setText(sessionInfo.mExerciseName);

            TextView tvActiveShooter = rootView.findViewById(R.id.textActiveShooter);
            tvActiveShooter.setText(sessionInfo.mShooterName);

            TextView tvShootingMode = rootView.findViewById(R.id.textShootingMode);
            tvShootingMode.setText(Global.GetShootingMode(sessionInfo.mShotMode));

            if (sessionInfo.mTimestamp != null) {
                // Formats with Global.mTimeStampFormat. When the session has no timestamp, the
                // date text keeps its layout default.
                SimpleDateFormat sdf = new SimpleDateFormat(Global.mTimeStampFormat);
                String formattedTimestamp = sdf.format(sessionInfo.mTimestamp);

                TextView tvDateStamp = rootView.findViewById(R.id.textDateStamp);
                tvDateStamp.setText(formattedTimestamp);
            }
        }

        /**
         * Starts on the target mapped to the "all boxes" name. The session's target map must hold
         * that key, because the lookup is unboxed straight into an int.
         */
        private void SetupTargetView(View rootView, SessionInfo sessionInfo) {
            SetInfoCtrls(rootView, sessionInfo);

            int defaultTargetId = sessionInfo.mTargetIDs.get(getString(R.string.target_id_all));
            curTargetID = defaultTargetId;
            mTargetView = rootView.findViewById(R.id.activeTargetView);
            mTargetView.mImageId = Global.GetTargetInfo(defaultTargetId).mTargetImageId;

            mTargetName = rootView.findViewById(R.id.textTargetName);
            mTargetName.setText(Global.GetTargetInfo(defaultTargetId).mTargetName);

            ImageButton changeTarget = rootView.findViewById(R.id.btnTarget);
            // Opens TargetsActivity with the current target ID. The chosen ID comes back through
            // onActivityResult under the same request code.
            changeTarget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), TargetsActivity.class);
                    Bundle b = new Bundle();
                    b.putInt("targetID", curTargetID);
                    intent.putExtras(b);
                    startActivityForResult(intent, PICK_TARGET_REQUEST);
                }
            });
        }

        /**
         * Fills the report header and hit list. Units "2" shows centimeters; any other value shows
         * inches, the same test used for the statistics conversion.
         */
        private void SetupReportView(View rootView, SessionInfo sessionInfo) {
            SetInfoCtrls(rootView, sessionInfo);

            String unitText = (sessionInfo.mUnits.equals("2") ? "Units: Centimeters" : "Units: Inches");
            TextView unitsText = rootView.findViewById(R.id.textUnits);
            unitsText.setText(unitText);

            if (sessionInfo.mComment.isEmpty()) {
                TextView commentText = rootView.findViewById(R.id.textComment);
                commentText.setVisibility(View.GONE);
            }
            else {
                TextView commentText = rootView.findViewById(R.id.textComment);
                commentText.setText(sessionInfo.mComment);
            }

            // List of hits, set before the spinner, whose selection filters it
            mHitsRecyclerView = rootView.findViewById(R.id.HitList);
            // The adapter gets the session's units so that it can format each hit's values the
            // same way as the header.
            mHitsRecyclerView.setAdapter(new HitReportAdapter(getContext(), sessionInfo.mUnits));

            spinner = rootView.findViewById(R.id.spinnerTargetList);
            SetupTargetList(spinner);

            // Activate layout
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            mHitsRecyclerView.setLayoutManager(layoutManager);
        }

        /**
         * Only a successful PICK_TARGET_REQUEST changes the shared target view; a cancelled pick
         * leaves it as it was. A result without the "targetID" extra falls back to ID 0. The
         * change updates only the display, not the session's target map.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // Check which request we're responding to
            if (requestCode == PICK_TARGET_REQUEST) {
                // Make sure the request was successful
                if (resultCode == Activity.RESULT_OK) {
                    // Save changed target
                    curTargetID = data.getIntExtra("targetID", 0);
                    mTargetView.mImageId = Global.GetTargetInfo(curTargetID).mTargetImageId;
                    mTargetView.invalidate();
                    mTargetName.setText(Global.GetTargetInfo(curTargetID).mTargetName);
                }
            }
        }
    }

    /**
     * Get a fragment corresponding to a tab.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            return PlaceholderFragment.newInstance(position);
        }

        /**
         * Must stay at 2, because onCreateView handles only section numbers 0 and 1.
         */
        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }
    }
}
