/*
 * Manages the GATT connection to one target box. The constructor connects, and each callback is
 * re-posted to the main thread. After service discovery, hit and trace notifications are turned on
 * through the same one-at-a-time queue that carries LED and other writes. Only when the trace step
 * is confirmed does the box join Global's box list and the scan screen hear OnConnected; any
 * failure before then closes the GATT and reports OnConnectFailed. A set-up box that disconnects
 * is removed from the list. Its notifications are turned into hit vectors or trace points for the
 * shooting screen while a session is active.
 */
package com.torrafen.sharpshottrainer;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.torrafen.sharpshottrainer.activity.MainActivity;
import com.torrafen.sharpshottrainer.data.Global;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.UUID;
import java.util.Vector;

/**
 * One connected target box. A plain class despite its name: nothing starts it as an activity.
 *
 * Byte layouts, numbers little-endian:
 *   hit   (notify Global.mHitUUID)   16 bytes: float x, float y, float radius (inches from the
 *                                    centre), float time (ms)
 *   trace (notify Global.mTraceUUID) float pairs x, y (inches), 8 bytes a point
 *   LEDs  (write Global.mLEDUUID)    {1, colour mask, on ? 1 : 0} turns the lights on or off,
 *                                    {2, colour mask, count, flag ? 1 : 0} flashes them
 * The other writes carry what their callers build.
 *
 * Android runs one GATT operation at a time, so writes wait in mPending and each one is sent when
 * the previous one is confirmed. All callback work runs on the main thread.
 */
@SuppressLint("MissingPermission")
@SuppressWarnings("deprecation")
public class BLEControlActivity
{
    /**
     * The standard Client Characteristic Configuration descriptor: SendNext writes
     * ENABLE_NOTIFICATION_VALUE to it, after setCharacteristicNotification, to turn on a
     * characteristic's notifications.
     */
    public static final UUID mCCCUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * First byte of an LED write, choosing the command.
     */
    public static final byte LED_ON = 1;
    public static final byte LED_FLASH = 2;

    public boolean mTargetHit = false;

    private final BluetoothDevice mDevice;
    private final String mName;
    /**
     * Index into Global's target table, copied from Global.mCurrentTargetIndex at construction;
     * Global.GetCurrentTargetInfo reads it while this box is current.
     */
    private int mTargetIndex;
    /**
     * Receives the one setup report; SetupDone and Fail null it afterwards, so OnConnected or
     * OnConnectFailed fires at most once per instance.
     */
    private BLEScanActivity mScan;
    /**
     * Null after Disconnect, which also stops SendNext's loop.
     */
    private BluetoothGatt mGatt;
    /**
     * Every callback hops onto this main-thread handler, so the queue and the flags below are only
     * touched from one thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final LinkedList<PendingWrite> mPending = new LinkedList<>();
    /**
     * The write sent but not yet confirmed; while it is set, SendNext sends nothing else.
     */
    private PendingWrite mInFlight = null;
    /**
     * Set once both notifications are on; decides whether a later disconnect counts as a failed
     * connection (Fail) or a lost box (Remove).
     */
    private boolean mSetUp = false;
    /**
     * Set by Disconnect; from then on, queued writes, new writes and callbacks are ignored.
     */
    private boolean mClosed = false;
    /**
     * Set by Remove so that OnWriteDone closes the connection once nothing is queued or in flight.
     */
    private boolean mCloseWhenIdle = false;

    /**
     * A characteristic value to write, or (mNotify) the CCC descriptor write that turns on the
     * characteristic's notifications.
     */
    private static class PendingWrite
    {
        UUID mId;
        byte[] mValue;
        /**
         * When true, mValue is null and SendNext writes the descriptor instead.
         */
        boolean mNotify;

        PendingWrite(UUID id, byte[] value, boolean notify)
        {
            mId = id;
            mValue = value;
            mNotify = notify;
        }
    }

