/*
 * Marker interface with no methods, implemented by AnalyticsEventTracker.
 */
package no.bridadex.gobi.analytics;

public interface AnalyticsEventSink {
}
