package no.bridadex.gobi.util;

import java.util.HashMap;

/**
 * Process-wide limiter keyed by RateLimit instance. RateLimit does not override equals or
 * hashCode, so two limits with equal values are tracked separately.
 */
public class RateLimiter {
    public static final RateLimit SHORT_DELAY = new RateLimit(1, 500);
    public static final RateLimit LONG_DELAY = new RateLimit(2, 800);



    static RateLimiter instance;

    public static class RateLimit {
        int type;
        long intervalMs;

        RateLimit(int type, long intervalMs) {
            this.type = type;
            this.intervalMs = intervalMs;
        }
    }

    private HashMap<RateLimit, Long> lastCalled = new HashMap<>();

    private RateLimiter() {

    }

    public static RateLimiter getInstance() {
        if (instance == null) {
            instance = new RateLimiter();
        }
        return instance;
    }

    /**
     * Checks if timed out since last usage
     * @param limit the limit to check and record a usage for
     * @return true if timed out
     */
    public boolean isReady(RateLimit limit) {
        Long last = lastCalled.get(limit);
        // The interval must be strictly exceeded. The time is recorded even when the result is
        // false, so repeated calls within the interval keep returning false.
        boolean result = last == null || System.currentTimeMillis() - last > limit.intervalMs;
        lastCalled.put(limit, System.currentTimeMillis());
        return result;
    }
}