    /**
     * GATT callbacks arrive off the main thread; each one only posts to mHandler.
     */
    private final BluetoothGattCallback mCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            mHandler.post(() -> OnConnectionState(status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            mHandler.post(() -> OnServicesDiscovered(status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status)
        {
            mHandler.post(() -> OnWriteDone(status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status)
        {
            mHandler.post(() -> OnWriteDone(status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c)
        {
            final UUID id = c.getUuid();
            // The bytes are copied before posting, so the runnable sees this notification's value
            // rather than whatever the characteristic holds later; null becomes an empty array, so
            // OnNotify's length checks still hold.
            final byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            mHandler.post(() -> OnNotify(id, value));
        }
    };

    /**
     * Connects at once. The scan screen hears of the result through OnConnected or
     * OnConnectFailed.
     */
    public BLEControlActivity(BLEScanActivity scan, BluetoothDevice device, String name)
    {
        mScan = scan;
        mDevice = device;
        mName = name;
        mTargetIndex = Global.mCurrentTargetIndex;
        // autoConnect false makes a direct attempt; success or failure arrives in
        // OnConnectionState.
        mGatt = device.connectGatt(scan.getApplicationContext(), false, mCallback);
    }

    public BluetoothDevice GetDevice()
    {
        return mDevice;
    }

    /**
     * The advertised name ("SharpShot_F234T"), or for display the part after the last '_'.
     */
    public String GetName(boolean forDisplay)
    {
        // For example, "x_y_F234T" gives "F234T" for display; a name without '_' is returned whole
        // either way.
        if(forDisplay && mName.lastIndexOf('_') >= 0)
            return mName.substring(mName.lastIndexOf('_') + 1);
        return mName;
    }

    public int GetTargetIndex()
    {
        return mTargetIndex;
    }

    public void SetTargetIndex(int index)
    {
        mTargetIndex = index;
    }

    public void WriteCharacteristic(UUID id, byte[] value)
    {
        if(mClosed)
            return;
        // The value is cloned so the caller can reuse its array; SendNext sends it at once if the
        // queue is idle.
        mPending.add(new PendingWrite(id, value.clone(), false));
        SendNext();
    }

    public void TurnOnLEDs(byte colour, boolean on)
    {
        // For example, colour mask 4 with on true queues {1, 4, 1}.
        WriteCharacteristic(Global.mLEDUUID, new byte[] {LED_ON, colour, (byte)(on ? 1 : 0)});
    }

    public void FlashLEDs(byte colour, byte count, boolean flag)
    {
        WriteCharacteristic(Global.mLEDUUID, new byte[] {LED_FLASH, colour, count, (byte)(flag ? 1 : 0)});
    }

    public void Disconnect()
    {
        // Safe to call twice: the second call finds mGatt null. An in-flight write's later
        // confirmation is dropped by the mClosed check.
        mClosed = true;
        mPending.clear();
        if(mGatt != null)
        {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
    }

    /**
     * Leaves the list and the home spinner at once. The connection closes once the writes already
     * queued (a shutdown, say) have gone out.
     */
    public void Remove()
    {
        Global.GetBLECAS().remove(this);
        // Keeps the index in range, e.g. with two boxes and mCurrentBLE 1, removing one leaves
        // size 1, so the index falls back to 0.
        if(Global.mCurrentBLE >= Global.GetBLECAS().size())
            Global.mCurrentBLE = 0;
        MainActivity main = Global.GetMainActivity();
        if(main != null)
            main.UpdateTargetList();
        mCloseWhenIdle = true;
        // Nothing pending means close now; otherwise OnWriteDone closes after the last
        // confirmation.
        if(mInFlight == null && mPending.isEmpty())
            Disconnect();
    }

    private void OnConnectionState(int status, int newState)
    {
        if(mClosed)
            return;
        if(status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED)
        {
            // Discovery that won't start is treated as a failed connection.
            if(!mGatt.discoverServices())
                Fail();
        }
        else if(newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS)
        {
            // Before setup this is a failed connection; after it, the box has gone away.
            if(mSetUp)
                Remove();
            else
                Fail();
        }
    }

    private void OnServicesDiscovered(int status)
    {
        if(mClosed)
            return;
        // A box without the service is a failed connection, even if it connected.
        if(status != BluetoothGatt.GATT_SUCCESS || mGatt.getService(Global.mServiceUUID) == null)
        {
            Fail();
            return;
        }
        // Hit then trace, in that order: the trace confirmation is the last setup step and
        // triggers SetupDone.
        mPending.add(new PendingWrite(Global.mHitUUID, null, true));
        mPending.add(new PendingWrite(Global.mTraceUUID, null, true));
        SendNext();
    }

    private void SendNext()
    {
        // Runs until one write is in flight. A plain write that can't be sent (no characteristic,
        // or the send call refuses) is dropped and the next one tried; a notification step that
        // can't be sent fails the whole connection.
        while(mInFlight == null && !mPending.isEmpty() && mGatt != null)
        {
            mInFlight = mPending.poll();
            BluetoothGattService service = mGatt.getService(Global.mServiceUUID);
            BluetoothGattCharacteristic c = service != null ? service.getCharacteristic(mInFlight.mId) : null;
            boolean sent = false;
            if(c != null && mInFlight.mNotify)
            {
                BluetoothGattDescriptor d = c.getDescriptor(mCCCUUID);
                if(d != null && mGatt.setCharacteristicNotification(c, true))
                {
                    d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    sent = mGatt.writeDescriptor(d);
                }
            }
            else if(c != null)
            {
                c.setValue(mInFlight.mValue);
                sent = mGatt.writeCharacteristic(c);
            }
            if(!sent)
            {
                boolean setupFailed = mInFlight.mNotify;
                mInFlight = null;
                if(setupFailed)
                {
                    Fail();
                    return;
                }
            }
        }
    }

    private void OnWriteDone(int status)
    {
        // The slot is freed before any check, so a late confirmation after closing never leaves it
        // taken.
        PendingWrite done = mInFlight;
        mInFlight = null;
        if(mClosed || done == null)
            return;
        // Notification steps must succeed. Among plain writes, only a confirmed detection-on write
        // whose first byte is 1 acts here, and only while no session is active, so repeating it
        // doesn't restart a session. Other write statuses are ignored.
        if(done.mNotify)
        {
            if(status != BluetoothGatt.GATT_SUCCESS)
            {
                Fail();
                return;
            }
            // The hit step's confirmation just lets the queue move on.
            if(done.mId.equals(Global.mTraceUUID))
                SetupDone();
        }
        else if(done.mId.equals(Global.mDetectionOnUUID) && status == BluetoothGatt.GATT_SUCCESS
                && done.mValue.length > 0 && done.mValue[0] == 1 && !Global.mSessionActive)
        {
            // The box is watching the target: the session, and an interactive target's scenario, start now.
            Global.BeginSession();
            if(Global.InteractiveTarget())
                Global.GetSCController().Start();
        }
        // Each confirmation releases the next queued write; after that, a Remove waiting for the
        // queue to drain can close.
        SendNext();
        if(mCloseWhenIdle && mInFlight == null && mPending.isEmpty())
            Disconnect();
    }

    private void SetupDone()
    {
        // The box enters Global's list only now, so Global's writes never reach a box whose
        // notifications aren't on yet.
        mSetUp = true;
        Global.GetBLECAS().add(this);
        MainActivity main = Global.GetMainActivity();
        if(main != null)
        {
            main.mUpdateBox = true;
            main.UpdateTargetList();
        }
        if(mScan != null)
            mScan.OnConnected(this);
        mScan = null;
    }

    private void Fail()
    {
        // Disconnect comes before the report, so the scan screen's retry starts from a closed
        // GATT.
        Disconnect();
        if(mScan != null)
            mScan.OnConnectFailed(this);
        mScan = null;
    }

    private void OnNotify(UUID id, byte[] value)
    {
        // Notifications outside an active session, or with no shooting screen, are dropped.
        if(!Global.mSessionActive || Global.GetShootingActivity() == null)
            return;
        // NotifyNewHit and AddLaserTrace take the current box as the one that sent it.
        Global.mCurrentBLE = Global.GetBLECAS().indexOf(this);
        ByteBuffer buf = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        // Shorter hit values are dropped and bytes past 16 are ignored; the vector becomes [0, x,
        // y, radius, time].
        if(id.equals(Global.mHitUUID) && value.length >= 16)
        {
            // Index 0 is not read.
            Vector<Float> hit = new Vector<>();
            hit.add(0f);
            for(int i = 0; i < 4; ++i)
                hit.add(buf.getFloat());
            Global.GetShootingActivity().NotifyNewHit(hit, GetName(false));
        }
        else if(id.equals(Global.mTraceUUID) && !Global.GetHits().isEmpty())
        {
            // The trace belongs to the last hit.
            Vector<Float> xy = new Vector<>();
            // Whole points only: 20 bytes give 20 / 8 * 2 = 4 floats (two points), and the last 4
            // bytes are skipped.
            for(int i = 0; i < value.length / 8 * 2; ++i)
                xy.add(buf.getFloat());
            Global.GetShootingActivity().AddLaserTrace(xy);
        }
    }
}
