/*
 * Lets the user choose a target box and connect to it. onResume starts a low-latency scan, which
 * mScanTimeout bounds; onScanResult lists each box once by address. A tap stops the scan and
 * creates a BLEControlActivity, which reports back on the main thread through OnConnected or
 * OnConnectFailed. mConnecting marks the one attempt in progress and blocks further taps. Empty
 * scans and failed connections go through Retry, which shares Global.mBLERetryCount. On success
 * the screen either closes (when a session is to start by itself) or drops the box from the list
 * so that more can be added.
 */
package com.torrafen.sharpshottrainer;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torrafen.sharpshottrainer.data.Global;

import java.util.ArrayList;

/**
 * Scans for target boxes (advertised names starting with mNamePrefix), lists them and connects
 * the one tapped. A scan that finds nothing, or a connection that fails, is retried while
 * Global.mBLERetryCount stays under mMaxRetries.
 */
@SuppressLint("MissingPermission")
public class BLEScanActivity extends AppCompatActivity
{
    /**
     * Checked with startsWith, so case matters.
     */
    public static final String mNamePrefix = "SharpShot_";
    /**
     * Compared with Global.mBLERetryCount, which this class only raises: once it reaches 3, the
     * next Retry shows its message and closes instead.
     */
    static final int mMaxRetries = 3;
    /**
     * Each StartScan runs at most this long before mScanTimeout stops it.
     */
    static final long mScanPeriodMs = 10000;
    static final int REQUEST_ENABLE_BT = 1;

    BluetoothAdapter mAdapter;
    boolean mScanning = false;
    /**
     * The attempt in progress: while it is set, taps are ignored and onResume doesn't scan.
     * OnConnected clears it, and OnConnectFailed only retries for this exact instance.
     */
    BLEControlActivity mConnecting = null;
    final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Parallel to mNames, index for index; mNames backs the list view, so both must change
     * together.
     */
    final ArrayList<BluetoothDevice> mDevices = new ArrayList<>();
    final ArrayList<String> mNames = new ArrayList<>();
    ArrayAdapter<String> mListAdapter;
    TextView mStatus;

    final ScanCallback mScanCallback = new ScanCallback()
    {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            // The name from the advertisement comes first, and the device's own name is the
            // fallback.
            String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
            if(name == null)
                name = result.getDevice().getName();
            if(name == null || !name.startsWith(mNamePrefix))
                return;
            // Matched by address, so repeated advertisements from one box add nothing.
            for(BluetoothDevice d : mDevices)
            {
                if(d.getAddress().equals(result.getDevice().getAddress()))
                    return;
            }
            mDevices.add(result.getDevice());
            mNames.add(name);
            mListAdapter.notifyDataSetChanged();
            mStatus.setText(R.string.ble_tap_to_connect);
        }

