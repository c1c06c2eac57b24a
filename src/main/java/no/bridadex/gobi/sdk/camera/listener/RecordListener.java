/*
 * Callbacks an implementer receives when a recording starts and when it stops.
 */
package no.bridadex.gobi.sdk.camera.listener;

public interface RecordListener {
    void onRecordStart();

    void onRecordStop();
}
