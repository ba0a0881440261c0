/*
 * Checks that a throttle set to 1000 bytes per ms still slows 200 calls of 500 bytes each, though
 * every call is under one millisecond's allowance.
 */
package com.calvitia.io;

import static org.junit.Assert.*;

import org.junit.Test;

public class BandwidthThrottleTest {

	@Test
	public void throttlesChunksSmallerThanAMillisecondsWorth() throws Exception {
		BandwidthThrottle throttle = new BandwidthThrottle();
		throttle.setBytesPerMilli(1000f);
		long start = System.nanoTime();
		for (int i = 0; i < 200; i++) {
			throttle.throttle(500);
		}
		long millis = (System.nanoTime() - start) / 1000000;
		// 100,000 bytes ideally take 100 ms, and the bound allows the run to finish 10 ms short of
		// that.
		assertTrue("100 KB at 1000 bytes per ms took " + millis + " ms", millis >= 90);
	}
}
