/*
 * Drives a Camera2 device for a camera screen: it opens the device, runs a preview session that
 * also feeds a one-image YUV ImageReader, takes still photos, and records video clips through a
 * VideoRecorder. Still photos go through a state machine in previewCallback, whose captureState
 * decides when captureStillPicture fires. The next reader image is then turned into a rotated
 * bitmap and posted as a StoryThumbnail on the event bus; other frames go to QR decoding. Recorded
 * clips collect in recordedPaths. When recording stops, one front clip is rotated, several clips
 * are converted one by one and appended into a single MP4, and large files are re-encoded with
 * FFmpeg before posting. cameraLock is a one-permit semaphore shared by opening and closing, and
 * results that arrive after the fragment saved its state wait in pending fields until
 * processPendingSaves runs.
 */
package no.bridadex.gobi.sdk.camerascreen

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraCharacteristics.FLASH_INFO_AVAILABLE
import android.hardware.camera2.CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
import android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE
import android.hardware.camera2.CameraCharacteristics.SENSOR_ORIENTATION
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.media.Image
import android.media.ImageReader
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Handler
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicYuvToRGB
import android.util.Size
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.LinkedList
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

import kotlin.math.roundToInt

import debug.log.Logger
import ffmpeg.android.core.ExecuteResponseAdapter
import ffmpeg.android.core.FFmpeg
import ffmpeg.android.core.FFmpegTask
import no.bridadex.gobi.bus.BusProvider
import no.bridadex.gobi.media.StoryThumbnail
import no.bridadex.gobi.sdk.R
import no.bridadex.gobi.sdk.camera.CacheFileProvider
import no.bridadex.gobi.sdk.camera.VideoRecorder
import no.bridadex.gobi.sdk.camera2.CameraUtils
import no.bridadex.gobi.sdk.camera2.QrDecoder
import no.bridadex.gobi.sdk.ffmpeg.ConvertCallback
import no.bridadex.gobi.sdk.ffmpeg.VideoRotator
import no.bridadex.gobi.sdk.camera.util.BitmapRotator
import no.bridadex.gobi.sdk.camera.util.ZoomController
import no.bridadex.gobi.sdk.view.AutoFitTextureView

import org.mp4parser.muxer.Movie
import org.mp4parser.muxer.Track
import org.mp4parser.muxer.builder.DefaultMp4Builder
import org.mp4parser.muxer.container.mp4.MovieCreator
import org.mp4parser.muxer.tracks.AppendTrack

/**
 * Holds all camera, session and recording state for one CameraFragment. Fields are written from
 * camera callbacks, from Handler-posted runnables and from fragment calls, and only
 * captureRequested is marked volatile.
 */
class CameraController(private val cameraFragment: CameraFragment) {

    companion object {
        /**
         * captureState values for the still-photo sequence, advanced by previewCallback in order:
         * preview, waiting for an AF lock, waiting for AE precapture to start, waiting for it to
         * end, and capture sent.
         */
        private const val STATE_PREVIEW = 0
        private const val STATE_WAITING_FOR_AUTOFOCUS = 1
        private const val STATE_WAITING_PRECAPTURE = 2
        private const val STATE_WAITING_BEFORE_CAPTURE = 3
        private const val STATE_WAITING_CAPTURE = 4
    }

    // ===== Camera hardware references =====
    private val cameraLock = Semaphore(1)
    /**
     * Filled by initCamera or refreshCameraCharacteristics for the current cameraId; being
     * lateinit, any read before either call throws.
     */
    lateinit var cameraCharacteristics: CameraCharacteristics
    /**
     * Set in onOpened and cleared by onDisconnected and closeCamera; most methods treat null as
     * "camera closed" and return early.
     */
    var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    /**
     * Assigned from outside; passed to capture calls, session creation and the image listener, so
     * those callbacks run on its thread.
     */
    var backgroundHandler: Handler? = null
    /**
     * Created by selectCameraId and closed by closeCamera; createCameraPreviewSession and
     * captureStillPicture dereference it with !!, so selectCameraId must run first.
     */
    private var imageReader: ImageReader? = null
    var cameraManager: CameraManager? = null
    /**
     * True from onOpened until a disconnect, a failed still capture, or showPhotoEditor;
     * captureStillPicture does nothing while it is false.
     */
    private var cameraOpen = false

    // ===== Preview pipeline =====
    private var previewSurface: Surface? = null
    /**
     * Recorder input surface; released and replaced each time buildRecordingRequest runs.
     */
    private var recordingSurface: Surface? = null
    /**
     * Rebuilt for every new session (preview with reader, preview only, or record), so zoom and
     * focus edits always go to the builder of the current session.
     */
    private lateinit var previewRequestBuilder: CaptureRequest.Builder
    /**
     * The continuous-autofocus repeating request built in previewSessionCallback; unlockFocus
     * restores it after a still capture.
     */
    private lateinit var previewRequest: CaptureRequest
    private var captureState = STATE_PREVIEW
    /**
     * Stops lockFocus from starting a new focus sequence until captureCallback reports the
     * AF-start capture as completed or failed.
     */
    private var focusLocked = false
    /**
     * Full sensor active array; onZoomed computes every crop rectangle against it.
     */
    private lateinit var sensorRect: Rect
    /**
     * Null after releaseZoomHandler; still and record requests then leave SCALER_CROP_REGION
     * unset.
     */
    private var cropRegion: Rect? = null

    // ===== Camera settings =====
    private var cameraId: String = "0"
    /**
     * Sensor rotation in degrees, used for the still orientation value and to map tap coordinates.
     */
    private var sensorOrientation = 0
    private var flashSupported = false
    /**
     * Read each time a request is built to choose FLASH_MODE_TORCH or FLASH_MODE_OFF.
     */
    private var flashOn = false
    /**
     * Stored with pendingPath when a compressed result has to wait for processPendingSaves.
     */
    private var pendingFlipped = false
    /**
     * Largest digital zoom from the characteristics, or 0 when the key is absent; handed to
     * ZoomController.
     */
    private var maxZoom = 0f

    // ===== Zoom / Focus =====
    var zoomHandler: ZoomController? = null
        private set
    /**
     * Current zoom factor; 1 means the full sensor, and focusOnTouch passes it on when mapping
     * taps.
     */
    private var zoomRatio = 1f
    /**
     * Zero-size until a tap sets it; buildRecordingRequest takes width > 0 as the sign that the
     * user chose a focus point.
     */
    private var focusRegion = MeteringRectangle(0, 0, 0, 0, 0)

    // ===== Recording state =====
    private var fileRecorder: VideoRecorder? = null
    /**
     * Clip paths in recording order. A flip during recording adds one clip per camera, and more
     * than one entry sends the stop path into mergeFiles.
     */
    private val recordedPaths = ArrayList<String>()
    var isRecordingVideo = false
    /**
     * Busy flag. It is set when a still capture is triggered or recording has begun, and it blocks
     * requestStillCapture and beginRecording; finish and failure paths clear it.
     */
    var videoStarting = false
    /**
     * Set by stopCapture and consumed by tryCompleteCapture, which lets a stop that arrives while
     * recording is still starting end the recording at the next check.
     */
    @Volatile private var captureRequested = false
    /**
     * When true, the next frame from the reader becomes a photo instead of being scanned for a QR
     * code.
     */
    private var stillCapturePending = false
    /**
     * True from flipCamera stopping a clip until that clip's onVideoReady; while set, a finished
     * clip is kept without ending the recording.
     */
    private var flipping = false

