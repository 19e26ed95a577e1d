/*
 * Repeats while running stays true: sleeps uploadIntervalMs, flushes buffered hits when an upload
 * URL is set, the network is connected and bufferLength is nonzero, then counts down any latch.
 */
package com.selnenia.foglight.FoglightAPM;

import android.util.Log;

class UploadThread extends Thread {
    final HitReporter owner;

	UploadThread(HitReporter hitReporter) {
		this.owner = hitReporter;
	}

	@Override
	public void run() {
		while(owner.running) {
			try {
				Thread.sleep(owner.uploadIntervalMs);
			} catch (InterruptedException ie) {
				Log.e("FoglightAPM", "InterruptedException", ie);
			}
		
			if (owner.uploadUrl != null) {
				if (owner.networkMonitor.isConnected() && owner.bufferLength != 0) {
					owner.flushBuffer();
				}
			}
			
			if (owner.uploadLatch != null) {
				owner.uploadLatch.countDown();
			}
		}
	}
}
