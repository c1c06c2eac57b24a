/*
 * Drives an Android MediaRecorder that records camera video from a surface into a file from a file
 * factory. The expected order is setListener, then open, which builds the file and a prepared
 * recorder; the caller feeds the camera into surface, then calls startRecording and later
 * stopRecording. Recorder events pass through an internal RecordingListener, which keeps
 * isRecording and forwards results to the RecordingResultListener. The flags started, stopped and
 * limitReached are shared by stopRecording, the info listener and reset, so a recording is stopped
 * and reported once.
 */
package no.bridadex.gobi.sdk.camera

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.os.Build
import android.util.Size
import android.util.SparseIntArray
import android.view.Surface
import timber.log.Timber
import no.bridadex.gobi.sdk.camera.util.BitmapRotator
import java.io.File
import java.io.IOException

/**
 * The provider passed in must also implement OutputFileFactory, otherwise the cast in init throws
 * ClassCastException; with useTempFile set, a new file is made for every recorder initialization.
 */
class VideoRecorder(creator: CacheFileProvider, private val useTempFile: Boolean) {
    private val fileFactory: OutputFileFactory
    private var recorder: MediaRecorder? = null
    private val onInfoListener: MediaRecorder.OnInfoListener
    private var outputPath: String? = null
    /**
     * Set once a duration or size limit stops the recording, so stopRecording and later info
     * events do nothing more.
     */
    private var limitReached = false
    private var stopped = false
    var videoFile: File? = null
        private set
    private var listener: RecordingResultListener? = null
    private var isRecording: Boolean = false
    private var started = false

