/*
 * Saves and loads SessionInfo objects with Java serialization in the app's external files
 * directory, lists the saved files, and shares a screenshot through a FileProvider. GetFilename
 * builds names of the form base_count_timestamp from a counter kept in shared preferences.
 * GetSortedFiles relies on that shape, reading the count between the first and last underscore to
 * put the newest files first. Errors are shown as a toast and logged, and surface as false or null
 * rather than as thrown exceptions.
 */
package com.torrafen.sharpshottrainer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.torrafen.sharpshottrainer.data.Global;
import com.torrafen.sharpshottrainer.data.SessionInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SessionIO {
    /**
     * The counter starts at 1 and is committed synchronously before returning, so each call yields
     * a new number, even across restarts. The timestamp pattern has no underscores and the base
     * name must have none either, because GetSortedFiles parses the count between the first and
     * last underscore.
     */
    static String GetFilename(SessionInfo si, String baseFilename, String ext) {
        // SimpleDateFormat uses the default locale, so the month abbreviation follows the device
        // language.
        DateFormat df = new SimpleDateFormat("MMMdHHmmssyyyy");
        String sessionTimestamp = df.format(si.mTimestamp);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Global.GetMainActivity());

        int count = prefs.getInt("Session count", 1);

        prefs.edit().putInt("Session count", count + 1).commit();

        return baseFilename + "_" + Integer.toString(count) + "_" + sessionTimestamp;
    }

    public static boolean WriteSession(SessionInfo si, String filename) {
        if (!isExternalStorageWritable()) {
            Global.DoToast("Unable to access external storage to save session.");
            return false;
        }

        // A null filename asks for a new counted name, which also advances the stored counter.
        if (filename == null)
            filename = SessionIO.GetFilename(si, "SessionData", ".dat");

        File file = new File(Global.GetMainActivity().getExternalFilesDir(null), filename);

        // Opening with append false overwrites any file of that name; try-with-resources closes
        // the stream even when serialization fails.
        try (OutputStream fos = new FileOutputStream(file, false)) {
            OutputStream bos = new BufferedOutputStream(fos);

            try {
                ObjectOutput output = new ObjectOutputStream(bos);
                try {
                    output.writeObject(si);
                }
                finally {
                    // Closing the object stream flushes and closes the buffered stream beneath it,
                    // so the data is written out before true is returned.
                    output.close();
                }
                return true;
            }
            catch (IOException e) {
                Toast.makeText(Global.GetMainActivity(), "Saving session failed (IOException)." + e.getMessage(), Toast.LENGTH_SHORT).show();
                Log.e("WriteSession", e.getMessage(), e);
            }
        }
        catch (IOException e) {
            Toast.makeText(Global.GetMainActivity(), "Saving session failed (IOException)." + e.getMessage(), Toast.LENGTH_SHORT).show();
            Log.e("WriteSession", e.getMessage(), e);
        }

        return false;
    }

    /**
     * Returns null after a toast on any I/O or class-loading failure, so callers must check for
     * null; on success the deserialized object replaces the new SessionInfo.
     */
    public static SessionInfo ReadSession(File file) {
        SessionInfo si = new SessionInfo();

        try (InputStream fis = new FileInputStream(file)) {
            InputStream bos = new BufferedInputStream(fis);

            ObjectInput input = new ObjectInputStream(bos);

            si = (SessionInfo) input.readObject();

            input.close();
        }
        catch (IOException e) {
            Toast.makeText(Global.GetMainActivity(), "Read session failed (IOException)." + e.getMessage(), Toast.LENGTH_SHORT).show();
            Log.e("ReadSession", e.getMessage(), e);
            return null;
        }
        catch (ClassNotFoundException e) {
            Toast.makeText(Global.GetMainActivity(), "Read session failed (ClassNotFoundException)." + e.getMessage(), Toast.LENGTH_SHORT).show();
            Log.e("ReadSession", e.getMessage(), e);
            return null;
        }

        return si;
    }

    /**
     * Nothing is sent when saving the image fails.
     */
    public static void ShareSession(Activity activity, Bitmap bitmap) {
        String path = saveBitmap(bitmap);

        if (path != null)
            sendMail(activity, path);
    }

    private static String saveBitmap(Bitmap bitmap) {
        // Uses one fixed file name, so each share overwrites the previous screenshot.
        File imagePath = new File(Global.GetMainActivity().getExternalFilesDir(null), "SharpShotScreenshot.png");
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(imagePath, false);

            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            Log.e("GREC", e.getMessage(), e);
            return null;
        } catch (IOException e) {
            Log.e("GREC", e.getMessage(), e);
            return null;
        }
        return imagePath.getPath();
    }

    private static void sendMail(Activity activity, String path) {
        // Creating Intent
        Intent myIntent = new Intent(android.content.Intent.ACTION_SEND);

        // Set mail SUBJECT
        myIntent.putExtra(Intent.EXTRA_SUBJECT, "SharpShot EZ-Trainer Screenshot");

        // Set mail Data
        myIntent.putExtra(Intent.EXTRA_TEXT, "This is a screenshot of a SharpShot EZ-Trainer session.");

        // Set Mail type
        myIntent.setType("image/png");

        // Set the URI of the image file, served by the app's file provider
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(path));
        // Gives the receiving app read access to the content URI, since it cannot open this app's
        // files directly.
        myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Set Image URI
        myIntent.putExtra(Intent.EXTRA_STREAM, uri);

        // Launch mail activity
        activity.startActivity(Intent.createChooser(myIntent, "Send mail..."));
    }

    /* Checks if external storage is available for read and write */
    static boolean isExternalStorageWritable() {
        // Only a read-write mount counts; a read-only mount or missing media gives false.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the session files from the app's external files directory, in directory order or,
     * when sortByDate is set, ordered by saved count with the highest first.
     */
    public static File[] GetSortedFiles(boolean sortByDate) {
        File target = new File(Global.GetMainActivity().getExternalFilesDir(null).getPath());

        ArrayList<File> archives = new ArrayList<>();
        // Any file whose path contains SessionData is treated as a saved session.
        for (File file : target.listFiles()) {
            String path = file.getPath();
            if (path.contains("SessionData"))
                archives.add(file);
        }

        // Zero or one file needs no sorting.
        if (archives.size() <= 1) {
            File[] fileArray = new File[archives.size()];
            archives.toArray(fileArray);

            return fileArray;
        }

        if (!sortByDate) {
            File[] fileArray = new File[archives.size()];
            archives.toArray(fileArray);

            return fileArray;
        }

        int start = archives.get(0).getName().indexOf("_");
        int end = archives.get(0).getName().lastIndexOf("_");
        String fileString1 = archives.get(0).getName().substring(start + 1, end - 1);

        start = archives.get(1).getName().indexOf("_");
        end = archives.get(1).getName().lastIndexOf("_");
        String fileString2 = archives.get(1).getName().substring(start + 1, end - 1);

        // Sort by the session count embedded in the file name, newest first
        Collections.sort(archives, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                String fileString1, fileString2;

                // The count is the text between the first and last underscore, so base_12_stamp
                // yields 12. Larger counts sort first, so 12 comes before 3, and because
                // Collections.sort is stable, equal counts keep their order.
                int start = file1.getName().indexOf("_");
                int end = file1.getName().lastIndexOf("_");
                fileString1 = file1.getName().substring(start + 1, end);

                start = file2.getName().indexOf("_");
                end = file2.getName().lastIndexOf("_");
                fileString2 = file2.getName().substring(start + 1, end);

                if (fileString1 != null && fileString2 != null) {
                    Integer first = Integer.parseInt(fileString1);
                    Integer second = Integer.parseInt(fileString2);

                    if (first > second)
                        return -1;

                    if (first < second)
                        return 1;
                }

                return 0;
            }
        });

        File[] fileArray = new File[archives.size()];
        archives.toArray(fileArray);

        return fileArray;
    }
}
