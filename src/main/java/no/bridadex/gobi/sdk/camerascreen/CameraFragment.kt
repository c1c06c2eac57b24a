/*
 * Runs a full-screen camera screen: this fragment owns the preview TextureView, the permission
 * flow and the on-screen buttons, while CameraController (cameraHelper) does the camera2,
 * recording and file work. On each resume it registers on the event bus and starts a background
 * HandlerThread whose Handler goes to cameraHelper. Once camera permission is granted and the
 * surface exists, it calls openCamera. openCamera picks video and preview sizes, then
 * configureTransform sizes the view on the UI thread and asks cameraHelper to open the device.
 * onPause releases surfaces and the thread; onDestroyView closes the camera and recorder. The
 * capturing flag, shared by openCamera, configureTransform and takePicture, keeps opens from
 * overlapping, and recording callbacks plus bus Toggle events drive capture and the UI through
 * changeRecordingState.
 */
package no.bridadex.gobi.sdk.camerascreen

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.graphics.drawable.Drawable
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Size
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import android.widget.ToggleButton
import com.squareup.otto.Subscribe
import java.io.File
import no.bridadex.gobi.bus.BusProvider
import no.bridadex.gobi.bus.Flag
import no.bridadex.gobi.bus.Toggle
import no.bridadex.gobi.dialog.FullScreenDialogFragment
import no.bridadex.gobi.dialog.MessageDialogFragment
import no.bridadex.gobi.gui.insets.InsetsDispatcher
import no.bridadex.gobi.R
import no.bridadex.gobi.sdk.camera.RecordingResultListener
import no.bridadex.gobi.sdk.camera.gallery.GalleryUploadHandler
import no.bridadex.gobi.sdk.camera.gallery.GalleryUploadSubscriber
import no.bridadex.gobi.sdk.camera.link.LinkPopupHandler
import no.bridadex.gobi.sdk.camera.listener.RecordListener
import no.bridadex.gobi.sdk.camera2.CameraUtils
import no.bridadex.gobi.sdk.camera2.ScreenUtils
import no.bridadex.gobi.sdk.camera.util.ZoomController
import no.bridadex.gobi.sdk.media.modules.ModuleLoader
import no.bridadex.gobi.sdk.view.AutoFitTextureView
import no.bridadex.gobi.sdk.view.OutlineTimeCountDownView
import jonathanfinerty.once.Once
import timber.log.Timber

/**
 * The host activity must implement View.OnTouchListener, because onAttach casts it; this one
 * object also serves as the click, animation, dismissal and recording listener.
 */
