/*
 * Keeps the help topics as a fixed static table of icon, name and summary entries, built once when
 * the class loads. Callers read the table only through GetHelpInfoCount and GetHelpInfo, so adding
 * a topic means appending one entry to the array and nothing else. Each entry's fields have no
 * setters, so the table never changes after loading.
 */
package com.torrafen.sharpshottrainer.data;

import com.torrafen.sharpshottrainer.R;

/**
 * One help topic: icon, name and summary. The static table holds one topic per part of the app.
 */
public class HelpInfo {

    private int mIconId;
    private String mTopicName;
    private String mSummary;

    /**
     * The array order is the index order callers see. Every call to GetHelpInfo with the same
     * index returns the same shared instance, not a copy.
     */
    private static final HelpInfo[] mHelpTopics = {
        new HelpInfo(R.drawable.ic_target, "Targets",
                "Pick the target shown on the home screen and used to plot your hits: bullseye, silhouette, steel plates or balloon pop."),
        new HelpInfo(R.drawable.ic_training, "Exercises",
                "Choose Free Fire, Quick Draw, Shoot/Don't Shoot or Steel Plate under Training, and set the exercise's options from the home screen menu."),
        new HelpInfo(R.drawable.ic_start, "Shooting",
                "Press Start to begin a session; each hit is drawn on the target, announced and listed until you press Stop."),
        new HelpInfo(R.drawable.ic_stop, "Review",
                "After a session, see your hits on the target and in a report, view statistics, add a comment, save the session or share a screenshot."),
        new HelpInfo(R.drawable.ic_history, "Past Sessions",
                "Open a saved session to review it again, or delete the sessions you no longer need."),
        new HelpInfo(R.drawable.ic_settings, "Settings",
                "Set units, hit sounds, spoken reports, how hits are drawn, and calibrate each target box."),
        new HelpInfo(R.drawable.ic_connect, "Connecting",
                "Turn on your target box and choose Connect to scan for it; connected boxes are listed on the home screen."),
    };

    /**
     * Nothing is checked here: a zero icon id or a null name or summary is stored as given.
     */
    public HelpInfo(int iconId, String topicName, String summary) {
        mIconId = iconId;
        mTopicName = topicName;
        mSummary = summary;
    }

    public int GetIconID() { return mIconId; }
    public String GetTopicName() { return mTopicName; }
    public String GetSummary() { return mSummary; }

    public static int GetHelpInfoCount() { return mHelpTopics.length; }
    /**
     * There is no bounds check. i must lie in 0 to GetHelpInfoCount() - 1, which is 0 to 6 for the
     * seven entries above, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public static HelpInfo GetHelpInfo(int i) { return mHelpTopics[i]; }
}
