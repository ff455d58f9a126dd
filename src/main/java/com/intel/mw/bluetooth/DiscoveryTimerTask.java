/*
 * Timer callback that stops the given continuous discovery when its scheduled time arrives,
 * running on the Timer's own thread.
 */
package com.intel.mw.bluetooth;

import java.util.TimerTask;

final class DiscoveryTimerTask extends TimerTask {
	final BluetoothHelper.ContinuousDiscovery discovery;

	DiscoveryTimerTask(BluetoothHelper.ContinuousDiscovery paramBluetoothContinuousDiscovery) {
		discovery = paramBluetoothContinuousDiscovery;
	}

	@Override
	public final void run() {
		discovery.stop();
	}
}