        @Override
        public void onScanFailed(int errorCode)
        {
            mScanning = false;
            // The timeout is cancelled so that a failed scan retries only once.
            mHandler.removeCallbacks(mScanTimeout);
            Retry(R.string.ble_no_target);
        }
    };

    /**
     * A scan that listed any box ends quietly and leaves the list for taps; only an empty result
     * retries.
     */
    final Runnable mScanTimeout = () ->
    {
        StopScan();
        if(mDevices.isEmpty())
            Retry(R.string.ble_no_target);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_scan);
        mStatus = findViewById(R.id.textBLEStatus);

        mListAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mNames);
        ListView list = findViewById(R.id.listBLETargets);
        list.setAdapter(mListAdapter);
        list.setOnItemClickListener((parent, view, position, id) ->
        {
            if(mConnecting != null)
                return;
            // The scan stops before connecting, and the list stays as it is.
            StopScan();
            Connect(mDevices.get(position), mNames.get(position));
        });

        BluetoothManager manager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        // With no Bluetooth manager or adapter, the screen shows a message and closes.
        mAdapter = manager != null ? manager.getAdapter() : null;
        if(mAdapter == null)
        {
            Toast.makeText(this, R.string.ble_not_available, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if(!mAdapter.isEnabled())
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_ENABLE_BT && resultCode != RESULT_OK)
        {
            Toast.makeText(this, R.string.ble_not_enabled, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // No scan while Bluetooth is off, while an attempt is running or while the screen is
        // closing.
        if(mAdapter != null && mAdapter.isEnabled() && mConnecting == null && !isFinishing())
            StartScan();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        StopScan();
        // Closing without a box: Start is usable again and no session starts by itself.
        if(isFinishing() && !Global.IsConnected())
        {
            Global.mAutoStartSession = false;
            Global.mSetStartClickable = true;
        }
    }

    @Override
    protected void onDestroy()
    {
        // Also stops on destroy, which cancels any pending timeout.
        StopScan();
        super.onDestroy();
    }

    void StartScan()
    {
        BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
        // The mScanning guard keeps repeated onResume calls from starting a second scan; with no
        // scanner, no timeout is posted either.
        if(mScanning || scanner == null)
            return;
        mStatus.setText(mDevices.isEmpty() ? R.string.ble_scanning : R.string.ble_tap_to_connect);
        mScanning = true;
        // The timeout is posted before the scan starts, so StopScan or onScanFailed can always
        // cancel it.
        mHandler.postDelayed(mScanTimeout, mScanPeriodMs);
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // No ScanFilter: it matches whole names only, so the prefix is checked in onScanResult.
        scanner.startScan(null, settings, mScanCallback);
    }

    void StopScan()
    {
        // Cancelled even when no scan runs, so a stale timeout never fires after a stop.
        mHandler.removeCallbacks(mScanTimeout);
        if(!mScanning)
            return;
        mScanning = false;
        BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
        if(scanner != null && mAdapter.isEnabled())
            scanner.stopScan(mScanCallback);
    }

    void Connect(BluetoothDevice device, String name)
    {
        mStatus.setText(getString(R.string.ble_connecting, name));
        // The constructor starts connecting. Replacing mConnecting means a late failure from an
        // earlier attempt fails the identity check in OnConnectFailed.
        mConnecting = new BLEControlActivity(this, device, name);
    }

    /**
     * Scans again, or connects again to the box being connected, while retries remain; else says
     * why and closes.
     */
    void Retry(int messageId)
    {
        if(isFinishing())
            return;
        // For example, with the count already at 3, the message is shown and the screen closes;
        // the count isn't reset here, so it spans scans and connections.
        if(Global.mBLERetryCount >= mMaxRetries)
        {
            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        ++Global.mBLERetryCount;
        // A retry during a connection makes a fresh BLEControlActivity for the same device and
        // name.
        if(mConnecting != null)
            Connect(mConnecting.GetDevice(), mConnecting.GetName(false));
        else
            StartScan();
    }

    public void OnConnected(BLEControlActivity box)
    {
        // Cleared first, so taps work again even if the screen is closing.
        mConnecting = null;
        if(isFinishing())
            return;
        Toast.makeText(this, getString(R.string.ble_connected, box.GetName(true)), Toast.LENGTH_SHORT).show();
        // From Start, MainActivity starts the session once this screen closes.
        if(Global.mAutoStartSession)
        {
            finish();
            return;
        }
        // The list is matched by device equality; a box not in the list (e.g. after a retry)
        // leaves it unchanged.
        int i = mDevices.indexOf(box.GetDevice());
        if(i >= 0)
        {
            mDevices.remove(i);
            mNames.remove(i);
            mListAdapter.notifyDataSetChanged();
        }
        mStatus.setText(R.string.ble_tap_to_connect);
    }

    public void OnConnectFailed(BLEControlActivity box)
    {
        // Failures from any box other than the current attempt are ignored.
        if(box == mConnecting)
            Retry(R.string.ble_connect_failed);
    }
}
