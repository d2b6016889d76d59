/*
 * Robolectric test that starting the main activity shows a HomeFragment in R.id.frame and titles
 * the action bar Home.
 */
package com.torrafen.sharpshottrainer;

import androidx.fragment.app.Fragment;

import com.torrafen.sharpshottrainer.fragment.HomeFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase
{
    @Test
    public void OpensOnTheHomeSectionWithItsTitle()
    {
        StartMain(false);
        assertEquals("Home", main.getSupportActionBar().getTitle().toString());
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.frame);
        assertTrue(shown instanceof HomeFragment);
    }
}