    private var cameraCharacteristics: CameraCharacteristics? = null
    private var cameraDevice: CameraDevice? = null
    private var cameraId: String? = null
    private var videoSize: Size? = null
    private var sensorOrientation: Int = 0
    var rotation: Int = BitmapRotator.DEFAULT_ROTATION
    var maxDuration: Int = BitmapRotator.MAX_DURATION
    /**
     * Bridges recorder events to isRecording and the public listener; on error it also builds a
     * fresh prepared recorder so a new recording can start without another open.
     */
    private var recordingListener: RecordingListener? = object : RecordingListener {
        private val tag = "CamF:VideoRecorderEL"
        override fun onRecordingStarted() {
            Timber.d("cam* onRecordingStarted")
            isRecording = true
        }

        override fun onRecordingComplete(videoPath: String) {
            Timber.d("cam* onRecordingComplete: path: %s", videoPath)
            isRecording = false
            listener?.onVideoReady(videoFile)
        }

        override fun onRecordingError(videoPath: String) {
            Timber.e("cam* onError: video recoring onRecordingError. path: %s", videoPath)
            isRecording = false
            listener?.onRecordingFailed()
            try {
                initializeRecorder(cameraDevice, cameraId, cameraCharacteristics, sensorOrientation)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    init {

        fileFactory = creator as OutputFileFactory
        // Android calls this with limit events when the max duration or a file size limit is hit;
        // the recording is stopped here and reported complete with the configured output path.
        onInfoListener = object : MediaRecorder.OnInfoListener {
            override fun onInfo(mr: MediaRecorder?, what: Int, extra: Int) {
                Timber.d(
                    "onInfo() called with mr = [%s], what = [%d], extra = [%d]", mr, what, extra
                )
                Timber.d("cam* onInfo %s", what)
                // handle the limit only once
                if (limitReached) return

                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                    limitReached = true

                    Timber.d("onInfo max duration or file size reached.")
                    try {
                        if (!stopped) {
                            Timber.d("cam* onInfo  try stop")
                            recorder!!.stop()
                        }
                    } catch (e: IllegalStateException) {
                        e.printStackTrace()
                    }

                    Timber.d("cam* onInfo: stopped androidMediaRecorder.")
                    recordingListener?.onRecordingComplete(outputPath!!)
                }
            }
        }
    }

    /**
     * Throws NullPointerException before open or after prepare failed, since the recorder is then
     * null.
     */
    val surface: Surface get() = recorder!!.surface


    /**
     * videoSize and sensorOrientation are stored first because initializeRecorder reads them when
     * it configures the recorder.
     */
    fun open(
        device: CameraDevice?,
        cameraId: String,
        cameraInfo: CameraCharacteristics,
        optimalVideoSize: Size,
        sensorOrientation: Int
    ) {

        this.videoSize = optimalVideoSize
        this.sensorOrientation = sensorOrientation
        initializeRecorder(device, cameraId, cameraInfo, sensorOrientation)
    }

    /**
     * Setting started keeps reset from deleting the temp file that now holds video; a failed start
     * is only reported to the listener.
     */
    fun startRecording() {
        try {
            recorder!!.start()
            started = true
            recordingListener?.onRecordingStarted()
        } catch (e: Exception) {
            e.printStackTrace()
            listener?.onRecordingFailed()
        }
    }

    /**
     * When a limit was reached the info listener already stopped and reported the recording, so
     * only the release happens here.
     */
    fun stopRecording() {
        isRecording = false
        Timber.d("cam* stopCapture And listener is: %s", if (listener == null) "NULL" else "NOT NULL")
        // The recorder is captured before stopping because the error path builds a new recorder,
        // and only the old one must be released in finally.
        val current = recorder
        try {
            if (!limitReached) {
                recorder?.stop()
                stopped = true
                recordingListener?.onRecordingComplete(outputPath!!)
            }
        } catch (e: Exception) {
            Timber.w(e, "Stop called in illegal state.")
            recordingListener?.onRecordingError(outputPath ?: "")
        } finally {
            current?.release()
        }
    }

    fun reset() {
        recorder?.release()
        // Only a temp file that was never recorded into is deleted.
        if (useTempFile && !started && videoFile != null && videoFile?.exists() == true) {
            Timber.e("Video file deleted")
            videoFile?.delete()
        }
        cameraId = "0"
        cameraDevice = null
        cameraCharacteristics = null
    }

    /**
     * Setup follows MediaRecorder's order: sources before setProfile, which sets the output format
     * and encoders, then the output file; setVideoSize after the profile overrides its frame size,
     * and prepare comes last.
     */
    fun configure(
        outPath: String, maxDuration: Int, width: Int, height: Int,
        characteristics: CameraCharacteristics?, orientation: Int, cameraId: String?
    ) {
        this.outputPath = outPath

        recorder!!.setOnInfoListener(onInfoListener)
        recorder!!.setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
        recorder!!.setVideoSource(MediaRecorder.VideoSource.SURFACE)
        recorder!!.setProfile(selectProfile(cameraId))
        recorder!!.setOutputFile(outPath)
        recorder!!.setVideoSize(width, height)
        // ORIENTATIONS is keyed by Surface rotation constants, and any other key yields 0. For
        // camera "1" the hint is mirrored: ROTATION_0 gives 90, which becomes (360 - 90) % 360 =
        // 270.
        var orientationHint = ORIENTATIONS.get(orientation)
        if (cameraId.equals("1", true)) {
            orientationHint = (360 - ORIENTATIONS.get(orientation)) % 360
        }
        recorder!!.setOrientationHint(orientationHint)
        // no max duration on this device model
        if (Build.MODEL != "SM-J530FM")
            recorder!!.setMaxDuration(maxDuration)
        try {
            recorder!!.prepare()
        } catch (e: IOException) {
            Timber.e(e, "Failed to prepare androidMediaRecorder with path %s", outPath)
            recorder!!.release()
            recorder = null
        }

    }

    private fun initializeRecorder(
        device: CameraDevice?,
        cameraId: String?,
        cameraCharacteristics: CameraCharacteristics?,
        sensorOrientation: Int
    ) {
        Timber.d("cam* initialize")
        // reset runs before the assignments below because it clears cameraId, cameraDevice and
        // cameraCharacteristics.
        reset()
        this.cameraDevice = device
        this.cameraId = cameraId
        this.cameraCharacteristics = cameraCharacteristics

        this.recorder = MediaRecorder()
        // Without temp files the first file is reused for every later recorder, so each recording
        // writes to the same path.
        if (useTempFile || videoFile == null) {
            try {
                videoFile = fileFactory.createOutputFile(cameraId == "1")
            } catch (e: IOException) {
                Timber.d("initialize: temp dir is: %s", System.getProperty("java.io.tmpdir", "."))
                Timber.e(e, "initialize: failed to create videoFile %s", videoFile)
                throw RuntimeException("Failed to create video file in FileRecorder", e)
            }

        }

        val f = videoFile
        // The factory must return an existing, writable regular file; a path that does not exist
        // yet fails isFile and stops initialization with a RuntimeException.
        if (!f!!.isFile || !f.canWrite()) {
            val isFile = f!!.isFile
            val canWrite = f.canWrite()
            Timber.e("initialize: invalid path supplied!! isFile: %s, canWrite: %s", isFile, canWrite)
            throw RuntimeException(
                "Invalid file path supplied in FileRecorder: " + f.absolutePath
                        + ", isFile: " + isFile + ", canWrite: " + canWrite
            )
        }
        Timber.d("initialize: supplied path is a valid file: %s. File exists already: %s", f.absolutePath, f.exists())
        started = false
        limitReached = false
        stopped = false
        configure(f.path, maxDuration, videoSize!!.width, videoSize!!.height, cameraCharacteristics, sensorOrientation, cameraId)
    }

    fun setListener(listener: RecordingResultListener) {
        this.listener = listener
    }

    /**
     * Picks the best of 1080p, 720p and 480p that the camera supports, else QUALITY_LOW; a camera
     * with 720p but not 1080p gets QUALITY_720P. cameraId must be a numeric string.
     */
    private fun selectProfile(cameraId: String?): CamcorderProfile {
        var profile: CamcorderProfile
        when {
            CamcorderProfile.hasProfile(cameraId!!.toInt(), CamcorderProfile.QUALITY_1080P) -> {
                profile = CamcorderProfile.get(cameraId.toInt(), CamcorderProfile.QUALITY_1080P)
                Timber.d("Selected video mode 1080")
            }
            CamcorderProfile.hasProfile(cameraId.toInt(), CamcorderProfile.QUALITY_720P) -> {
                profile = CamcorderProfile.get(cameraId.toInt(), CamcorderProfile.QUALITY_720P)
                Timber.d("Selected video mode 720")
            }
            CamcorderProfile.hasProfile(cameraId.toInt(), CamcorderProfile.QUALITY_480P) -> {
                profile = CamcorderProfile.get(cameraId.toInt(), CamcorderProfile.QUALITY_480P)
                Timber.d("Selected video mode 480")
            }
            else -> {
                profile = CamcorderProfile.get(cameraId.toInt(), CamcorderProfile.QUALITY_LOW)
                Timber.d("Selected video mode low")
            }
        }

        // Every quality is forced to MPEG-4 with H.264 video at 3 Mbit/s and mono AAC audio at
        // 22050 Hz and 48 kbit/s.
        profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4
        profile.audioChannels = 1
        profile.audioCodec = MediaRecorder.AudioEncoder.AAC
        profile.audioSampleRate = 22050
        profile.audioBitRate = 48000
        profile.videoCodec = MediaRecorder.VideoEncoder.H264
        profile.videoBitRate = 3000000

        return profile
    }

    companion object {
        private val ORIENTATIONS = SparseIntArray()
        private val INVERSE_ORIENTATIONS = SparseIntArray()

        init {
            ORIENTATIONS.append(Surface.ROTATION_0, 90)
            ORIENTATIONS.append(Surface.ROTATION_90, 0)
            ORIENTATIONS.append(Surface.ROTATION_180, 270)
            ORIENTATIONS.append(Surface.ROTATION_270, 180)

            INVERSE_ORIENTATIONS.append(Surface.ROTATION_0, 270)
            INVERSE_ORIENTATIONS.append(Surface.ROTATION_90, 180)
            INVERSE_ORIENTATIONS.append(Surface.ROTATION_180, 90)
            INVERSE_ORIENTATIONS.append(Surface.ROTATION_270, 0)
        }
    }
}
