// Stand-in for the Estimote SDK (com.estimote.sdk; not served by any registry here).
// Answers the Bluetooth questions from the device, connects at once and keeps
// the regions asked for; with no scanner here, no beacons are ever reported.
package com.estimote.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class BeaconManager {

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    public interface RangingListener {
        void onBeaconsDiscovered(Region region, List<Beacon> beacons);
    }

    public interface MonitoringListener {
        void onEnteredRegion(Region region, List<Beacon> beacons);

        void onExitedRegion(Region region);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Region> rangedRegions = new ArrayList<Region>();
    private final List<Region> monitoredRegions = new ArrayList<Region>();
    private RangingListener rangingListener;
    private MonitoringListener monitoringListener;
    private boolean connected;

    public BeaconManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public boolean hasBluetooth() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** Binds to the (local) beacon service; callback runs on the main looper. */
    public void connect(final ServiceReadyCallback callback) {
        // Unlike the Estimote SDK, which binds to its beacon service before calling back, this
        // stub binds nothing: it only marks itself connected and calls back on the next
        // main-looper turn.
        handler.post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                callback.onServiceReady();
            }
        });
    }

    public void disconnect() {
        connected = false;
        rangedRegions.clear();
        monitoredRegions.clear();
    }

    public void setRangingListener(RangingListener listener) {
        rangingListener = listener;
    }

    public void setMonitoringListener(MonitoringListener listener) {
        monitoringListener = listener;
    }

    private void checkConnected() throws RemoteException {
        if (!connected) {
            throw new RemoteException("BeaconManager is not connected");
        }
    }

    public void startRanging(Region region) throws RemoteException {
        checkConnected();
        if (!rangedRegions.contains(region)) {
            rangedRegions.add(region);
        }
    }

    public void stopRanging(Region region) throws RemoteException {
        checkConnected();
        rangedRegions.remove(region);
    }

    public void startMonitoring(Region region) throws RemoteException {
        checkConnected();
        if (!monitoredRegions.contains(region)) {
            monitoredRegions.add(region);
        }
    }

    public void stopMonitoring(Region region) throws RemoteException {
        checkConnected();
        monitoredRegions.remove(region);
    }
}
