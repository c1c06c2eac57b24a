/*
 * Reports progress, the converted file, a failure, and the end of a conversion.
 */
package no.bridadex.gobi.sdk.ffmpeg

import java.io.File

interface ConvertCallback {
    fun onProgress(progress: String)
    fun onSuccess(convertedFile: File)
    fun onFailure(error: Exception)
    fun onFinished()
}
