/*
 * Scans for Bluetooth LE devices and reports each found device and the scan start and stop to
 * mScanListener on the UI handler. Scan results are processed on a five-thread pool, which uses
 * deviceMap to skip devices already reported in the current scan unless allowDuplicateDevice is
 * set. startScan and stopScan both clear deviceMap, so each scan reports devices afresh.
 */
package com.mividex.slotapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 低功耗蓝牙设备扫描，可设置是否重复上报同一设备
 */
class EsBleScanner extends EsDeviceScanner {
	private final String TAG = EsBleScanner.class.getSimpleName();
	private BluetoothAdapter.LeScanCallback mLeScanCallback = null;

	/**
	 * Used as a set of devices seen in this scan; the values are always null.
	 */
	private LinkedHashMap<BluetoothDevice, Number> deviceMap;
	
	/**
	 * Result handling is moved off the Bluetooth callback thread onto this pool.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(5);

	public EsBleScanner(Context context) {
		super(context);
		deviceMap = new LinkedHashMap<BluetoothDevice, Number>(15);

		mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
				// Results are dropped when nobody listens, after finalize shut the pool down, or
				// when there is no scan record.
				if(mScanListener == null || executorService.isShutdown() 
						|| scanRecord == null){
					return;
				}
				executorService.submit(new Runnable() {
					
					public void run() {
						boolean isRepeat = false;
						
						synchronized (deviceMap) {
							if(deviceMap.containsKey(device)){
								isRepeat = true;
							}
						}
						
						// Example: with duplicates off, a second result for the same device finds
						// it in the map and is skipped until the next startScan clears the map.
						if(allowDuplicateDevice || !isRepeat){
							synchronized (deviceMap) {
								deviceMap.put(device, null);	
							}
							final EsDeviceInfo deviceInfo = EsDeviceInfo.create(device, rssi, scanRecord);
							// Listener calls always happen on the UI handler, never on a pool
							// thread.
							UI_HANDLER.post(new Runnable() {
								@Override
								public void run() {
									if(mScanListener != null){
										mScanListener.onDeviceFound(EsBleScanner.this, deviceInfo);
									}
								}
							});
						}
						
					}
				});
			}
		};
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// Stops any queued result tasks; errors during shutdown are ignored.
			executorService.shutdownNow();
		} catch (Exception e) {
		}
		executorService = null;
		super.finalize();
	}
	
	@Override
	public void startScan(int scanTime) {
		super.startScan(scanTime);
		
		synchronized (deviceMap) {
			deviceMap.clear();	
		}
		
		if (null != mBluetoothAdapter) {
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
		// The listener is checked when the scan starts, whereas stopScan checks it inside the
		// posted runnable.
		if(mScanListener != null){
			UI_HANDLER.post(new Runnable() {
				public void run() {
					mScanListener.onScanStart(EsBleScanner.this);
				}
			});
		}
	}

	@Override
	public void stopScan() {
		super.stopScan();
		
		synchronized (deviceMap) {
			deviceMap.clear();	
		}
		
		if (null != mBluetoothAdapter) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}

		UI_HANDLER.post(new Runnable() {
			public void run() {
				if(mScanListener != null){
					mScanListener.onScanStop(EsBleScanner.this);
				}
			}
		});
	}
}
