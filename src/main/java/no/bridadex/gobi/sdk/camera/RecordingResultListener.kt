/*
 * Receives a finished video file, or notice that recording failed.
 */
package no.bridadex.gobi.sdk.camera

import java.io.File

interface RecordingResultListener {
    fun onVideoReady(videoFile: File?)
    fun onRecordingFailed()
}
