/*
 * Shows the balloon pop options layout under the title Balloon Pop Options.
 */
package com.torrafen.sharpshottrainer.interactive;

import android.app.Activity;
import android.os.Bundle;

import com.torrafen.sharpshottrainer.R;

public class BalloonPopActivityDialog extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balloon_pop);
        setTitle("Balloon Pop Options");
    }
}
