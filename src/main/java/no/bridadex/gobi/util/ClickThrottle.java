package no.bridadex.gobi.util;

/**
 * The name callers use for the process-wide {@link RateLimiter}: {@code isReady(SHORT_DELAY)}
 * refuses a click that comes within the delay of the one before.
 */
public final class ClickThrottle {
    public static final RateLimiter.RateLimit SHORT_DELAY = RateLimiter.SHORT_DELAY;
    public static final RateLimiter.RateLimit LONG_DELAY = RateLimiter.LONG_DELAY;

    private ClickThrottle() {
    }

    public static RateLimiter getInstance() {
        return RateLimiter.getInstance();
    }
}
