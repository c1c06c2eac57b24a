/*
 * Builds and runs an ffmpeg command that re-encodes a video with an optional 180-degree turn and
 * vertical flip, tags the result as rotated 90 degrees and copies the audio. Callers set the input
 * path, callback and output file through the chained setters, then call convert. ffmpeg events are
 * forwarded to the ConvertCallback.
 */
package no.bridadex.gobi.sdk.ffmpeg

import ffmpeg.android.core.ExecuteResponseAdapter
import ffmpeg.android.core.FFmpeg
import timber.log.Timber
import java.io.File
import java.io.IOException

class VideoRotator private constructor(private val ffmpeg: FFmpeg) {
    private var inputPath: String? = null
    private var callback: ConvertCallback? = null
    /**
     * Must be set before convert, which reads it outside the try and would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var outputFile: File
    private var rotate = false
    private var flip = false

    fun setInputPath(originalFilePath: String): VideoRotator{
        this.inputPath = originalFilePath
        return this
    }

    fun setCallback(callback: ConvertCallback): VideoRotator{
        this.callback = callback
        return this
    }

    fun setOutputFile(outputFile: File): VideoRotator{
        this.outputFile = outputFile
        return this
    }

    fun setRotate(rotate: Boolean): VideoRotator{
        this.rotate = rotate
        return this
    }

    fun setFlip(flip: Boolean): VideoRotator{
        this.flip = flip
        return this
    }

	/**
	 * A callback is required: missing or unreadable input is reported through it before ffmpeg
	 * runs.
	 */
	fun convert() {
        val path = inputPath
        if (path == null || path.isEmpty()) {
            callback!!.onFailure(IOException("File not exists"))
            return
        }

        val file = File(path)
        if (!file.canRead()) {
            callback!!.onFailure(IOException("Can't read the file. Missing permission?"))
            return
        }

        val cmd = mutableListOf<String>()
		// -noautorotate keeps the frames as stored, so the output gets only the rotate=90 tag and
		// the filters chosen below.
		cmd.add("-noautorotate")
		cmd.add("-i")
		cmd.add(path)
		cmd.add("-map_metadata")
		cmd.add("0")
		cmd.add("-metadata:s:v:0")
		cmd.add("rotate=90")
		// Two transpose=1 steps turn the frames 90 degrees clockwise twice, a 180-degree turn;
		// vflip then mirrors top to bottom.
		if(rotate) {
			cmd.add("-vf")
			if(flip)
				cmd.add("transpose=1,transpose=1,vflip")
			else
				cmd.add("transpose=1,transpose=1")
		} else if(flip){
			cmd.add("-vf")
			cmd.add("vflip")
		}
		cmd.add("-c:a")
		cmd.add("copy")
		cmd.add("-preset")
		cmd.add("ultrafast")
		cmd.add("-b:v")
		cmd.add("3M")
		cmd.add(outputFile.path)
		cmd.add("-y")

        try {
            ffmpeg.execute(cmd.toTypedArray(), object : ExecuteResponseAdapter() {
				
                override fun onStart() {
                }

                override fun onProgress(message: String?) {
                    callback!!.onProgress(message!!)
                }

                override fun onSuccess(message: String?) {
                    Timber.e(message)
                    callback!!.onSuccess(outputFile)
                }

                // A partial output is deleted, so a failed conversion leaves no file behind.
                override fun onFailure(message: String?) {
                    if (outputFile.exists()) {
                        outputFile.delete()
                    }

                    callback!!.onFailure(IOException(message))
                }

                override fun onFinish() {
                    callback!!.onFinished()
                }
            })
        } catch (e: Exception) {
            callback!!.onFailure(e)
        }

    }


    companion object {
        fun create(ffmpeg: FFmpeg): VideoRotator {
            return VideoRotator(ffmpeg)
        }
    }
}
