/*
 * SendHit, SendTrace and Disconnect work only after the app has connected, because they use mGatt,
 * which OnConnectGatt alone sets.
 */
package com.torrafen.sharpshottrainer.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.torrafen.sharpshottrainer.BLEControlActivity;
import com.torrafen.sharpshottrainer.data.Global;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * A stand-in for the target box hardware: it plays one box on Robolectric's Bluetooth shadows.
 * It advertises under the given name, accepts connections (or refuses them), offers the box's
 * service and characteristics, keeps every write it receives, and sends the hits and traces its
 * caller gives in the byte layout written at the top of BLEControlActivity. It computes nothing
 * for the app.
 */
@SuppressWarnings("deprecation")
public class StandInTargetBox
{
    private final BluetoothDevice mDevice;
    private final BluetoothGattService mService;
    private final HashMap<UUID, List<byte[]>> mWrites = new HashMap<>();
    private BluetoothGatt mGatt;
    private boolean mAnswerConnections = true;

    /**
     * Turns the adapter on and makes the box visible to the next scan.
     */
    public StandInTargetBox(String name, String address)
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        mDevice = adapter.getRemoteDevice(address);
        shadowOf(mDevice).setName(name);

        // Advertising payload: flags, then the complete local name (AD type 0x09).
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer adv = ByteBuffer.allocate(5 + nameBytes.length);
        adv.put(new byte[] {2, 0x01, 0x06, (byte)(nameBytes.length + 1), 0x09}).put(nameBytes);
        ScanRecord record = ScanRecord.parseFromBytes(adv.array());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(mDevice, record, -50, 0));

        mService = new BluetoothGattService(Global.mServiceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for(UUID id : new UUID[] {Global.mHitUUID, Global.mTraceUUID})
        {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            c.addDescriptor(new BluetoothGattDescriptor(BLEControlActivity.mCCCUUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            mService.addCharacteristic(c);
        }
        for(UUID id : new UUID[] {Global.mLEDUUID, Global.mShotModeUUID, Global.mDetectionOnUUID,
                                  Global.mSetCalibration, Global.mSystemShutdown})
        {
            mService.addCharacteristic(new BluetoothGattCharacteristic(id,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }

        shadowOf(mDevice).setGattConnectionInterceptor(this::OnConnectGatt);
    }

    private void OnConnectGatt(BluetoothGatt gatt)
    {
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        if(!mAnswerConnections)
        {
            // As a box out of reach: error 133, disconnected.
            app.onConnectionStateChange(gatt, 133, BluetoothGatt.STATE_DISCONNECTED);
            return;
        }
        mGatt = gatt;
        shadowOf(gatt).setGattCallback(new Recorder(app));
        shadowOf(gatt).addDiscoverableService(mService);
        shadowOf(gatt).allowCharacteristicNotification(mService.getCharacteristic(Global.mHitUUID));
        shadowOf(gatt).allowCharacteristicNotification(mService.getCharacteristic(Global.mTraceUUID));
        shadowOf(gatt).notifyConnection(mDevice.getAddress());
    }

    /**
     * Sits between the shadow gatt and the app's callback and keeps each characteristic write.
     */
    private class Recorder extends BluetoothGattCallback
    {
        private final BluetoothGattCallback mApp;

        Recorder(BluetoothGattCallback app)
        {
            mApp = app;
        }

        /**
         * Only the callbacks below reach the app; any other, such as reads, MTU or RSSI changes,
         * falls to BluetoothGattCallback's empty defaults.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            mApp.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            mApp.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status)
        {
            mWrites.computeIfAbsent(c.getUuid(), k -> new ArrayList<>()).add(c.getValue().clone());
            mApp.onCharacteristicWrite(gatt, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status)
        {
            mApp.onDescriptorWrite(gatt, d, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value)
        {
            mApp.onCharacteristicChanged(gatt, c, value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c)
        {
            mApp.onCharacteristicChanged(gatt, c);
        }
    }

    /** False: later connection attempts fail as with a box out of reach. */
    public void SetAnswerConnections(boolean answer)
    {
        mAnswerConnections = answer;
    }

    public BluetoothDevice GetDevice()
    {
        return mDevice;
    }

    /** The connection the box accepted last, null before one. */
    public BluetoothGatt GetGatt()
    {
        return mGatt;
    }

    /** Every value written to the characteristic, oldest first. */
    public List<byte[]> GetWrites(UUID id)
    {
        return mWrites.containsKey(id) ? mWrites.get(id) : new ArrayList<>();
    }

    /** The last value written to the characteristic, null if none. */
    public byte[] GetLastWrite(UUID id)
    {
        List<byte[]> writes = GetWrites(id);
        return writes.isEmpty() ? null : writes.get(writes.size() - 1);
    }

    public void SendHit(float x, float y, float radius, float timeMs)
    {
        Notify(Global.mHitUUID, Floats(x, y, radius, timeMs));
    }

    /** x, y pairs. */
    public void SendTrace(float... xy)
    {
        Notify(Global.mTraceUUID, Floats(xy));
    }

    /** The box goes away (turned off, out of reach). */
    public void Disconnect()
    {
        shadowOf(mGatt).notifyDisconnection(mDevice.getAddress());
    }

    private static byte[] Floats(float... values)
    {
        ByteBuffer buf = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for(float v : values)
            buf.putFloat(v);
        return buf.array();
    }

    private void Notify(UUID id, byte[] value)
    {
        BluetoothGattCharacteristic c = mService.getCharacteristic(id);
        c.setValue(value);
        // The app's callback is called directly, so values arrive whether or not the app enabled
        // notifications through the CCC descriptor. A BLE peripheral that follows the
        // specification notifies only after the client has enabled this.
        shadowOf(mGatt).getGattCallback().onCharacteristicChanged(mGatt, c, value);
    }
}
