/*
 * Callbacks for the start, completion or failure of a recording at a path.
 */
package no.bridadex.gobi.sdk.camera

interface RecordingListener {
    fun onRecordingStarted()
    fun onRecordingComplete(videoPath: String)
    fun onRecordingError(videoPath: String)
}
