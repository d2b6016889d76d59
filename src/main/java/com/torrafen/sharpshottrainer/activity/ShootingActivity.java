/*
 * Runs a live shooting session. On creation it builds a session record from preferences and the
 * current exercise, places the stop button over the target view once layout is done, and switches
 * detection on for the connected devices. Hits arrive through NotifyNewHit, which filters them by
 * exercise mode and corrects them with calibration offsets. It then either hands them to the
 * scenario controller for interactive targets, or records, draws, announces and optionally repeats
 * them. OnStopSession and the back button both end through EndSession, and all state is shared
 * through static Global fields such as the hit lists and the mExerciseEnded and mAutoStartSession
 * flags.
 */
package com.torrafen.sharpshottrainer.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.torrafen.sharpshottrainer.BLEControlActivity;
import com.torrafen.sharpshottrainer.DrawingView;
import com.torrafen.sharpshottrainer.R;
import com.torrafen.sharpshottrainer.data.ExerciseInfo;
import com.torrafen.sharpshottrainer.data.Global;
import com.torrafen.sharpshottrainer.data.HitInfo;
import com.torrafen.sharpshottrainer.data.SessionInfo;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class ShootingActivity extends AppCompatActivity
{
	private Snackbar currentlyShownSnackbar;

	private DrawingView targetView;
	/**
	 * Calibration plus camera offsets added to every hit centre; SetOffsets recomputes them before
	 * each hit is built.
	 */
	private float   xOffset = 0;
	private float   yOffset = 0;
	/**
	 * Absolute time of the previous steel plate hit, so each steel plate hit stores the time since
	 * the one before it; ProcessSteelPlateDone resets it to zero.
	 */
	private float   mLastAbsHitTime = 0f;
	/**
	 * Indices into the hitInfo vector given to NotifyNewHit; index 0 is never read here.
	 */
	private static final int HIT_CENTER_X = 1;
	private static final int HIT_CENTER_Y = 2;
	private static final int HIT_RADIUS = 3;
	private static final int HIT_TIME = 4;


	//-------------------------------------------------------------------------------------------------------------------
	// Lifecycle callbacks
	//-------------------------------------------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_shooting);

	// Set before the early return, so the shared reference points at this instance even when setup
	// is skipped.
	Global.mSA = this;
	// OnStopSession sets this flag; when it is set, creation shows the layout but builds no
	// session, wires no button and leaves detection off, and clearing it lets the next creation
	// run in full.
	if(Global.mExerciseEnded)
	{
		Global.mExerciseEnded = false;
		return;
	}

	// Set session info
	SharedPreferences SPrefs = PreferenceManager.getDefaultSharedPreferences(Global.GetMainActivity());
	// Preference defaults ("Trainee" and "1") apply when a key has never been saved.
	Global.mSessionInfo = new SessionInfo(Global.mCurrentTargetIndex,
	                                      Global.GetCurrentExerciseInfo().mExerciseName,
	                                      Global.GetCurrentExerciseInfo().mExerciseImageIdDark,
	                                      SPrefs.getString("shooter_name", "Trainee"),
	                                      SPrefs.getString("Shot mode", "1"),
	                                      SPrefs.getString("Laser shot color", "1"),
	                                      SPrefs.getString("list_preference_units", "1"), "");

	// Collect target IDs
	for(BLEControlActivity BLECA : Global.GetBLECAS())
	{
		Global.GetSessionInfo().mTargetIDs.put(BLECA.GetName(false), BLECA.GetTargetIndex());
	}
	Global.GetSessionInfo().mTimestamp = new Date();

	// Resets the shared hit list and the score before the first hit can arrive.
	ClearHits();

	Global.SetTrainingCtrls(findViewById(android.R.id.content));

	targetView = findViewById(R.id.activeTargetView);
	targetView.mSA = this;

	TextView targetNameView = findViewById(R.id.textTargetName);
	targetNameView.setText(Global.GetCurrentTargetInfo().mTargetName);

	Global.SetShooterName(findViewById(R.id.textActiveShooter));
	Global.SetShootingMode(findViewById(R.id.textShootingMode));
	// Stop session button
	final ViewTreeObserver observer = targetView.getViewTreeObserver();
	// Measured sizes are zero until layout has run, so positioning waits for this callback and
	// removes the listener on its first call so it runs only once.
	observer.addOnGlobalLayoutListener(
		new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				targetView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				int targetWidth = targetView.getMeasuredWidth();
				int targetHeight = targetView.getMeasuredHeight();

				FloatingActionButton btnStop = findViewById(R.id.btnStopSession);
				int w = btnStop.getMeasuredWidth();
				int h = btnStop.getMeasuredHeight();

				FrameLayout.LayoutParams	buttonParams = new FrameLayout.LayoutParams(w, h);
				// Example: target width 1000 and a 56x56 button give buttonLeftX 924, and the top
				// margin targetHeight-28 makes the button straddle the bottom edge of the target.
				int buttonLeftX = targetWidth - w - 20;
				buttonParams.setMargins(buttonLeftX, targetHeight - h / 2, 0, 0);
				btnStop.setLayoutParams(buttonParams);

				TextView textStop = findViewById(R.id.textStop);
				w = textStop.getMeasuredWidth();
				h = textStop.getMeasuredHeight();

				buttonParams = new FrameLayout.LayoutParams(w, h);
				// Center the text horizontally under the button
				int textLeftX = (targetWidth - w - 20) - ((targetWidth - buttonLeftX - 20) - w) / 2;
				buttonParams.setMargins(textLeftX, targetHeight - h / 2, 0, 0);
				textStop.setLayoutParams(buttonParams);

				// The scenario is initialised only after layout, and it is started here only when
				// the device list is empty.
				if(Global.InteractiveTarget())
				{
					Global.GetSCController().InitScenario(0);
					if(Global.GetBLECAS().isEmpty())
					{
						Global.GetSCController().Start();
					}
				}
			}
		});

	FloatingActionButton button = findViewById(R.id.btnStopSession);
	button.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			OnStopSession();
		}
	});

	// Inform device that we're on the shooters line
	byte[] ON = new byte[1];
	ON[0] = (byte)1;
	// Writes the single byte 1 to every device; EndSession later writes 0.
	Global.WriteCharacteristicAll(Global.mDetectionOnUUID, ON, 1000);
	// Keep screen on
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	// If there is no device, start session now
	if(Global.GetCurrentBLE() == null)
	{
		// With no current device there is nothing to wait for, so the session begins at once.
		Global.BeginSession();
	}
	} // End-of-onCreate()

	/**
	 * Sleeps mCount milliseconds at background priority, then finishes the activity; an
	 * interruption is printed and finish still runs.
	 */
	public class AutoStartRunnable implements Runnable
	{
		int mCount;

		AutoStartRunnable(int count)
		{
			mCount = count;
		}

		@Override
		public void run()
		{
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			try
			{
				Thread.sleep(mCount);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}

			finish();
		}
	}

	public void ClearHits()
	{
		Global.GetHits().clear();
		Global.GetSCController().SetScore(0);
	}

	@Override
	public void onBackPressed()
	{
	    // Unlike OnStopSession, going back leaves mExerciseEnded unset, discards the temporary
	    // hits and opens no review.
	    Global.mAutoStartSession = false;
		EndSession(false);
		Global.mTempHits.clear();
		super.onBackPressed();
	}

	public void OnStopSession()
	{
		Global.mAutoStartSession = false;
		// Makes the next creation of this activity return early instead of starting a new session.
		Global.mExerciseEnded = true;
		EndSession(false);
		if(Global.IsSteelPlate())
		{
			// For steel plates the temporary list, which also holds the total-time entry from
			// ProcessSteelPlateDone, replaces the shared hits before review.
			Global.SetHits(Global.mTempHits);
		}
		Global.mTempHits.clear();
		Intent intent;
		// With no hits there is nothing to review, so the activity just closes; otherwise
		// SessionReview opens with AlreadySaved false.
		if(Global.GetHits().isEmpty())
		{
			finish();
		}
		else
		{
			intent = new Intent(this, SessionReview.class);
			intent.putExtra("AlreadySaved", false);
			startActivity(intent);
			finish();
		}
	}

	private void EndSession(boolean isFinishing)
	{
		// Order: mark the session inactive, stop the sound and scenario, switch detection off,
		// then speak any report and "Done".
		Global.mSessionActive = false;
		Global.mHitSound.stop();
		if(Global.InteractiveTarget())
		{
			Global.GetSCController().Stop();
		}
		// Inform device that we're off the shooters line
		byte[] OFF = new byte[1];
		OFF[0] = (byte)0;
		Global.WriteCharacteristicAll(Global.mDetectionOnUUID, OFF, 0);
		// Report
		if(!Global.GetHits().isEmpty())
		{
			if(Global.IsSteelPlate() && Global.GetCurrentExerciseInfo().IsReportOn())
			{
				// Steel plate timestamps are deltas, but the first hit's delta is taken from zero,
				// so this speaks the time of the first shot.
				Global.DoSpeech(GetShotTime(Global.GetHits().get(0), true), false);
			}
		}
		Global.DoSpeech("Done", true);
		if(Global.IsQuickDraw())
		{
			try
			{
				// Sleeps 500 ms on the calling thread before setting LED value 12 on every device.
				Thread.sleep(500);
			}
			catch(InterruptedException e)
			{
			}
			for(BLEControlActivity BLECA : Global.GetBLECAS())
			{
				Global.TurnOnLEDs((byte)12, true, BLECA);
			}
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	// Target drawing methods
	//-------------------------------------------------------------------------------------------------------------------

	public void RedrawTarget()
	{
		targetView.invalidate();
	}

	//-------------------------------------------------------------------------------------------------------------------
	// Application action methods
	//-------------------------------------------------------------------------------------------------------------------

	private void SetOffsets()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Global.GetMainActivity());
		String name = Global.GetCurrentBLE() != null ? Global.GetCurrentBLE().GetName(false) : "";
		float left = prefs.getFloat(name + "calibrate_left", 0);
		float right = prefs.getFloat(name + "calibrate_right", 0);
		float up = prefs.getFloat(name + "calibrate_up", 0);
		float down = prefs.getFloat(name + "calibrate_down", 0);
		// Device-specific keys are prefixed with the device name, or unprefixed when there is no
		// device. Example: left 0.5, right 0.2 and camera x 0.1 give xOffset 0.2; up 0.3, down 0.1
		// and camera y 0.05 give yOffset 0.25.
		xOffset = (left - right) - Global.mCameraOffset[0];
		yOffset = (up - down) + Global.mCameraOffset[1];
	}

	public void NotifyNewHit(Vector<Float> hitInfo, String szTargetName)
	{
		boolean      report = true;
		// Shoot/don't-shoot and quick draw accept one hit per allowance: mAllowHit is cleared so
		// later hits are dropped until it is set again, and distance flashing is turned off.
		if(Global.IsShootDontShoot())
		{
			if(!ExerciseInfo.IsHitAllowed())
			{
				return;
			}
			ExerciseInfo.mAllowHit = false;
			report = false;
		}
		else if(Global.IsQuickDraw())
		{
			if(!ExerciseInfo.IsHitAllowed())
			{
				return;
			}
			ExerciseInfo.mAllowHit = false;
			report = false;
		}
		else if(Global.IsSteelPlate())
		{
			// Ignore subsequent hits on same target
			if(Global.GetCurrentBLE() != null)
			{
				// mTargetHit makes each steel device count only its first hit until the flag is
				// cleared.
				if(Global.GetCurrentBLE().mTargetHit)
				{
					return;
				}
			}
			// Ignore far misses
			double dist = Math.sqrt(Math.pow(hitInfo.get(HIT_CENTER_X), 2) + Math.pow(hitInfo.get(HIT_CENTER_Y), 2));
			if(Global.GetCurrentTargetInfo().mTargetName.contains("PLATE 3") && dist > 1.5)
			{
				return;
			}
			if(Global.GetCurrentTargetInfo().mTargetName.contains("PLATE 5") && dist > 2.5)
			{
				return;
			}
			report = false;
			if(Global.GetCurrentBLE() != null)
			{
				Global.GetCurrentBLE().mTargetHit = true;
			}
			Global.TurnOnLEDs((byte)63, false, Global.GetCurrentBLE());
		}
		TextView targetNameView = findViewById(R.id.textTargetName);
		targetNameView.setText(Global.GetCurrentTargetInfo().mTargetName);

		// Fill hit structure for easier manipulation
		SetOffsets();
		// The centre is the raw position plus the target's bullseye offset plus the calibration
		// offset.
		HitInfo hit = new HitInfo();
		hit.SetCenterX(hitInfo.get(HIT_CENTER_X));
		hit.SetCenterY(hitInfo.get(HIT_CENTER_Y));
		hit.SetCenterX(hit.GetCenterX() + Global.GetCurrentTargetInfo().mBullseyeOffsetX + xOffset);
		hit.SetCenterY(hit.GetCenterY() + Global.GetCurrentTargetInfo().mBullseyeOffsetY + yOffset);
		hit.SetRadius(hitInfo.get(HIT_RADIUS));
		hit.mTimestamp = hitInfo.get(HIT_TIME);
		hit.SetValid(ExerciseInfo.IsValidHit());
		hit.SetTargetname(szTargetName);
		hit.SetHitPos(Global.GetHitCount(true));

		if(Global.IsSteelPlate())
		{
			// Converts the absolute time to the time since the previous steel hit. Example:
			// absolute times 3200 and 5100 are stored as 3200 and 1900.
			hit.mTimestamp -= mLastAbsHitTime;
			mLastAbsHitTime = hitInfo.get(HIT_TIME);
		}

		if(Global.InteractiveTarget())
		{
			// Convert hit position to target pixel coordinates for the hit check
			Point p = new Point((int)((hit.GetCenterX() + Global.mTargetWidthInInches / 2.0f) * Global.GetPPIX()),
			                    (int)((hit.GetCenterY() + Global.mTargetHeightInInches / 2.0f) * Global.GetPPIY()));
			Global.GetSCController().HitCheck(p);
		}
		else
		{
			// Interactive hits skip both lists; other hits go to the shared list and to the
			// temporary list that steel plate sessions keep when stopped.
			Global.GetHits().add(hit);
			Global.mTempHits.add(hit);
			if(report && Global.GetCurrentExerciseInfo().mBoolOption1)
			{
				// Flash depending on distance from center
				double dist = Math.sqrt(Math.pow(hit.GetCenterX(), 2) + Math.pow(hit.GetCenterY(), 2));
				byte color;
				// Uses the corrected centre, so calibration shifts which zone threshold a hit
				// falls under.
				if(dist < Global.mHitZones[0])
				{
					color = (byte)48; // Close
				}
				else if(dist < Global.mHitZones[1])
				{
					color = (byte)12; // Medium
				}
				else
				{
					color = (byte)3; // Far
				}
				Global.FlashLEDs(color, (byte)3, false, Global.GetCurrentBLE());
			}
			RedrawTarget();

			// Report
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Show notice
			String units = prefs.getString("list_preference_units", "1");
			String rl = GetRLText(hit, units);
			String ud = GetUDText(hit, units);

			// Example: "Hit 3: Right 0.50, Up 1.20,Time: 0:03.25, " followed by the target name.
			String szNotice = "Hit " + Integer.toString(Global.GetHits().size()) + ": " + rl + ", " + ud + ",Time: " + GetShotTime(hit, false);
			szNotice += ", " + hit.GetTargetName();

			Snackbar mySnackbar = Snackbar.make(findViewById(android.R.id.content), szNotice, Snackbar.LENGTH_INDEFINITE);
			if(Global.IsShootDontShoot())
			{
				mySnackbar.getView().setBackgroundColor(ExerciseInfo.IsValidHit() ? Color.GREEN : Color.RED);
			}
			else
			{
				mySnackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimary));
			}
			mySnackbar.setAction("Action", null).show();
			currentlyShownSnackbar = mySnackbar;

			// Location is spoken only when the preference allows and the mode is neither quick
			// draw nor steel plate; quick draw speaks the shot time instead when its report option
			// is on.
			if(prefs.getBoolean(getString(R.string.ReportLocation), true) && !Global.IsQuickDraw() && !Global.IsSteelPlate())
			{
				Global.DoSpeech(rl + ", " + ud, false);
			}
			else if(Global.IsQuickDraw() && Global.GetCurrentExerciseInfo().IsReportOn())
			{
				Global.DoSpeech(GetShotTime(hit, true), false);
			}
			if(prefs.getBoolean("notifications_new_message", true))
			{
				try
				{
					// Stopping first lets a new hit restart the sound; any exception is printed so
					// hit handling continues.
					if(Global.mHitSound.isPlaying())
					{
						Global.mHitSound.stop();
					}
					Global.mHitSound.play();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			// Repeat if making auto-repeat exercise
			if(Global.GetCurrentExerciseInfo().SupportsAutoRepeat())
			{
				// Verify ALL steel targets down on last shot, otherwise return
				if(Global.IsSteelPlate())
				{
					// Steel plate auto-repeat waits until every device reports mTargetHit; earlier
					// hits return here.
					boolean All = true;
					for(BLEControlActivity BLECA : Global.GetBLECAS())
					{
						if(!BLECA.mTargetHit)
						{
							All = false;
						}
					}
					if(!All)
					{
						return;
					}
				}

				if(Global.IsSteelPlate())
				{
					ProcessSteelPlateDone();
				}

				// Steel plate repeats keep this 4 delay, while other modes take mValueOption1.
				double delay = 4;
				if(Global.GetCurrentExerciseInfo().IsAutoRepeatOn())
				{
					if(!Global.IsSteelPlate())
					{
						delay = Global.GetCurrentExerciseInfo().mValueOption1;
					}
					ExerciseInfo.StartTimer(delay);
				}
				else
				{
					// Stop session
					Global.mAutoStartSession = false;
					// Auto-repeat is supported but switched off, so the session stops after this
					// hit.
					OnStopSession();
				}
			}
		}
	}

	public void AddLaserTrace(Vector<Float> xyList)
	{
		// Local copy shadows the field. Odd indices hold y values and are shifted by the bullseye
		// y offset, while even x values are stored as they are; lastElement throws
		// NoSuchElementException when there are no hits.
		float yOffset = Global.GetCurrentTargetInfo().mBullseyeOffsetY;
		Global.GetHits().lastElement().mTracePts = new float[xyList.size()];
		for(int i = 0; i < xyList.size(); ++i)
		{
			Global.GetHits().lastElement().mTracePts[i] = xyList.get(i);
			if(i % 2 != 0)
			{
				Global.GetHits().lastElement().mTracePts[i] -= yOffset;
			}
		}
	}

	void ProcessSteelPlateDone()
	{
		// Cleared before the empty check, so the next run starts timing from zero either way.
		mLastAbsHitTime = 0;
		float absTime = 0;
		// Add total run time info to vector
		if(Global.GetHits().isEmpty())
		{
			return;
		}
		// Sum the times of the last hit on each target
		for(int i = 0; i < Global.GetBLECAS().size(); ++i)
		{
			// Steel hit times are deltas, so summing the last N hits, with N the number of
			// devices, gives the run's total time. Example: two devices with 3200 and 1900 give
			// 5100, formatted "0:05.10".
			absTime += Global.GetHits().get(Global.GetHits().size() - i - 1).mTimestamp;
		}
		HitInfo hit = new HitInfo();
		hit.mTimestamp = absTime;
		// The entry is marked as info and added only to the temporary list, so it appears in the
		// review but not among the live hits.
		hit.SetIsInfo(true);
		hit.SetInfoField(0, "Time:");
		hit.SetInfoField(1, GetShotTime(hit, false));
		Global.mTempHits.add(hit);
		// Report
		if(Global.GetCurrentExerciseInfo().IsReportOn())
		{
			Global.DoSpeech(GetShotTime(hit, true), false);
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	// Static data format methods
	//-------------------------------------------------------------------------------------------------------------------

	// Left/Right description
	static public String GetRLText(HitInfo hit, String units)
	{
		double hitX = hit.GetCenterX();
		if(units.equals("2")) // Metric conversion
		{
			// Unit setting "2" converts inches to centimetres. Example: x of -0.5 becomes "Left
			// 1.27".
			hitX *= 2.54;
		}
		String strRL = String.format(Locale.US, "%.2f", Math.abs(hitX));
		strRL = hitX < 0 ? "Left " + strRL : "Right " + strRL;
		return strRL;
	}

	// Up/Down description
	static public String GetUDText(HitInfo hit, String units)
	{
		double hitY = hit.GetCenterY();
		if(units.equals("2")) // Metric conversion
		{
			hitY *= 2.54;
		}
		String strUD = String.format(Locale.US, "%.2f", Math.abs(hitY));
		// Negative y is reported as Up and positive y as Down.
		strUD = hitY < 0 ? "Up " + strUD : "Down " + strUD;
		return strUD;
	}

	// Shot time
	static public String GetShotTime(HitInfo hit, boolean expandUnits)
	{
		return GetShotTime(hit.mTimestamp, expandUnits);
	}

	static public String GetShotTime(Float timestamp, boolean expandUnits)
	{
		String szTime1 = "";
		// Timestamps are in milliseconds, so this yields seconds.
		Float  tempTime = timestamp / 1000f;
		if(expandUnits)
		{
			DecimalFormat myFormatter = new DecimalFormat(".00");
			Integer mins = tempTime.intValue() / 60;
			// Example: 65432 ms gives "1:5.43", which becomes "1 minute 5 point 43 seconds"; 3250
			// ms gives "0:3.25", which becomes "3 point 25 seconds".
			szTime1 = mins.toString() + ":" + myFormatter.format(tempTime % 60);
			if(mins == 0)
			{
				szTime1 = szTime1.replace("0:", "");
			}
			else
			{
				szTime1 = szTime1.replace(":", mins == 1 ? " minute " : " minutes ");
			}
			szTime1 = szTime1.replace(".", " point ");
			szTime1 += " seconds";
		}
		else
		{
			DecimalFormat myFormatter = new DecimalFormat("00.00");
			Integer mins = tempTime.intValue() / 60;
			// Short form pads seconds to two digits. Example: 65432 ms gives "1:05.43".
			szTime1 = mins.toString() + ":" + myFormatter.format(tempTime % 60);
		}
		return szTime1;
	}
}
