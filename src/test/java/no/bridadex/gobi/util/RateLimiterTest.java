/*
 * Checks that RateLimiter's shared instance refuses a second SHORT_DELAY request inside the
 * interval and accepts one once it has passed.
 */
package no.bridadex.gobi.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RateLimiterTest {

    @Test
    public void secondClickWithinTheDelayIsRefused() throws InterruptedException {
        RateLimiter throttle = RateLimiter.getInstance();
        // The result is ignored; this call only starts the interval.
        throttle.isReady(RateLimiter.SHORT_DELAY);

        assertFalse(throttle.isReady(RateLimiter.SHORT_DELAY));

        Thread.sleep(RateLimiter.SHORT_DELAY.intervalMs + 100);
        assertTrue(throttle.isReady(RateLimiter.SHORT_DELAY));
    }
}