    // ===== FFmpeg / compression =====
    private var ffmpeg: FFmpeg? = null
    /**
     * Handle of the last FFmpeg run started by convertVideo.
     */
    var ffmpegJob: FFmpegTask? = null
        private set
    val isFlashSupported: Boolean get() = flashSupported
    var isFlashOn: Boolean get() = flashOn; set(value) { flashOn = value }
    var isCompressing = false
    /**
     * Set when a video result has been posted to the event bus.
     */
    private var videoDone = false
    /**
     * One path shared by both pending flags; processPendingSaves reads it for whichever flag is
     * set.
     */
    private var pendingPath = ""
    /**
     * Set when a compression finished while the fragment's state was saved.
     */
    private var pendingCompressAndSave = false
    /**
     * Set when a merge finished while the fragment's state was saved.
     */
    private var pendingSave = false

    // ===== Event bus =====
    val eventBus = BusProvider.getMainBus()

    // ===== Camera listeners =====

    private val deviceStateCallback = object : CameraDevice.StateCallback() {
        // Releases the permit that selectCameraId took, records the device and builds the
        // preview-plus-reader session; errors while building the session are only printed.
        override fun onOpened(camera: CameraDevice) {
            Logger.debug("cam* onOpened cameraDevice id:" + camera.id);
            cameraLock.release()
            cameraOpen = true
            Logger.error("cam* zoom* onOpened ");
            cameraDevice = camera
            try {
                createCameraPreviewSession(cameraFragment.previewSize)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Closes the device, marks the camera closed and forgets it, so later calls see no device.
        override fun onDisconnected(camera: CameraDevice) {
            Logger.debug("cam* onDisconnected cameraDevice id:" + camera.id)
            // onOpened already released the lock for the device it handed over
            if (cameraDevice !== camera) cameraLock.release()
            cameraOpen = false
            camera.close()
            Logger.error("cam* zoom* onDisconnected ");
            cameraDevice = null
        }

        // Treated like a disconnect, after which the fragment is asked to close its host.
        override fun onError(camera: CameraDevice, error: Int) {
            Logger.debug("cam* onError cameraDevice id:" + camera.id)
            onDisconnected(camera)
            cameraFragment.closeHost()
        }
    }

    /**
     * Attached only to the AF-start capture sent by lockFocus. Its completion releases the focus
     * lock and resumes the repeating preview with no AF trigger set.
     */
    private val captureCallback = object : CameraCaptureSession.CaptureCallback() {

        override fun onCaptureCompleted(
                session: CameraCaptureSession,
                request: CaptureRequest,
                result: TotalCaptureResult) {
            super.onCaptureCompleted(session, request, result)
            this@CameraController.focusLocked = false
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_IDLE)
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_CANCEL)
            // Setting the key to null removes it from the builder, so the repeating request built
            // next carries no trigger and autofocus is not restarted on every frame.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null)
            startRepeatingPreview(previewRequestBuilder)
        }

        // Clearing the lock on failure lets a later tap start a new focus sequence.
        override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) {
            super.onCaptureFailed(session, request, failure)
            this@CameraController.focusLocked = false
        }
    }

    /**
     * Receives results of the repeating preview and of single captures from triggerAfCapture,
     * runPrecapture and unlockFocus, and drives the still-photo state machine through process.
     */
    private val previewCallback = object : CameraCaptureSession.CaptureCallback() {

        // Moves captureState forward one step per result. In STATE_PREVIEW and
        // STATE_WAITING_CAPTURE nothing happens, so extra results after the capture is sent do not
        // start a second capture.
        private fun process(result: CaptureResult) {
            when (captureState) {
                STATE_PREVIEW -> { /* We have nothing to do when the camera preview is working
                                        * normally. */
                }
                STATE_WAITING_FOR_AUTOFOCUS -> {
                    checkAfState(result)
                }
                // Waits until AE reports that precapture has started or that flash is needed; a
                // device that gives no AE state moves on at once.
                STATE_WAITING_PRECAPTURE -> {
                    // CONTROL_AE_STATE can be null on some devices
                    val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                    if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                            aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        captureState = STATE_WAITING_BEFORE_CAPTURE
                    }
                }
                // Fires once AE has left PRECAPTURE. For example, the states PRECAPTURE then
                // CONVERGED first move the machine to this state, and the next result then
                // captures.
                STATE_WAITING_BEFORE_CAPTURE -> {
                    // CONTROL_AE_STATE can be null on some devices
                    val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        captureState = STATE_WAITING_CAPTURE
                        captureStillPicture()
                    }
                }
            }
        }

        // Chooses between an immediate capture and a precapture. Camera "1" while open captures at
        // once. A missing AF state also captures. A locked AF state, focused or not, captures when
        // AE is null or converged, and otherwise starts precapture. Any other AF state, such as
        // scanning, leaves the state as it is, so the next result checks again.
        private fun checkAfState(result: CaptureResult) {
            val afState = result.get(CaptureResult.CONTROL_AF_STATE)
            cameraManager = cameraFragment.activity!!.getSystemService(Context.CAMERA_SERVICE)
                    as CameraManager
            if (("1" == cameraId) && cameraOpen) {
                // Front camera: capture without waiting for focus
                captureState = STATE_WAITING_CAPTURE
                captureStillPicture()
            } else if (afState == null) {
                captureState = STATE_WAITING_CAPTURE
                captureStillPicture()
            } else if (afState == CaptureRequest.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                    afState == CaptureRequest.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                // CONTROL_AE_STATE can be null on some devices
                val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                    captureState = STATE_WAITING_CAPTURE
                    captureStillPicture()
                } else {
                    runPrecapture()
                }
            }
        }

        // Partial results go through the same machine, so the capture can start before the full
        // result arrives.
        override fun onCaptureProgressed(session: CameraCaptureSession,
                request: CaptureRequest, partialResult: CaptureResult) {
            process(partialResult)
        }

        override fun onCaptureCompleted(session: CameraCaptureSession,
                                                             request: CaptureRequest, result: TotalCaptureResult) {
            process(result)
        }
    }

    /**
     * The reader holds one image, so each acquired image has to be closed before the next frame
     * can be delivered.
     */
    private val imageListener = ImageReader.OnImageAvailableListener { reader ->
        val image: Image? = reader.acquireNextImage()
        if (image != null) {
            // While the fragment reports that it is capturing, frames are closed without being
            // processed.
            if (!cameraFragment.isCapturing()) {
                if (!process(image)) return@OnImageAvailableListener
            }
            image.close()
        }
    }

    /** Returns false when the image buffer could not be read. */
    private fun process(image: Image): Boolean {
        val buffer: ByteBuffer
        try {
            // Plane 0 of a YUV_420_888 image is the luminance plane.
            buffer = image.planes[0].buffer
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        val bytes = ByteArray(buffer.capacity())
        buffer.get(bytes)
        if (stillCapturePending) {
            // BitmapRotator.imageToBuffer supplies the byte array that is fed to the YUV-to-RGB
            // intrinsic below.
            val dataBuf = BitmapRotator.imageToBuffer(image)
            // A RenderScript context and its allocations are created for each photo and destroyed
            // at the end of this branch.
            val rs = RenderScript.create(cameraFragment.context)
            // The output bitmap has the frame's own width and height in ARGB_8888, four bytes per
            // pixel, which matches the U8_4 element of the intrinsic.
            val outputBitmap = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
            val outputAllocation = Allocation.createFromBitmap(rs, outputBitmap)
            val yuvDataAllocation = Allocation.createSized(rs, Element.U8(rs), dataBuf.array().size)
            yuvDataAllocation.copyFrom(dataBuf.array())
            val yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs))
            yuvToRgbIntrinsic.setInput(yuvDataAllocation)
            yuvToRgbIntrinsic.forEach(outputAllocation)
            outputAllocation.copyTo(outputBitmap)
            if (outputBitmap != null) {
                val matrix = Matrix()
                // Rotates by a fixed 90 degrees whatever sensorOrientation is; front-camera
                // mirroring is only passed on as a flag by showPhotoEditor.
                matrix.postRotate(90f)
                val bitmap = Bitmap.createBitmap(outputBitmap, 0, 0, 
                                                    outputBitmap.width, outputBitmap.height,
                                                            matrix, true)
                // fromCamera=true also makes showPhotoEditor close the camera and clear
                // stillCapturePending.
                showPhotoEditor(bitmap, true)
            } else
                cameraFragment.showToast("Error during image capturing. Please, try again")
            yuvDataAllocation.destroy()
            outputAllocation.destroy()
            rs.destroy()
            yuvToRgbIntrinsic.destroy()
        } else {
            // QR decoding runs on the Y-plane bytes only
            try {
                // Decoding needs one byte per pixel with no row padding. For example, 1280x720
                // must give exactly 921600 bytes; any other buffer size skips the QR scan.
                if (bytes.size == image.width * image.height) {
                    val decoded = QrDecoder.decode(bytes, image.width, image.height)
                    if (decoded != null) {
                        cameraFragment.showQrPopup(decoded)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return true
    }


    // ===== Public methods =====

    fun initCamera(cam: CameraManager) {
        // Reads the characteristics for the current cameraId and derives zoom, orientation, sensor
        // area and flash support from them. If the characteristics cannot be read, the host is
        // closed and the other fields keep their previous values.
        cameraManager = cam
        try {
            cameraCharacteristics = cameraManager?.getCameraCharacteristics(cameraId)!!
        } catch (e: Exception) {
            e.printStackTrace()
            cameraFragment.closeHost()
            return
        }
        //Checks if there are availabe zoom option in catchCharectristic
        maxZoom = (cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 0.0f)

        sensorOrientation = cameraCharacteristics.get(SENSOR_ORIENTATION) ?: 0
        // A device without an active-array size throws here, so sensorRect is set only when the
        // key is present.
        sensorRect = cameraCharacteristics.get(SENSOR_INFO_ACTIVE_ARRAY_SIZE)!!
        // Starting with the full active array is the same as zoom 1.
        cropRegion = sensorRect
        flashSupported = cameraCharacteristics.get(FLASH_INFO_AVAILABLE) ?: false
    }

    /**
     * Takes the open/close permit, which onOpened later releases, and builds a new ImageReader
     * sized from the sensor's YUV output sizes. If the permit is not free within 50 ms, this is
     * only logged and setup goes on.
     */
    fun selectCameraId() {
        val timeout = 50L
        val cameraOpenCloseLockAcquired = cameraLock.tryAcquire(timeout, TimeUnit.MILLISECONDS)
        if (!cameraOpenCloseLockAcquired) {
            Logger.error("Camera tryAcquire failed ")
        }
        val map = cameraCharacteristics.get(SCALER_STREAM_CONFIGURATION_MAP)
        val size = CameraUtils.chooseOutputSize(
                cameraFragment,
                map!!.getOutputSizes(ImageFormat.YUV_420_888))

        imageReader?.close()
        // maxImages 1 means a frame left unclosed blocks all later frames from this reader.
        imageReader = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, /*maxImages*/ 1).apply {
            setOnImageAvailableListener(imageListener, backgroundHandler)
        }

        sensorOrientation = cameraCharacteristics.get(SENSOR_ORIENTATION) ?: 0
    }

    /**
     * Keeps cameraId unless the device no longer lists it; in that case the first listed id is
     * used.
     */
    fun toggleCameraId() {
        if (!cameraManager!!.cameraIdList.contains(cameraId)) {
            cameraId = cameraManager?.cameraIdList?.get(0)!!
        }
    }

    /**
     * Creates a recorder backed by cache files and makes the fragment its listener;
     * prepareRecorder only creates a new one when this field is null.
     */
    fun attachFileRecorder(fragment: CameraFragment) {
        fileRecorder = VideoRecorder(
            CacheFileProvider(fragment.context!!),
            true
        )
        fileRecorder!!.setListener(fragment)
    }

    fun refreshCameraCharacteristics() {
        cameraCharacteristics = cameraManager?.getCameraCharacteristics(cameraId)!!
    }

    fun refreshFlashAvailability() {
        flashSupported = cameraCharacteristics.get(FLASH_INFO_AVAILABLE) ?: false
    }

    /**
     * Runs the given builder as the repeating request with previewCallback attached, so the still
     * state machine sees every result. Errors from a closed or missing session are logged.
     */
    fun startRepeatingPreview(requestBuilder: CaptureRequest.Builder) {
        try {
            captureSession?.setRepeatingRequest(
                requestBuilder.build(),
                previewCallback,
                backgroundHandler
            )
        } catch (e: CameraAccessException) {
            Logger.error(e.toString())
        } catch (e: IllegalStateException) {
            Logger.error(e.toString())
        }
    }

    /**
     * Closes and forgets the session; a null session is skipped.
     */
    private fun closeCaptureSession() {
        captureSession?.close()
        captureSession = null
        Logger.error("cam* closeCamera closePreviewSession");
    }

    /**
     * Posts the photo to the event bus on the main thread. flipped is true for camera "1"
     * captures, or for bitmaps not taken by the camera on one device model. stillCapturePending is
     * cleared at once on the calling thread, before the posted blocks run.
     */
    fun showPhotoEditor(bitmapImage: Bitmap, fromCamera: Boolean) {
        Logger.error("start image compression %d", System.currentTimeMillis())
        cameraFragment.runOnMainThread {
            val flipped = cameraId == "1" && fromCamera || (Build.MODEL == "Nexus 5X" && !fromCamera)
            eventBus.post(StoryThumbnail("", false, flipped, fromCamera, bitmapImage))
            this.cameraOpen = false
            this.videoStarting = false
            Logger.debug("Now showing EditPhotoFragment")
        }
        // Only photos from the camera close it; the close is posted after the thumbnail post, so
        // both run in that order on the main thread.
        if (fromCamera) {
            cameraFragment.runOnMainThread {
                closeCamera()
            }
        }
        stillCapturePending = false
    }

    fun handleVideoResult(videoUrl: String, flipped: Boolean) {
        // Stays 0 when the metadata cannot be read, so the scaling branch below is never taken in
        // that case.
        var videoWidth = 0
        try {
            var retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(videoUrl)
                videoWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH))
            } finally {
                retriever.release()
            }
        } catch (e: Exception) {
            Logger.error("Error extracting meta data")
        }
        // Rotate back camera video by 180 degrees on Nexus 5X
        if (Build.MODEL == "Nexus 5X" && "0" == cameraId && !flipped && cameraFragment.context != null) {
            Logger.error("Start Video compressing")
            val videoFile = CacheFileProvider(cameraFragment.context).createTempFile()
            // Two transpose=1 passes give a 180 degree turn; audio is copied and video is
            // re-encoded at 3 Mbit/s.
            val cmd = arrayOf("-y", "-i", videoUrl, "-vf", "transpose=1,transpose=1", "-c:a", "copy", "-preset", "ultrafast", "-b:v", "3M", videoFile.absolutePath)
            cameraFragment.showGalleryFailedDialog()
            convertVideo(cmd, videoFile.path, flipped)
        } else if (File(videoUrl).length() > 7340032 && cameraFragment.context != null) {
            Logger.error("Start Video compressing for size  " + File(videoUrl).length())
            val videoFile = CacheFileProvider(cameraFragment.context).createTempFile()
            var cmd: Array<String> = arrayOf("-y", "-i", videoUrl, "-c:v", "libx264", "-profile:v", "baseline", "-c:a", "copy", "-preset", "superfast", "-b:v", "3M", videoFile.absolutePath)
            // Frames wider than 1080 pixels are scaled to width 1080, and -1 keeps the aspect
            // ratio; for example, 1920x1080 becomes 1080x608, since height must be even.
            if (videoWidth > 1080) {
                cmd = arrayOf("-y",
                    "-i",
                    videoUrl,
                    "-c:v",
                    "libx264",
                    "-vf",
                    "scale=1080:-1",
                    "-profile:v",
                    "baseline",
                    "-c:a",
                    "copy",
                    "-preset",
                    "superfast",
                    "-b:v",
                    "3M",
                    videoFile.absolutePath
                )
            }
            cameraFragment.showGalleryFailedDialog()
            convertVideo(cmd, videoFile.path, flipped) // calls onCompressed()
        } else {
            Logger.error("videoSize w:" + File(videoUrl).length())
            eventBus.post(
                StoryThumbnail(
                    videoUrl,
                    true,
                    (cameraId == "1" && !flipped && recordedPaths.size < 2),
                    false,
                    null
                )
            )
            videoStarting = false
            isCompressing = false
            videoDone = true
            recordedPaths.clear()
            cameraFragment.runOnMainThread { closeCamera() }
        }
    }

    /**
     * Ends a still capture. It cancels the AF trigger, restores auto modes and flash, sends that
     * request once, and then returns to STATE_PREVIEW with the saved continuous-AF repeating
     * request.
     */
    private fun unlockFocus() {
        try {
            previewRequestBuilder.set(
                CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_CANCEL
            )
            applyAutoModes(previewRequestBuilder)
            if (flashOn) {
                previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
            } else previewRequestBuilder.set(
                CaptureRequest.FLASH_MODE,
                CaptureRequest.FLASH_MODE_OFF
            )
            captureSession?.capture(previewRequestBuilder.build(), previewCallback, backgroundHandler)
            captureState = STATE_PREVIEW
            captureSession?.setRepeatingRequest(previewRequest, previewCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            Logger.error(e.toString())
        } catch (e: IllegalStateException) {
            Logger.error(e.toString())
        }
    }

    /**
     * Marks focus as locked before sending. Only requests sent with the callback can clear the
     * lock again, through captureCallback.
     */
    private fun captureWithOptionalCallback(session: CameraCaptureSession, builder: CaptureRequest.Builder, withCallback: Boolean) {
        focusLocked = true
        try {
            session.capture(builder.build(), if (withCallback) captureCallback else null, backgroundHandler)
        } catch (e: CameraAccessException) {
            Logger.debug(e)
        }
    }

    /**
     * Runs after the last clip finishes or a stop is forced. It resets the timer and recording UI
     * and closes the camera. It then merges several clips, rotates a single front-camera clip
     * through VideoRotator, or hands a single back clip straight to handleVideoResult. Finally it
     * marks recording as over and tries to reopen a preview session.
     */
    private fun onRecordingStopped(file: File? = null) {
        var path: String? = file?.path
        Logger.debug("cam* stopRecordingSaveResult")
        cameraFragment.resetTimer()
        captureRequested = false
        cameraFragment.changeRecordingState(false)
        closeCamera()
        // More than one clip means a flip happened during recording, so the clips are joined
        // first.
        if (recordedPaths.size > 1) {
            mergeFiles()
        } else if (path != null || recordedPaths.isNotEmpty()) {
            // Without a file argument, as from forceCompleteCapture, the last recorded clip is
            // used; with neither, nothing is delivered.
            path = path ?: recordedPaths.last()
            // The front_camera_ marker in the file name decides whether the clip has to be
            // converted.
            if (path.contains("front_camera_")) {
                cameraFragment.showConvertingDialog()
                val outputFile = CacheFileProvider(cameraFragment.context).createTempFile()
                VideoRotator.create(ffmpeg!!).setInputPath(path)
                        .setOutputFile(outputFile)
                        .setCallback(object : ConvertCallback {
                            override fun onSuccess(convertedFile: File) {
                                cancelCompression()
                                handleVideoResult(convertedFile.absolutePath, false)
                            }

                            override fun onFailure(error: Exception) {
                                cancelCompression()
                                Logger.debug(error)
                                videoStarting = false
                                cameraFragment.showToast("Error converting!")
                            }

                            override fun onFinished() {}
                            override fun onProgress(progress: String) {}
                        }).convert()
            } else {
                handleVideoResult(path, false)
            }
        }
        isRecordingVideo = false
        val texture = cameraFragment.view?.findViewById<TextureView>(R.id.texture)!!
        openPreviewSession(texture, cameraFragment.previewSize)
    }

    private fun mergeFiles() {
        // filePaths is the same list object as recordedPaths, so the in-place replacements made by
        // mergeRecordings show up here too.
        val filePaths: ArrayList<String> = recordedPaths

        val arrayList = ArrayList<File>()
        for (s in filePaths) {
            arrayList.add(File(s))
        }
        cameraFragment.showConvertingDialog()

        Logger.error("onRecordingDone START MERGE")

        // Starts the chain at index 0; each clip's success callback moves on to the next index.
        mergeRecordings(filePaths, 0)
    }

    /**
     * Dismisses the fragment's progress dialog; any exception from the dismiss is printed and
     * ignored.
     */
    private fun cancelCompression() {
        try {
            cameraFragment.progressDialog?.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs an FFmpeg command asynchronously. On success the output is delivered through
     * onCompressed, or it is kept in the pending fields while the fragment's state is saved. A
     * failure, reported or thrown, clears the busy flag and shows a toast.
     */
    private fun convertVideo(cmd: Array<String>, outputPath: String, flipped: Boolean) {
        try {
            ffmpegJob = ffmpeg?.execute(cmd, object : ExecuteResponseAdapter() {
                override fun onFailure(s: String?) {
                    cancelCompression()
                    videoStarting = false
                    cameraFragment.showToast("Error converting!")
                }

                override fun onSuccess(s: String?) {
                    // Updating the UI after state is saved is not allowed for fragments, so the
                    // result is held back for processPendingSaves.
                    if (!cameraFragment.isStateSaved) {
                        onCompressed(outputPath, flipped)
                    } else {
                        pendingPath = outputPath
                        pendingFlipped = flipped
                        pendingCompressAndSave = true
                    }
                }

                override fun onProgress(s: String?) { Logger.error("progress : $s") }

                override fun onStart() {}

                override fun onFinish() {}
            })
        } catch (e: Exception) {
            cancelCompression()
            videoStarting = false
            cameraFragment.showToast("Error converting!")
        }
    }

    /**
     * Finishes a compressed video. It posts the thumbnail with the same flip rule as
     * handleVideoResult, clears the busy and compressing flags, marks the video as done and
     * empties the clip list.
     */
    private fun onCompressed(videoPath: String, flipped: Boolean) {
        if (cameraFragment.progressDialog != null && cameraFragment.progressDialog!!.isAdded)
            cancelCompression()
        Logger.error("END Video compressing for size  " + File(videoPath).length())
        // For example, one clip from camera "1" with flipped=false gives true, while two clips
        // give false because recordedPaths.size is 2.
        val photoFlipped = cameraId == "1" && !flipped && recordedPaths.size < 2
        eventBus.post(StoryThumbnail(videoPath, true, photoFlipped, false, null))
        videoStarting = false
        isCompressing = false
        videoDone = true
        recordedPaths.clear()
    }

    /**
     * Delivers results that finished while the fragment's state was saved: first a compressed
     * file, then a merged file. Each flag is cleared before its handler runs.
     */
    fun processPendingSaves() {
        if (pendingCompressAndSave) {
            cancelCompression()
            pendingCompressAndSave = false
            onCompressed(pendingPath, pendingFlipped)
            pendingPath = ""
            pendingFlipped = false
        }

        if (pendingSave) {
            cancelCompression()
            pendingSave = false
            handleVideoResult(pendingPath, false)
        }
    }

    /**
     * Starts the AE precapture sequence that checkAfState asks for when AE has not converged.
     */
    fun runPrecapture() {
        try {
            // This is how to tell the camera to trigger.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START)
            // Tell #previewCallback to wait for the precapture sequence to be set.
            captureState = STATE_WAITING_PRECAPTURE
            if (flashOn)
                previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
            else
                previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)

            captureSession?.capture(previewRequestBuilder.build(), previewCallback,
                    backgroundHandler)
        } catch (e: CameraAccessException) {
            Logger.error(e.toString())
        } catch (e: UninitializedPropertyAccessException) {
            createCameraPreviewSession(cameraFragment.previewSize)
        }
    }

    /**
     * Tap-to-focus. It stops the repeating preview, sends AF off with an idle trigger without a
     * callback, and then sends AUTO mode on focusRegion with a START trigger through
     * captureCallback, which restarts the preview. Nothing happens while a lock is active or
     * without a session.
     */
    private fun lockFocus(session: CameraCaptureSession? = captureSession,
                          builder: CaptureRequest.Builder = previewRequestBuilder) {
        if (!focusLocked && session != null) {
            try {
                // The repeating request has to stop, or it would overwrite the one-shot trigger
                // requests below.
                session.stopRepeating()
                builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE)
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
                captureWithOptionalCallback(session, builder, false)
                // Set focus to window touched
                builder.set(CaptureRequest.CONTROL_AF_REGIONS, arrayOf(focusRegion))
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO)
                builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START)
                captureWithOptionalCallback(session, builder, true)
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }
    }

    private fun applyAutoModes(builder: CaptureRequest.Builder) {
        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
    }

    /**
     * Builds a preview-only session on the given view, without the image reader, so this preview
     * feeds neither QR decoding nor still capture. It needs an open device and an available view;
     * a failed configuration is ignored.
     */
    private fun openPreviewSession(view: TextureView, size: Size?) {
        if (!(cameraDevice == null || !view.isAvailable)) {
            try {
                closeCaptureSession()
                val texture = view.surfaceTexture!!
                texture.setDefaultBufferSize(size!!.width, size.height)
                // This is the output Surface we need to start preview.
                previewRequestBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                previewSurface = Surface(texture)
                previewRequestBuilder.addTarget(previewSurface!!)
                cameraDevice?.createCaptureSession(listOf(previewSurface), object : CameraCaptureSession.StateCallback() {
                    override fun onConfigureFailed(session: CameraCaptureSession) {}

                    override fun onConfigured(session: CameraCaptureSession) {
                        captureSession = session
                        // Start the standard preview loop as soon as the session is configured
                        startPreviewRequest()
                    }
                }, backgroundHandler)
            } catch (e: CameraAccessException) {
                Logger.error(e.toString())
            }
        }
    }

    /**
     * Sets auto control and AE modes and repeats the current builder with no callback, so the
     * still state machine does not see these results. It does nothing while no device is set.
     */
    fun startPreviewRequest() {
        if (cameraDevice != null) {
            try {
                applyAutoModes(previewRequestBuilder)
                captureSession?.setRepeatingRequest(previewRequestBuilder.build(),
                        null, backgroundHandler)
            } catch (e: CameraAccessException) {
                Logger.error(e.toString())
            } catch (e: IllegalStateException) {
                Logger.error("Failed to start camera preview.%s", e.toString())
            }
        }
    }

    /**
     * Builds the main preview session, targeting both the screen surface and the image reader. It
     * needs an open device, a reader from selectCameraId and an available texture; any exception
     * is logged and no session is created.
     */
    fun createCameraPreviewSession(previewSize: Size?) {
        Logger.debug("cam* createCameraPreviewSession")
        val textureView = cameraFragment.view?.findViewById<AutoFitTextureView>(R.id.texture)
        if (textureView != null) {
            val surfaceTexture = textureView.surfaceTexture
            if (surfaceTexture != null)
                try {
                    surfaceTexture.setDefaultBufferSize(previewSize!!.width, previewSize.height)
                    // The old preview surface is released before a new one wraps the same texture.
                    previewSurface?.release()
                    previewSurface = Surface(surfaceTexture)
                    // We set up a CaptureRequest.Builder with the output Surface.
                    val readerSurface = imageReader!!.surface
                    previewRequestBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                    previewRequestBuilder.addTarget(readerSurface)
                    previewRequestBuilder.addTarget(previewSurface!!)
                    // Here, we create a CameraCaptureSession for camera preview.
                    cameraDevice?.createCaptureSession(listOf(*arrayOf(previewSurface, imageReader?.surface)), previewSessionCallback(previewSize), null)
                } catch (e: Exception) {
                    Logger.error(e.toString())
                }

        }
    }

    //returns CameraCaptureSession.StateCallback
    private fun previewSessionCallback(previewSize: Size?): CameraCaptureSession.StateCallback {
        return object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                // The camera is already closed
                if (null == cameraDevice) {
                    return
                }
                // Set the CameraCaptureSession so that it is available for preview/capture control
                captureSession = cameraCaptureSession
                // setRepeatingRequest keeps only the latest request, so the plain request started
                // here is replaced a few lines below.
                startPreviewRequest()
                try {
                    // Use continuous picture autofocus so it stays sharp while idle
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)

                    // Finally, we start displaying the camera preview.
                    previewRequest = previewRequestBuilder.build()
                    captureSession?.setRepeatingRequest(previewRequest,
                            previewCallback, backgroundHandler)
                } catch (e: CameraAccessException) {
                    Logger.error(e.toString())
                } catch (e: IllegalStateException) {
                    Logger.error(e.toString())
                }

                val rotation = cameraFragment.activity!!.windowManager.defaultDisplay.rotation
                cameraFragment.view?.findViewById<TextureView>(R.id.texture)!!.setTransform(CameraUtils.createTransformMatrix(cameraFragment.view?.findViewById<TextureView>(R.id.texture)!!.width, cameraFragment.view?.findViewById<TextureView>(R.id.texture)!!.height, rotation, previewSize!!))
            }

            override fun onConfigureFailed(session: CameraCaptureSession) {
                cameraFragment.showToast("onConfigureFailed")
            }
        }
    }

    /**
     * Sends one still request to the image reader with orientation, continuous AF, flash and zoom
     * crop applied, and sets stillCapturePending so the next frame becomes the photo. The callback
     * unlocks focus once the capture is done.
     */
    fun captureStillPicture() {
        Logger.debug("CAPTURE STILL camera is open $cameraOpen")
        if (!cameraOpen) return
        try {
            if (cameraFragment.activity == null || cameraDevice == null) {
                return
            }

            val rotation = cameraFragment.activity!!.windowManager.defaultDisplay.rotation
            if (!cameraOpen) return
            // This is the capturing request we will send to the camera.
            val captureBuilder = cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
            captureBuilder?.addTarget(imageReader!!.surface)

            // Orientation
            captureBuilder?.set(CaptureRequest.JPEG_ORIENTATION,
                    (CameraFragment.ORIENTATIONS.get(rotation) + sensorOrientation + 270) % 360)

            // Use auto focus mode
            captureBuilder?.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)

            //Reapply Flash options
            if (flashOn)
                captureBuilder?.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
            else
                captureBuilder?.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)

            // Keeps the zoom level of the preview in the still frame.
            if (cropRegion != null && captureBuilder != null) {
                captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion)
            }
            val CaptureCallback = object : CameraCaptureSession.CaptureCallback() {

                override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
                    unlockFocus()
                }

                override fun onCaptureFailed(session: CameraCaptureSession,
                        request: CaptureRequest,
                        failure: CaptureFailure) {
                    Logger.error("FIALED CAPTURE reason%s", failure.reason)
                    super.onCaptureFailed(session, request, failure)
                    // A failed capture clears the pending photo and the busy flag so a new capture
                    // can be requested.
                    stillCapturePending = false
                    videoStarting = false
                    unlockFocus()


                }
            }
            // The repeating preview is stopped and queued requests are aborted before the still
            // request is sent; unlockFocus restarts the preview afterwards. While a flip is under
            // way, no still request is sent.
            captureSession?.apply {
                stopRepeating()
                abortCaptures()
                if (!flipping) {
                    if (captureBuilder != null) {
                        stillCapturePending = true
                        capture(captureBuilder.build(), CaptureCallback, backgroundHandler)
                    }
                    else {
                        throw IllegalArgumentException("No capture request")
                    }
                }
            }
        } catch (e: CameraAccessException) {
            Logger.error(e.toString())
        } catch (e: IllegalStateException) {
            // A closed session or device, or a missing capture request, makes the controller close
            // everything and ask the fragment to open the camera again.
            cameraOpen = false
            Logger.error(e.toString())
            closeCamera()
            cameraFragment.openCamera()
        } catch (e: IllegalArgumentException) {
            cameraOpen = false
            Logger.error(e.toString())
            closeCamera()
            cameraFragment.openCamera()
        }
    }

    /**
     * Toggles recording. While recording, it stops; otherwise it clears the clip list and starts
     * recording after a 400 ms delay. Calls are ignored while videoStarting is set. Handler()
     * binds to the calling thread's looper, so this has to be called on a looper thread.
     */
    fun beginRecording() {
        if (!videoStarting) {
            captureRequested = false
            flipping = false
            if (isRecordingVideo) stopRecordingVideo()
            else {
                Logger.error("cam* zoom* BEFOREstartRecordingVideo");
                recordedPaths.clear()
                Handler().postDelayed({
                    startRecordingVideo()
                }, if (Build.MANUFACTURER.equals("samsung", ignoreCase = true)) 400L else 400L)
                // On one device model a second timer stops recording after
                // BitmapRotator.MAX_DURATION milliseconds.
                if (Build.MODEL == "SM-J530FM") Handler().postDelayed({
                    if (isRecordingVideo)
                        stopRecordingVideo()
                }, BitmapRotator.MAX_DURATION.toLong())
            }
        }
    }

    /**
     * Starts a clip. It logs and returns if there is no device, the texture is not ready, or a
     * stop is already pending, in which case tryCompleteCapture finishes the recording. Missing
     * permissions clear the busy flag. Otherwise it prepares the recorder, builds the record
     * request and opens the recording session.
     */
    private fun startRecordingVideo() {
        if (cameraDevice == null || !cameraFragment.view?.findViewById<TextureView>(R.id.texture)!!.isAvailable || tryCompleteCapture())
            Logger.error("cam* zoom* tryStartRecordingVideo  return $cameraDevice   ${cameraFragment}.textureView.isAvailable ")
        else {
            if (!cameraFragment.hasCapturePermissions()) {
                videoStarting = false
                return
            }
            Logger.debug("cam* zoom* startRecordingVideo");

            zoomHandler?.startZoom(0f)

            try {
                prepareRecorder()
                val surfaceTexture = cameraFragment.view?.findViewById<TextureView>(R.id.texture)!!.surfaceTexture
                surfaceTexture!!.setDefaultBufferSize(cameraFragment.previewSize!!.width, cameraFragment.previewSize!!.height)
                // Set up Surface for the camera preview
                buildRecordingRequest()
                // A stop requested while the recorder was being prepared is handled here, before
                // any session is created.
                if (tryCompleteCapture())
                    return

                // Start a capture session
                // Once the session starts, we can update the UI and start recording
                createRecordingSession()
            } catch (e: CameraAccessException) {
                videoStarting = false
                Logger.error("CAMERA RECORDING$e")
            } catch (e: IOException) {
                videoStarting = false
                Logger.error("CAMERA RECORDING$e")
            }
        }
    }

    /**
     * Creates a recorder when there is none. Its maximum length is what is left of the timer: for
     * example, MAX_DURATION 15000 with progress 4000 leaves 11000. The recorder is then opened for
     * the current device, camera id, characteristics, video size and display rotation, after the
     * preview session is closed.
     */
    private fun prepareRecorder() {
        if (fileRecorder == null) {
            fileRecorder = VideoRecorder(
                CacheFileProvider(cameraFragment.context!!),
                true
            )
            val currentProgress = cameraFragment.getTimerProgress()
            Logger.debug("cam* currentProgress:$currentProgress")
            fileRecorder!!.maxDuration = BitmapRotator.MAX_DURATION - currentProgress
            fileRecorder!!.setListener(cameraFragment)
        }
        // Set up camera outputs
        cameraFragment.changeRecordingState(true)
        // The preview session must be closed before the recorder opens and a record session
        // replaces it.
        closeCaptureSession()
        val rotation = cameraFragment.activity!!.windowManager.defaultDisplay.rotation
        fileRecorder?.open(cameraDevice, this.cameraId, cameraCharacteristics, cameraFragment.videoSize, rotation)
    }

    /**
     * Builds a TEMPLATE_RECORD request that targets both the screen and the recorder, with flash
     * and zoom crop applied.
     */
    private fun buildRecordingRequest() {
        recordingSurface?.release()
        recordingSurface = fileRecorder!!.surface
        previewSurface?.release()
        previewSurface = Surface(cameraFragment.view?.findViewById<AutoFitTextureView>(R.id.texture)?.surfaceTexture)

        // Set up Surface for the camera recording
        previewRequestBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
            addTarget(previewSurface!!)
            addTarget(recordingSurface!!)
            if (flashOn)
                set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
            else
                set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)

            // After a tap-to-focus, autofocus and video stabilization are switched off for the
            // recording.
            if (focusRegion.width > 0) {
                set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE)
                set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF)
                set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF)
            }
            if (cropRegion != null)
                set(CaptureRequest.SCALER_CROP_REGION, cropRegion)

        }
    }

    /**
     * Opens the recording session. If a stop arrives during configuration, the captures are
     * aborted and the recording is finished. Otherwise the session becomes current, the preview
     * repeats, and on the main thread the recorder starts and the timer is set.
     */
    private fun createRecordingSession() {
        cameraDevice?.let {
            it.createCaptureSession(
                listOf(previewSurface, recordingSurface),
                object : CameraCaptureSession.StateCallback() {

                    override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                        // The block runs only when a stop was requested; hasCancelled reports
                        // whether it ran.
                        val hasCancelled = tryCompleteCapture {
                            cameraCaptureSession.abortCaptures()
                            captureSession?.abortCaptures()
                            captureSession = null
                        }
                        if (hasCancelled)
                            return

                        isRecordingVideo = true
                        captureSession = cameraCaptureSession
                        // Start the camera preview while recording
                        startPreviewRequest()
                        cameraFragment.runOnMainThread {
                            // Recording may have been stopped between configuration and this
                            // main-thread block, so the recorder is not started then.
                            if (!isRecordingVideo) {
                                return@runOnMainThread
                            }
                            fileRecorder?.startRecording()
                            // The timer is reset to the full duration only for a fresh recording,
                            // not when a clip resumes after a flip.
                            if (!flipping && !videoStarting)
                                cameraFragment.setTimerProgress(BitmapRotator.MAX_DURATION)

                            videoStarting = true
                        }
                    }

                    override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
                        if (cameraFragment.activity != null)
                            cameraFragment.showToast("Failed")
                        // Finishes the recording if a stop was pending; otherwise the failure only
                        // shows a toast.
                        tryCompleteCapture()
                    }
                }, backgroundHandler)
        }
    }

    /**
     * Asks the recorder to stop; the finished clip arrives in onVideoReady. During a flip
     * isRecordingVideo stays true, so the clip counts as part of the same recording.
     */
    private fun stopRecordingVideo() {
        if (!flipping) {
            isRecordingVideo = false
        }
        fileRecorder?.stopRecording()
    }

    fun openCamera() {
        Logger.error("#cam openCamera");
        // The null handler delivers device callbacks on the current thread's looper.
        cameraManager?.openCamera(cameraId, deviceStateCallback, null)
    }

    /**
     * While recording, it ends the current clip as a flip clip, switches cameras and starts a new
     * clip after 300 ms; otherwise it only switches cameras.
     */
    fun flipCamera() {
        if (isRecordingVideo) {
            flipping = true
            stopRecordingVideo()
            toggleCameraIdAndReopen()
            Handler().postDelayed({
                startRecordingVideo()
            }, 300)
        } else {
            toggleCameraIdAndReopen()
        }
    }

    /**
     * Ignored while a capture or recording is under way; otherwise it starts the autofocus step of
     * the still sequence.
     */
    fun requestStillCapture() {
        if (videoStarting) return
        triggerAfCapture()
    }

    /**
     * Swaps ids "0" and "1" and leaves any other id unchanged. It then closes the camera and asks
     * the fragment to reopen it. startPreviewRequest only acts if a device is already set at that
     * point.
     */
    private fun toggleCameraIdAndReopen() {
        if (cameraId == "1")
            cameraId = "0"
        else if (cameraId == "0")
            cameraId = "1"
        closeCamera()

        cameraFragment.reopenCamera()
        startPreviewRequest()
    }

    /**
     * Tears down the session, device, recorder and reader while holding cameraLock, and releases
     * it in finally. acquire() blocks while selectCameraId holds the permit and onOpened has not
     * yet released it.
     */
    fun closeCamera() {
        try {
            val gotId = cameraDevice?.id
            cameraLock.acquire()
            closeCaptureSession()
            cameraDevice?.close()
            cameraDevice = null
            fileRecorder?.reset()
            fileRecorder = null
            imageReader?.close()
            imageReader = null

            Logger.error("cam* closeCamera id $gotId")
        } catch (e: InterruptedException) {
            // An interrupt while waiting for the lock is rethrown unchecked; finally still
            // releases a permit.
            throw RuntimeException("Interrupted while trying to lock camera closing.", e)
        } finally {
            cameraLock.release()
        }
    }

    /**
     * First step of a still photo. It sends an AF start trigger with the flash setting, marks the
     * controller busy and sets STATE_WAITING_FOR_AUTOFOCUS, so checkAfState decides what happens
     * next.
     */
    private fun triggerAfCapture() {
        try {
            previewRequestBuilder.set(
                CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_START
            )
            if (flashOn) {
                previewRequestBuilder.set(
                    CaptureRequest.FLASH_MODE,
                    CaptureRequest.FLASH_MODE_TORCH
                )
            } else previewRequestBuilder.set(
                CaptureRequest.FLASH_MODE,
                CaptureRequest.FLASH_MODE_OFF
            )
            videoStarting = true
            captureState = STATE_WAITING_FOR_AUTOFOCUS
            captureSession?.capture(previewRequestBuilder.build(),
                previewCallback, backgroundHandler
            )
        } catch (e: CameraAccessException) {
            Logger.error(e.toString())
        } catch (e: IllegalStateException) {
            Logger.error(e.toString())
        }
    }

    /**
     * Keeps the first FFmpeg instance on a supported device; an unsupported device leaves ffmpeg
     * null.
     */
    fun initFfmpeg(context: Context) {
        try {
            val ffmpegInstance = FFmpeg.getInstance(context)
            if (ffmpegInstance.isSupported()) {
                if (ffmpeg == null)
                    ffmpeg = FFmpeg.getInstance(context)
                Logger.error("FFMPEG SUPPORTED")
            } else
                Logger.error("FFMPEG NOT SUPPORTED")
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Converts the clip at currentPosition with VideoRotator and replaces its path in place. It
     * then calls itself for the next index. After the last clip, it reads all converted files with
     * mp4parser, appends their audio and video tracks into one new MP4, and delivers it or parks
     * it while state is saved.
     */
    private fun mergeRecordings(filePathes: ArrayList<String>, currentPosition: Int) {
        val isFrontCamera = filePathes[currentPosition].contains("front_camera_")
        // True exactly at odd positions, whichever camera recorded the clip: indices 1 and 3
        // rotate, while 0 and 2 do not.
        val needRotateRight = currentPosition % 2 != 0 && isFrontCamera || currentPosition % 2 != 0 && !isFrontCamera
        val outputFile = CacheFileProvider(cameraFragment.context).createTempFile()

        VideoRotator.create(ffmpeg!!).setInputPath(filePathes[currentPosition])
                .setOutputFile(outputFile)
                .setRotate(needRotateRight)
                .setFlip(isFrontCamera)
                .setCallback(object : ConvertCallback {
                    override fun onSuccess(convertedFile: File) {
                        try {
                            // The converted file takes the original's index, so clip order is kept
                            // for the final append.
                            recordedPaths.removeAt(currentPosition)
                            recordedPaths.add(currentPosition, outputFile.absolutePath)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            if (!cameraFragment.isStateSaved) {
                                handleVideoResult(convertedFile.absolutePath, false)
                            } else {
                                pendingPath = convertedFile.absolutePath
                                pendingSave = true
                            }
                        }

                        if (currentPosition + 1 < filePathes.size) {
                            Logger.error("merging next: " + (currentPosition + 1))
                            // recordedPaths is the same list as filePathes, so the next step sees
                            // the converted paths.
                            mergeRecordings(recordedPaths, currentPosition + 1)
                        } else {
                            val file2 = CacheFileProvider(cameraFragment.context).createTempFile()

                            val videoFilePath = file2.path
                            val movies = ArrayList<Movie>()
                            // By this point every entry holds the converted file of its clip.
                            for (videoFile in filePathes) {
                                Logger.debug("$videoFile ")
                                movies.add(MovieCreator.build(videoFile))
                            }
                            val currentTracks = LinkedList<Track>()
                            val currentAudioTracks = LinkedList<Track>()
                            for (movie in movies) {
                                for (track in movie.tracks) {
                                    // "soun" and "vide" are the MP4 handler types for audio and
                                    // video tracks.
                                    if (track.handler == "soun") {
                                        currentAudioTracks.add(track)
                                    }
                                    if (track.handler == "vide") {
                                        currentTracks.add(track)
                                    }

                                }
                            }
                            val result: Movie
                            result = Movie()
                            if (currentAudioTracks.isNotEmpty()) {
                                // AppendTrack joins the tracks in list order, so clips play back
                                // in recording order.
                                result.addTrack(AppendTrack(*currentAudioTracks.toTypedArray()))
                            }
                            if (currentTracks.isNotEmpty()) {
                                result.addTrack(AppendTrack(*currentTracks.toTypedArray()))
                            }
                            val out = DefaultMp4Builder().build(result)

                            val fc = RandomAccessFile(String.format(videoFilePath), "rw").channel
                            // The built container is written to the file channel, which is closed
                            // right after.
                            out.writeContainer(fc)
                            fc.close()
                            Logger.error("merging result: $videoFilePath")
                            cancelCompression()
                            if (!cameraFragment.isStateSaved) {
                                handleVideoResult(videoFilePath, false)
                            } else {
                                pendingPath = videoFilePath
                                pendingSave = true
                            }
                        }
                    }

                    override fun onFailure(error: Exception) {
                        Logger.debug(error)
                        cancelCompression()
                        videoStarting = false
                        cameraFragment.showToast("Error converting!")
                    }

                    override fun onFinished() {
                    }

                    override fun onProgress(progress: String) {
                    }

                }).convert()
    }

    /**
     * The zoom gesture range is a third of the screen height in dp; ZoomController reports zoom
     * factors to onZoomed. Call it after initCamera so maxZoom is known.
     */
    fun configureZoomHandler(resources: Resources, inverted: Boolean = false) {
        val height = resources.configuration.screenHeightDp / 3
        zoomHandler = ZoomController(
            resources.displayMetrics.density, maxZoom, height, inverted,
            this::onZoomed
        )
    }

    /**
     * Crops the active array to 1/zoom of its size, centred. Example: 4000x3000 sensor at zoom 2
     * gives m 0.5 and a 2000x1500 window. The offsets are 1000 and 750, so the rect is (1000, 750,
     * 3000, 2250). At zoom 1 both differences are 0 and the crop region is reset to the full array.
     */
    private fun onZoomed(zoom: Float) {
        zoomRatio = zoom
        val m = 1 / zoomRatio
        val minW = (m * sensorRect.width()).roundToInt()
        val minH = (m * sensorRect.height()).roundToInt()
        val difW = sensorRect.width() - minW
        val difH = sensorRect.height() - minH
        val cropW = difW / 2
        val cropH = difH / 2
        val newRect = Rect(cropW, cropH, sensorRect.width() - cropW, sensorRect.height() - cropH)
        // Zoom below 1 gives negative differences and is rejected. For example, zoom 0.5 on a
        // 4000-wide sensor gives minW 8000 and difW -4000. Values above maxZoom are not limited
        // here.
        if (difW >= 0 && difH >= 0) {
            cropRegion = newRect
            previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion)
            // The preview is updated only when the session belongs to the current camera, which
            // skips the moments around a flip.
            if (captureSession?.device?.id == cameraId)
                captureSession?.setRepeatingRequest(previewRequestBuilder.build(), previewCallback, null)
        }
    }

    /**
     * Appends each finished clip. A clip from a flip only clears the flip flag; any other clip
     * ends the recording. A null file throws.
     */
    fun onVideoReady(file: File?) {
        recordedPaths.add(file!!.path)
        if (flipping) {
            Logger.debug("cam* onRecordingDone isFromFlip=true")
            flipping = false
        } else {
            Logger.debug("cam* onRecordingDone!!!")
            this.onRecordingStopped(file)
        }
    }

    /**
     * Called when the user taps to focus.
     * Convert the user tap coordinates into the correct format, then focus on that point.
     */
    fun focusOnTouch(event: MotionEvent) {
        //If after callback of flipping camera
        if (cameraFragment.isInFlipCooldown) {
            return
        }
        // Devices that report no AF regions ignore taps.
        if (hasAfRegions()) {
            val x = event.getX(0)
            val y = event.getY(0)
            // Maps the tap from view pixels to sensor coordinates, taking the sensor rotation and
            // the current zoom into account.
            focusRegion = CameraUtils.computeMeteringRectangle(
                    x, y, sensorOrientation, this.zoomRatio,
                    cameraFragment.view?.findViewById<TextureView>(
                        R.id.texture)!!.width, 
                    cameraFragment.view?.findViewById<TextureView>(
                        R.id.texture)!!.height, 
                        sensorRect.width(), sensorRect.height())
            lockFocus()
        }
    }

    /**
     * Used when recording has to stop from outside. It clears the flip flag and, if any clip
     * exists or recording is running, resets the timer, stops the recorder and resets it.
     */
    fun stopCaptureIfNeeded() {
        Logger.debug("cam* stopCaptureIfNeeded:" + recordedPaths.isEmpty().not() + " & isRecordingVideo:" + isRecordingVideo)
        flipping = false
        if (recordedPaths.isEmpty().not() || isRecordingVideo) {
            Logger.debug("cam* Stop Capture Needed & pathesDuringCapturing.s=" + recordedPaths.size)
            cameraFragment.resetTimer()
            stopCapture()
            if (fileRecorder != null) {
                fileRecorder!!.reset()
            }
        }
    }

    /**
     * Sets captureRequested so the next tryCompleteCapture check finishes the recording, and
     * clears zoom and the crop region.
     */
    private fun stopCapture() {
        Logger.debug("cam* stopCapture & fileRecorder is: " + if (fileRecorder == null) "NULL" else "NOT NULL")
        videoStarting = false
        captureRequested = true
        try {
            fileRecorder?.stopRecording()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        releaseZoomHandler()
    }

    /**
     * True when the device supports at least one AF metering region; a missing key throws.
     */
    private fun hasAfRegions() =
        cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF)!! >= 1

    /**
     * Resets the zoom factor and the tap focus point; cropRegion keeps its current value.
     */
    fun resetZoom() {
        zoomRatio = 1f
        focusRegion = MeteringRectangle(0, 0, 0, 0, 0)
    }

    private fun releaseZoomHandler() {
        zoomHandler?.clearZoom()
        cropRegion = null
    }

    fun releaseSurfaces() {
        previewSurface?.release()
        recordingSurface?.release()
    }

    fun releaseFileRecorder() {
        fileRecorder?.reset()
        fileRecorder = null
    }

    /**
     * Consumes a pending stop. If one is set, it runs the callback, clears the flag and finishes
     * the recording; the result says whether this happened. startRecordingVideo and the recording
     * session use it to abort a start that a stop overtook.
     */
    fun tryCompleteCapture(
        callback: () -> Unit = { }
    ): Boolean {
        val willComplete = captureRequested
        if (willComplete) {
            callback()
            captureRequested = false
            forceCompleteCapture()
        }
        return willComplete
    }

    /**
     * Finishes without a file argument, so onRecordingStopped falls back to the last recorded
     * clip.
     */
    private fun forceCompleteCapture() {
        Logger.debug("cam* forceCompleteCapture")
        onRecordingStopped()
    }

}