class CameraFragment : FullScreenDialogFragment(), View.OnClickListener, Animation.AnimationListener,
        FullScreenDialogFragment.OnDismissListener, RecordListener, RecordingResultListener {

    /**
     * Read-only view of sending; onClick drops every button tap while it is true, and onRecordStop
     * clears it.
     */
    val isSending: Boolean
        get() {
            return sending
        }
    /**
     * Holds whichever dialog showConvertingDialog or showGalleryFailedDialog built last;
     * showConvertingDialogIfNeeded dismisses it on every resume that has camera permission.
     */
    var progressDialog: MessageDialogFragment? = null
        private set
    /**
     * Assigned in openCamera from the sizes the camera offers for MediaRecorder; reading it before
     * the first successful open throws UninitializedPropertyAccessException.
     */
    lateinit var videoSize: Size
    /**
     * Chosen in openCamera from the SurfaceTexture output sizes and null until then;
     * configureTransform dereferences it with !!.
     */
    var previewSize: Size? = null
    /**
     * True from onSaveInstanceState until the next onActivityCreated, which then runs
     * cameraHelper.processPendingSaves.
     */
    var stateSaved: Boolean = false
        private set

    /**
     * Pixel offsets used by setSwipeProgress, computed from screen density in onCreateView.
     */
    private var buttonTranslation: Float = 0.toFloat()
    private var flashTranslation: Float = 0.toFloat()
    private var sending: Boolean = false
    /**
     * Holds the host activity cast to a touch listener in onAttach; bindTextureView hands it to
     * the preview, so it must be set before onCreateView runs.
     */
    lateinit var onTouchBridge: View.OnTouchListener

    private var capturing: Boolean = false
    private var flipping: Boolean = false
    // Set while the host keeps the camera off (deactivateCamera), so a resume doesn't reopen it
    private var deactivated: Boolean = false
    private var clickAnimation: Animation? = null
    private var cameraButtonContainer: ViewGroup? = null
    private var blurView: View? = null
    /**
     * Starts at construction time, so isInFlipCooldown also blocks flips in the first 600 ms after
     * the fragment is created.
     */
    private var lastFlipTime: Long = System.currentTimeMillis()

    /**
     * Created in onResume and quit in onPause and onDestroyView; its Looper backs
     * cameraHelper.backgroundHandler.
     */
    private var backgroundThread: HandlerThread? = null

    private lateinit var cameraHelper: CameraController

    /**
     * Keeps bus register and unregister paired, because onResume can run many times while
     * unregister happens only in onDestroyView.
     */
    private var busRegistered: Boolean = false

    private lateinit var qrCodePopup: LinkPopupHandler

    private var onCanStartListener: OnCanStartListener? = null
    private var exitListener: OnExitListener? = null

    /**
     * Minimum gap in milliseconds between two accepted flips, compared in isInFlipCooldown.
     */
    private val flipCooldownMs = 600

    private val surfaceListener = object : TextureView.SurfaceTextureListener {
        // Opens the camera at once only when resumed; if the surface arrives earlier, onResume
        // finds textureView.isAvailable true and opens it there.
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            Timber.d("Surface size: %d, %d", width, height)
            surfaceHeight = height
            surfaceWidth = width
            surfaceReady = true
            if (isResumed) {
                openCamera()
            }
        }

        // Rebuilds the preview matrix for the new view size and the current display rotation, so
        // frames stay aligned after a resize.
        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            val activity = activity ?: return

            val rotation = activity.windowManager.defaultDisplay.rotation
            textureView.setTransform(CameraUtils.createTransformMatrix(width, height, rotation, previewSize))
        }

        // Returning true lets TextureView release the SurfaceTexture itself; nothing may draw to
        // it afterwards.
        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            Timber.d("onSurfaceTextureDestroyed")
            surfaceReady = false
            return true
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
    }

    private lateinit var textureView: AutoFitTextureView
    private var surfaceWidth: Int = 0
    private var surfaceHeight: Int = 0
    private var surfaceReady: Boolean = false

    val isFlipping: Boolean
        get() = flipping

    val isTallScreen: Boolean
        get() = ScreenUtils.isTallScreen()

    fun isCapturing(): Boolean = capturing

    /**
     * Deprecated overload; the support library's onAttach(Context) calls it when the host is an
     * Activity. The cast throws ClassCastException if that activity does not implement
     * View.OnTouchListener.
     */
    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        if (activity != null) {
            onTouchBridge = activity as View.OnTouchListener
        }
    }

    /**
     * cameraHelper is built before super.onCreate, so every later lifecycle step can use it;
     * initCameraManager needs an attached activity, which exists by onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        cameraHelper = CameraController(this)
        setLayoutMode(FullScreenDialogFragment.LayoutMode.NORMAL)
        initCameraManager()
        cameraHelper.configureZoomHandler(resources)

        super.onCreate(savedInstanceState)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The popup handler gets the fragment manager this fragment lives in, not
        // childFragmentManager.
        qrCodePopup = LinkPopupHandler(context, fragmentManager)
    }


    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, savedInstanceState: Bundle?): View? {
        cameraHelper.initFfmpeg(requireContext())
        val view = inflater.inflate(R.layout.fragment_camera_gobi, group, false)

        val container = view.findViewById<ViewGroup>(R.id.viewGroup_camera_contianer)!!
        // Insets go to the container only on API 21 and later, and only when the screen is not
        // tall.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !ScreenUtils.isTallScreen()) {
            container.setOnApplyWindowInsetsListener(InsetsDispatcher(container))
        }

        cameraHelper.attachFileRecorder(this)

        bindTextureView(view)

        cameraButtonContainer = view.findViewById(R.id.viewGroup_onboarding_camera_button)
        setupGalleryButton(view)

        // Hidden at first; onResume, checkCameraPermission and a denied CAMERA_REQUEST_CODE result
        // make it visible, and a tap asks for camera and audio again.
        val textViewRequestPermission = view.findViewById<Button>(R.id.requestCameraPermissionButton)!!
        textViewRequestPermission.visibility = View.GONE
        textViewRequestPermission.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {
                requestPermissions(arrayOf(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO), CAMERA_REQUEST_CODE)
            }
        })
        // The fragment's own view is not attached yet, so this lookup goes through the inflated view
        view.findViewById<ToggleButton>(R.id.toggleFlashButton)?.visibility = View.INVISIBLE
        // One animation instance is shared by the flash toggle and flipCamera, with this fragment
        // as its listener.
        clickAnimation = AnimationUtils.loadAnimation(activity, R.anim.anim_clicked)
        clickAnimation!!.setAnimationListener(this)

        cameraHelper.selectCameraId()

        // Once.needToDo reports true until the tag is marked done, so the onboarding container
        // shows only while that tag is pending.
        if (Once.needToDo("firstOpenTakePicture")) {
            cameraButtonContainer!!.visibility = View.VISIBLE
        } else {
            cameraButtonContainer!!.visibility = View.GONE
        }

        // This is 30 dp in pixels, e.g. 60 px at density 2. Dividing by √2 gives about 42.4 px per
        // axis, so the diagonal slide in setSwipeProgress also covers 60 px.
        flashTranslation = 30 * resources.displayMetrics.density
        buttonTranslation = (flashTranslation / Math.sqrt(2.0)).toFloat()
        return view
    }

    private fun bindTextureView(view: View) {
        // The layout's texture view must be an AutoFitTextureView, because configureTransform
        // relies on its setSize.
        textureView = view.findViewById<View>(R.id.texture) as AutoFitTextureView
        textureView.surfaceTextureListener = surfaceListener
        textureView.tag = 2
        textureView.setOnTouchListener(onTouchBridge)
    }

    private fun setupGalleryButton(view: View) {
        view.findViewById<Button>(R.id.button_fragmentCamera_galleryUpload)!!.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                // The camera is closed and flagged deactivated first, so onResume does not reopen
                // it during the gallery flow; activateCamera undoes this.
                deactivateCamera()

                val fragmentManager = childFragmentManager
                val galleryUploadHandler = GalleryUploadHandler(this@CameraFragment, fragmentManager)

                // Loads the module named gallery_upload; its result goes to
                // GalleryUploadSubscriber, which shares the child fragment manager with the
                // handler.
                ModuleLoader(context).loadModule("gallery_upload")
                        .subscribe(GalleryUploadSubscriber(fragmentManager, galleryUploadHandler))
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Only audio is checked here, but the request asks for camera and audio under
        // CAMERA_REQUEST_CODE, so onRequestPermissionsResult reads the camera answer from
        // grantResults[0].
        requestAudioPermission()

        blurView = view.findViewById(R.id.blur)
        view.findViewById<Button>(R.id.exitCameraButton)?.setOnClickListener(this)
        view.findViewById<Button?>(R.id.flipButton)?.setOnClickListener(this)
        // Relies on cameraManager having been set by initCameraManager in onCreate; otherwise the
        // !! inside updateFlipButton throws.
        updateFlipButton()
        view.findViewById<ToggleButton>(R.id.toggleFlashButton)?.setOnClickListener(this)
    }

    private fun requestAudioPermission() {
        val hasAudioPermission = ContextCompat.checkSelfPermission(context!!,
                android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        if (!hasAudioPermission) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), CAMERA_REQUEST_CODE)
        }
    }

    /**
     * Returns the current grant state at once; when either permission is missing it also starts a
     * request whose answer arrives later in onRequestPermissionsResult.
     */
    fun hasCapturePermissions(): Boolean {
        val hasAudioPermission = ContextCompat.checkSelfPermission(context!!,
                android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

        val hasCameraPermission = ContextCompat.checkSelfPermission(context!!,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

        val hasPermissions = hasAudioPermission && hasCameraPermission
        if (!hasPermissions) {
            // Audio is listed first here, so for this request grantResults[0] is the audio answer.
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA),
                    CAPTURE_PERMISSIONS_REQUEST_CODE)
        }
        return hasPermissions
    }

    override fun onDestroyView() {
        // Teardown order: stop bus events, close the camera and recorder, stop the thread their
        // handler uses, then cancel any ffmpeg job.
        super.onDestroyView()

        unregisterFromBus()

        cameraHelper.closeCamera()
        cameraHelper.releaseFileRecorder()
        // stopBackgroundThread is null-safe, so running it again after onPause does nothing more.
        stopBackgroundThread()

        cameraHelper.ffmpegJob?.cancel()
    }

    private fun unregisterFromBus() {
        if (busRegistered) {
            cameraHelper.eventBus.unregister(this)
            busRegistered = false
        }
    }

    override fun onPause() {
        super.onPause()
        // Capture, zoom and surfaces are stopped before the background thread ends and
        // cameraHelper.backgroundHandler becomes null.
        cameraHelper.stopCaptureIfNeeded()
        cameraHelper.zoomHandler?.stopZoom()

        cameraHelper.releaseSurfaces()

        stopBackgroundThread()

        resetTimer()
        // Clearing videoStarting lets configureTransform run setupFlashButton on the next open.
        cameraHelper.videoStarting = false
    }

    override fun onResume() {
        super.onResume()

        // Each resume starts a new background thread; onPause stopped the previous one.
        registerWithBus()
        startBackgroundThread()

        // Without camera permission the camera stays closed: either the rationale button shows or
        // the system request starts, and onRequestPermissionsResult continues from there.
        if (ContextCompat.checkSelfPermission(activity!!, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.CAMERA)) {
                val moreInfo = view?.findViewById<Button>(R.id.requestCameraPermissionButton)
                moreInfo?.visibility = View.VISIBLE
            } else {
                requestPermissions(arrayOf(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO), CAMERA_REQUEST_CODE)
            }
        } else {
            // With no surface yet, re-setting the listener lets onSurfaceTextureAvailable open the
            // camera later.
            if (!textureView.isAvailable) {
                textureView.surfaceTextureListener = surfaceListener
            } else if (!deactivated) {
                // onPause released the preview's surfaces and thread; the device stayed open
                cameraHelper.cameraDevice?.close()
                openCamera()
            }

            // Each resume that has permission resets the link popup state and dismisses any
            // progress dialog.
            qrCodePopup.setPopupOpen(false)

            showConvertingDialogIfNeeded()
        }
    }

    fun setBlurBackground(d: Drawable) {
        blurView?.background = d
    }

    fun clearBlurBackground() {
        blurView?.background = null
    }

    private fun showConvertingDialogIfNeeded() {
        // Only dismisses the current progressDialog; any exception from dismiss is printed and
        // ignored.
        try {
            progressDialog?.dismiss()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

    }

    private fun registerWithBus() {
        if (!busRegistered) {
            busRegistered = true
            cameraHelper.eventBus.register(this)
        }
    }

    /**
     * All offsets scale linearly with progress. At 0.5 and density 2, the flash button moves 30 px
     * up at alpha 0.5, the exit button about 21 px up and left, and the flip and upload row about
     * 21 px up and right.
     */
    fun setSwipeProgress(progress: Float) {
        Timber.d("cam* flash* setSwipeUpTransitionProgress")

        view?.findViewById<ToggleButton>(R.id.toggleFlashButton)?.translationY = -flashTranslation * progress
        view?.findViewById<ToggleButton>(R.id.toggleFlashButton)?.alpha = 1f - progress

        view?.findViewById<Button>(R.id.exitCameraButton)?.translationY = -buttonTranslation * progress
        view?.findViewById<Button>(R.id.exitCameraButton)?.translationX = -buttonTranslation * progress
        view?.findViewById<Button>(R.id.exitCameraButton)?.alpha = 1f - progress

        view?.findViewById<LinearLayout>(R.id.flipAndUploadContainer)?.translationY = -buttonTranslation * progress
        view?.findViewById<LinearLayout>(R.id.flipAndUploadContainer)?.translationX = buttonTranslation * progress
        view?.findViewById<LinearLayout>(R.id.flipAndUploadContainer)?.alpha = 1f - progress
    }

    fun setTimerProgress(progress: Int) {
        // The value goes straight to startCountDown as a Long.
        view?.findViewById<OutlineTimeCountDownView>(R.id.cameraTimerView)?.startCountDown(progress.toLong())
    }

    /**
     * Called from onPause, onRecordingFailed and deactivateCamera, so the countdown is cleared
     * whenever capture stops on those paths.
     */
    fun resetTimer() {
        view?.findViewById<OutlineTimeCountDownView>(R.id.cameraTimerView)?.cancelCountDown()
        view?.findViewById<OutlineTimeCountDownView>(R.id.cameraTimerView)?.progress = 0f
    }

    override fun onClick(v: View) {
        // Every tap is dropped while sending is true.
        if (sending) {
            return
        }

        val id = v.id
        when {
            id == R.id.exitCameraButton -> {

                // A set exit listener replaces the default dismiss; setOnExitListener(null)
                // restores it.
                val listener = exitListener
                if (listener != null) {
                    listener.onExit()
                } else {
                    dismiss()
                }
            }
            id == R.id.flipButton -> flipCamera(v)
            id == R.id.toggleFlashButton -> {
                v.startAnimation(clickAnimation)
                switchFlash()
            }
        }
    }

    /**
     * Taps within 600 ms of the last accepted flip are dropped. For example, with the last flip at
     * t, a tap at t+400 ms is ignored and one at t+600 ms goes through. The time is stamped before
     * the flip itself.
     */
    fun flipCamera(view: View?) {
        Timber.d("cam* zoom* onFlip")
        if (isInFlipCooldown) {
            return
        }

        lastFlipTime = System.currentTimeMillis()
        view?.startAnimation(clickAnimation)
        cameraHelper.flipCamera()
    }

    /**
     * Clears the recording flags and restores the UI, then reopens the camera so the preview
     * resumes.
     */
    override fun onRecordingFailed() {
        Timber.d("cam* onRecordingError")
        cameraHelper.isRecordingVideo = false
        changeRecordingState(false)
        reopenCamera()
        resetTimer()
        cameraHelper.videoStarting = false
    }

    override fun onVideoReady(file: File?) {
        cameraHelper.onVideoReady(file)
    }

    /**
     * Built non-cancelable, so it stays until code dismisses it, e.g. showConvertingDialogIfNeeded
     * on resume.
     */
    fun showConvertingDialog() {
        progressDialog = MessageDialogFragment.Builder()
                .setTitle("Converting video...")
                .build()
        progressDialog?.setCancelable(false)
        progressDialog?.show(childFragmentManager, "onRecordingDone")
    }

    override fun onAnimationStart(animation: Animation) {}

    override fun onDismissed(dismissed: FullScreenDialogFragment) {

    }

    override fun onAnimationEnd(animation: Animation) {}

    override fun onAnimationRepeat(animation: Animation) {
        Timber.d("OnRepeatAnimation")
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == CAMERA_REQUEST_CODE) {
            // grantResults[0] is always the CAMERA answer for this code, since every request made
            // with it lists CAMERA first.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                view?.findViewById<Button>(R.id.requestCameraPermissionButton)?.visibility = View.GONE
                // If the surface is not ready, the open waits for onSurfaceTextureAvailable.
                if (textureView.isAvailable) {
                    openCamera()
                } else {
                    textureView.surfaceTextureListener = surfaceListener
                }
            } else {
                view?.findViewById<Button>(R.id.requestCameraPermissionButton)?.visibility = View.VISIBLE
            }
        } else if (requestCode == PERMISSION_CAPTURE_LEGACY || requestCode == CAPTURE_PERMISSIONS_REQUEST_CODE) {
            // Only the first result is checked, and the camera opens here only for a single-result
            // request. The two-permission request from hasCapturePermissions yields two results:
            // with both granted the size is 2, so openCamera is skipped and the user is only asked
            // to press again.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (grantResults.size == 1) {
                    if (textureView.isAvailable) {
                        openCamera()
                    } else {
                        textureView.surfaceTextureListener = surfaceListener
                    }
                }

                view?.findViewById<Button>(R.id.requestCameraPermissionButton)?.visibility = View.GONE
                showToast("Hold button again")
            }
        }
    }

    override fun onRecordStart() {
        Timber.e("GOBI onSentImage")
        // Marks compression as running in cameraHelper.
        cameraHelper.isCompressing = true
    }

    override fun onRecordStop() {
        Timber.e("GOBI onSendCanceled")
        // Ends compression and sending, then opens the camera again.
        cameraHelper.isCompressing = false
        sending = false
        openCamera()
    }


    /**
     * Otto delivers Toggle events only while this fragment is registered, from onResume until
     * onDestroyView; only an enabled toggle takes a picture.
     */
    @Subscribe
    fun cameraButtonPressed(event: Toggle) {
        if (event.enabled) {
            takePicture()
        }
    }

    fun showQrPopup(text: String) {
        qrCodePopup.handleLink(text)
    }

    /**
     * Refuses when no device is open or while an open is in progress, then asks cameraHelper for a
     * still capture.
     */
    fun takePicture() {
        if (cameraHelper.cameraDevice == null) {
            Timber.w("CameraDevice is null in choosePictureMode! Aborting capture.")
            return
        }

        if (capturing) {
            Timber.w("Not capturing, capture is disabled")
            return
        }

        startCapture()
    }

    fun setOnCanStartListener(listener: OnCanStartListener) {
        onCanStartListener = listener
    }

    fun setOnExitListener(listener: OnExitListener?) {
        exitListener = listener
    }

    fun hideCameraButtonContainer() {
        // Throws if called before onCreateView has set the container.
        cameraButtonContainer!!.visibility = View.GONE
    }

    fun showGalleryFailedDialog() {
        // Stored in progressDialog like the converting dialog, so a later resume dismisses it too;
        // only the tag differs.
        progressDialog = MessageDialogFragment.Builder()
                .setTitle("Converting video...")
                .build()
        progressDialog?.setCancelable(false)
        progressDialog?.show(childFragmentManager, "dialogGalleryFailed")
    }

    fun getPreviewBitmap(): Bitmap? {
        // Returns the current preview frame only while a device is open; TextureView.getBitmap
        // itself returns null when its surface is not available.
        return if (cameraHelper.cameraDevice != null) {
            textureView.bitmap
        } else {
            null
        }
    }

    fun showPhotoEditor(bitmap: Bitmap, isFrontCamera: Boolean) {
        cameraHelper.showPhotoEditor(bitmap, isFrontCamera)
    }

    fun startCapture() {
        // Unlike takePicture, this requests a still capture without checking the device or the
        // capturing flag.
        cameraHelper.requestStillCapture()
    }

    fun stopCapture() {
        cameraHelper.beginRecording()
    }

    private fun initCameraManager() {
        // Does nothing before attach; otherwise it hands the system CameraManager to cameraHelper.
        // openCamera calls it on every open.
        Timber.d("cam* initCameraInfo")
        if (activity == null) {
            return
        }
        val cameraManager = requireActivity().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        cameraHelper.initCamera(cameraManager)
    }

    private fun startBackgroundThread() {
        // The thread's Looper feeds cameraHelper.backgroundHandler, so this must run before any
        // camera work that uses that handler.
        backgroundThread = HandlerThread("CameraBackground")
        backgroundThread?.start()
        cameraHelper.backgroundHandler = Handler(backgroundThread!!.looper)
    }

    private fun stopBackgroundThread() {
        // quitSafely lets messages already due run, then join waits for the thread to end; the
        // fields are cleared only if join is not interrupted.
        backgroundThread?.quitSafely()
        try {
            backgroundThread?.join()
            backgroundThread = null
            cameraHelper.backgroundHandler = null
        } catch (e: InterruptedException) {
            Timber.e(e.toString())
        }

    }

    private fun setupFlashButton() {
        // Shows the toggle only for a camera with flash and syncs its checked state with
        // cameraHelper.isFlashOn, since choosing a camera can change both.
        Timber.d("cam* flash* setupFlashButton currentCameraHasFlash:" + cameraHelper.isFlashSupported)
        if (cameraHelper.isFlashSupported) {
            view?.findViewById<ToggleButton>(R.id.toggleFlashButton)?.visibility = View.VISIBLE
        } else {
            view?.findViewById<ToggleButton>(R.id.toggleFlashButton)?.visibility = View.INVISIBLE
        }

        view?.findViewById<ToggleButton>(R.id.toggleFlashButton)?.isChecked = cameraHelper.isFlashOn
    }

    private fun switchFlash() {
        // Inverts isFlashOn and mirrors it on the toggle; a camera without flash leaves both
        // unchanged. A CameraAccessException from cameraHelper is printed and the method returns.
        Timber.d("cam* flash* switchFlash currentCameraHasFlash: " + cameraHelper.isFlashSupported)
        try {
            if (cameraHelper.isFlashSupported) {
                val flashOn = cameraHelper.isFlashOn
                cameraHelper.isFlashOn = !flashOn
                view?.findViewById<ToggleButton>(R.id.toggleFlashButton)?.isChecked = cameraHelper.isFlashOn
            }
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }

    }

    fun changeRecordingState(isRecording: Boolean) {
        // Posts Flag with the new state on the main bus. While recording, the exit, flash and
        // gallery buttons are hidden; afterwards they return, with flip and flash visibility
        // recomputed.
        Timber.d("cam* changeViewRecordingState: $isRecording")
        val mBus = BusProvider.getMainBus()

        if (isRecording) {
            mBus.post(Flag(true))
            view?.findViewById<Button>(R.id.exitCameraButton)?.visibility = View.INVISIBLE
            view?.findViewById<ToggleButton>(R.id.toggleFlashButton)?.visibility = View.INVISIBLE
            view?.findViewById<Button>(R.id.button_fragmentCamera_galleryUpload)?.visibility = View.INVISIBLE
        } else {
            mBus.post(Flag(false))
            updateFlipButton()
            showFlashButton()
            view?.findViewById<Button>(R.id.exitCameraButton)?.visibility = View.VISIBLE
            view?.findViewById<Button>(R.id.button_fragmentCamera_galleryUpload)?.visibility = View.VISIBLE
        }
    }

    private fun updateFlipButton() {
        // cameraManager comes from initCameraManager; if it is null, the !! below throws.
        val cameraIdList = cameraHelper.cameraManager?.cameraIdList

        // The flip button shows whenever more than one camera id is reported.
        if (cameraIdList!!.size > 1) {
            view?.findViewById<Button>(R.id.flipButton)?.visibility = View.VISIBLE
        } else {
            view?.findViewById<Button>(R.id.flipButton)?.visibility = View.INVISIBLE
        }
    }

    private fun showFlashButton() {
        // Unlike setupFlashButton, this leaves the checked state alone.
        Timber.d("cam* flash* showFlash :" + cameraHelper.isFlashSupported)
        if (cameraHelper.isFlashSupported) {
            view?.findViewById<ToggleButton>(R.id.toggleFlashButton)?.visibility = View.VISIBLE
        } else {
            view?.findViewById<ToggleButton>(R.id.toggleFlashButton)?.visibility = View.INVISIBLE
        }
    }

    fun openCamera() {
        // Permission, the capturing guard and activity state are all checked before any camera
        // query; each early return made after the flag is set clears it again.
        initCameraManager()

        if (!checkCameraPermission()) {
            return
        }

        if (capturing) {
            Timber.w("Not capturing, capture is disabled")
            return
        }

        // capturing marks an open in progress. It is set here and cleared in configureTransform's
        // UI runnable just before cameraHelper.openCamera, or when the open fails. A second call in the meantime returns
        // above, for example when the surface callback and a permission result both arrive.
        // takePicture also refuses while it is set.
        capturing = true


        if (activity == null || activity!!.isFinishing) {
            capturing = false
            return
        }
        try {
            // The camera id is selected again, so the sizes below come from the camera currently
            // chosen.
            cameraHelper.selectCameraId()

            val map = cameraHelper.cameraCharacteristics
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: throw RuntimeException("Cannot get available preview/video sizes")

            // Video and preview sizes are chosen separately by CameraUtils.chooseOutputSize, each
            // from the sizes this camera supports for that target.
            val videoSizes = map.getOutputSizes(MediaRecorder::class.java)
            videoSize = CameraUtils.chooseOutputSize(this, videoSizes)

            val previewSizes = map.getOutputSizes(SurfaceTexture::class.java)
            previewSize = CameraUtils.chooseOutputSize(this, previewSizes)

            Timber.e("videoSize w:" + videoSize.width + " h:" + videoSize.height)
            Timber.e("previewSize w:" + previewSize!!.width + " h:" + previewSize!!.height)
            // The device itself is opened later, inside configureTransform's UI-thread runnable.
            configureTransform()
        } catch (e: CameraAccessException) {
            // A CameraAccessException ends the host activity after a toast.
            capturing = false
            Timber.e("openCamera " + e.message)
            showToast("Cannot access the camera.")
            activity!!.finish()
        } catch (e: NullPointerException) {
            // This clause comes before the RuntimeException one, so a NullPointerException ends in
            // a toast instead of being rethrown.
            capturing = false
            Timber.e("openCamera NULL " + e.message)
            showToast("Cannot access the camera.")
        } catch (e: InterruptedException) {
            capturing = false
            Timber.e("openCamera InterruptedException" + e.message)
            throw RuntimeException("Interrupted while trying to lock camera opening.")
        } catch (e: RuntimeException) {
            // Other runtime failures, including the missing stream map above, clear the flag and
            // propagate.
            capturing = false
            throw e
        }

    }

    fun reopenCamera() {
        Timber.d("#cam reopenCamera")
        // Zoom is reset first. With a surface the camera opens and the zoom handler is configured
        // again; otherwise the open waits for onSurfaceTextureAvailable and this zoom step is
        // skipped.
        cameraHelper.resetZoom()

        if (textureView.isAvailable) {
            openCamera()
            cameraHelper.configureZoomHandler(resources, true)
        } else {
            textureView.surfaceTextureListener = surfaceListener
        }

    }

    private fun configureTransform() {
        // Orientation is read on the calling thread; the view work runs in the UI-thread runnable.
        val orientation = resources.configuration.orientation

        val activity = activity ?: return
        activity.runOnUiThread(object : Runnable {

            override fun run() {
                // Landscape keeps the preview's width and height, while portrait swaps them; e.g.
                // a 1920x1080 preview makes the view size 1080x1920 in portrait.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    textureView.setSize(previewSize!!.width, previewSize!!.height)
                } else {
                    textureView.setSize(previewSize!!.height, previewSize!!.width)
                }
                // Characteristics are refreshed before the flash button reads isFlashSupported.
                cameraHelper.refreshCameraCharacteristics()
                if (!cameraHelper.videoStarting) {
                    setupFlashButton()
                }

                val activity = this@CameraFragment.activity
                if (activity != null) {
                    val rotation = activity.windowManager.defaultDisplay.rotation
                    // The matrix uses the view's current laid-out size and the display rotation.
                    textureView.setTransform(CameraUtils.createTransformMatrix(textureView.width, textureView.height, rotation, previewSize))
                }


                capturing = false
                cameraHelper.openCamera()
            }
        })
    }

    fun getTimerProgress(): Int {
        // Truncates the timer's float progress, e.g. 42.9 becomes 42; returns 0 when the view or
        // timer is absent.
        return if (view?.findViewById<OutlineTimeCountDownView>(R.id.cameraTimerView)?.progress != null) {
            view?.findViewById<OutlineTimeCountDownView>(R.id.cameraTimerView)?.progress?.toInt()!!
        } else {
            0
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        stateSaved = true
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        stateSaved = false
        cameraHelper.processPendingSaves()
    }

    val isInFlipCooldown: Boolean
        get() {
            val curTime = System.currentTimeMillis()
            val diff = curTime - lastFlipTime
            return diff < flipCooldownMs
        }

    private fun checkCameraPermission(): Boolean {
        // Returns false without an activity or without CAMERA permission. In the second case it
        // also shows the rationale button or starts a CAMERA_REQUEST_CODE request, so callers just
        // stop and wait for the result.
        val activity = activity ?: return false
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                val moreInfo = view?.findViewById<Button>(R.id.requestCameraPermissionButton)
                moreInfo?.visibility = View.VISIBLE
            } else {
                requestPermissions(arrayOf<String>(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO), CAMERA_REQUEST_CODE)
            }
            return false
        }

        return true
    }

    private fun reattachTextureView() {
        // Detaching a TextureView destroys its surface, so re-adding it brings a new one through
        // onSurfaceTextureAvailable; the view is appended as the parent's last child.
        Timber.d("#cam reAttachTextureView")
        val parent = textureView.parent as ViewGroup
        parent.removeView(textureView)
        parent.addView(textureView)

        textureView.surfaceTextureListener = surfaceListener
    }

    fun showToast(text: String) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
    }

    val captureController: ZoomController?
        get() = cameraHelper.zoomHandler

    fun resetZoom() {
        cameraHelper.resetZoom()
    }

    fun closeHost() {
        activity?.finish()
    }

    fun runOnMainThread(r: () -> Unit) {
        // Does nothing while detached from an activity.
        activity?.runOnUiThread(r)
    }

    fun dispatchTouch(event: MotionEvent) {
        cameraHelper.focusOnTouch(event)
    }

    val cameraDevice: CameraDevice?
        get() = cameraHelper.cameraDevice

    fun stopCaptureIfNeeded() {
        cameraHelper.stopCaptureIfNeeded()
    }

    fun saveVideo(videoUrl: String, isMirrored: Boolean) {
        cameraHelper.handleVideoResult(videoUrl, isMirrored)
    }

    fun deactivateCamera() {
        Timber.d("#cam deactivateCamera")
        // Closes the device but keeps the surfaces and the background thread; the flag stops
        // onResume from reopening until activateCamera runs.
        deactivated = true
        resetTimer()
        cameraHelper.cameraDevice?.close()
    }

    fun activateCamera() {
        Timber.d("#cam activateCamera")
        // Reattaching gives the preview a fresh surface, and cameraHelper.openCamera is called
        // directly, without the size selection in openCamera; nothing happens without camera
        // permission.
        deactivated = false

        if (checkCameraPermission()) {
            reattachTextureView()

            cameraHelper.openCamera()
        }
    }

    /**
     * When set, the exit button calls this instead of dismiss.
     */
    interface OnExitListener {
        fun onExit()
    }

    interface OnCanStartListener {
        fun onCanStart()

    }

    companion object {

        /**
         * These distinct request codes let onRequestPermissionsResult route each answer.
         */
        private const val CAMERA_REQUEST_CODE = 1258
        private const val PERMISSION_CAPTURE_LEGACY = 1259
        private const val CAPTURE_PERMISSIONS_REQUEST_CODE = 1300

        // Display rotation to orientation in degrees
        val ORIENTATIONS = SparseIntArray()

        /**
         * Maps a display rotation index to degrees, e.g. rotation 1 gives 0 and rotation 3 gives
         * 180.
         */
        init {
            ORIENTATIONS.append(0, 90)
            ORIENTATIONS.append(1, 0)
            ORIENTATIONS.append(2, 270)
            ORIENTATIONS.append(3, 180)
        }

        /**
         * Creates a fragment with no arguments; all setup happens in the lifecycle methods.
         */
        @JvmStatic
        fun newInstance(): CameraFragment {
            return CameraFragment()
        }
    }
}
