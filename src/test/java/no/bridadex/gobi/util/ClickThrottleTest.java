package no.bridadex.gobi.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClickThrottleTest {

    @Test
    public void secondClickWithinTheDelayIsRefused() throws InterruptedException {
        RateLimiter throttle = ClickThrottle.getInstance();
        throttle.isReady(ClickThrottle.SHORT_DELAY);

        assertFalse(throttle.isReady(ClickThrottle.SHORT_DELAY));

        Thread.sleep(ClickThrottle.SHORT_DELAY.intervalMs + 100);
        assertTrue(throttle.isReady(ClickThrottle.SHORT_DELAY));
    }
}
