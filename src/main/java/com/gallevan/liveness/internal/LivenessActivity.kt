/*
 * Runs a front-camera face liveness check and ends with one LivenessResult. CameraX frames go to
 * an analyzer that converts each one to NV21 for the native engine on a single detection thread
 * and, when config.detectScreens is set, to a bitmap for the object detector. Engine scores arrive
 * in handleFaceScore, which keeps three main-thread timers: a delayed capture, a spoof timeout and
 * a no-face timeout. Object labels arrive in onResults. The first call to finishWithResult stores
 * the result in lastResult and finishes the activity. The camera is bound only after the camera
 * permission is granted, and every onResume creates a new engine.
 */
package com.gallevan.liveness.internal

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.Surface
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.help.FaceState
import app.help.LivenessScreen
import app.help.LivenessUiState
import app.liveness.capture.FrameDetector
import app.liveness.capture.PhotoSaveCallback
import com.gallevan.liveness.LivenessConfig
import com.gallevan.liveness.LivenessResult
import com.google.mlkit.vision.label.ImageLabel
import com.mv.engine.DetectionResult
import com.mv.engine.ImageUtilsConverter
import com.mv.engine.objectdetection.ObjectDetectorHelper
import com.mv.engine.wrappers.EngineWrapper
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Full-screen activity that runs the liveness check: native engine,
 * object detector and CameraX preview.
 *
 * Captures a photo once a face passes the threshold. Reports
 * [LivenessResult.Spoof] if the frame shows a phone, tablet, laptop or
 * similar device.
 */
class LivenessActivity : ComponentActivity(), ObjectDetectorHelper.DetectorListener {

    /** Runtime configuration received from the host app. */
    internal lateinit var config: LivenessConfig

    // ── Camera / Preview ─────────────────────────────────────────────────
    private lateinit var previewView: PreviewView
    /**
     * Created in setupDetection, which runs before any binding. The analyzer is attached only if
     * this executor exists. It also runs the photo-save callback, and onDestroy shuts it down.
     */
    private var analysisExecutor: ExecutorService? = null
    /**
     * Built once, when the camera provider arrives, and reused on every rebind from onResume.
     */
    private var imageCapture: ImageCapture? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Stays null until a bind succeeds. triggerCapture, captureFace and onResults each check it
     * before capturing or reporting.
     */
    @JvmField internal var camera: Camera? = null

    // ── ML / Engine ──────────────────────────────────────────────────────
    private var yuvConverter: ImageUtilsConverter? = null
    /**
     * Replaced on every onResume; the instance it replaces is destroyed on the detection thread.
     */
    internal lateinit var engineWrapper: EngineWrapper
    /**
     * The analyzer sends frames to the engine only while this is true.
     */
    private var engineReady: Boolean = false
    private lateinit var objectDetectorHelper: ObjectDetectorHelper

    // ── State ────────────────────────────────────────────────────────────
    private var captureScheduled = false
    /**
     * Volatile because finishWithResult may be called off the main thread, for example from the
     * photo-save callback on the analysis executor.
     */
    @Volatile private var resultDelivered = false
    /**
     * Set while the help screen is open. handleFaceScore ignores scores, timer callbacks do
     * nothing and onResults returns early.
     */
    @Volatile internal var paused = false

    // ── Handlers ─────────────────────────────────────────────────────────
    private val captureHandler = Handler(Looper.getMainLooper())
    /**
     * Holds only spoof timeouts, so they can be cancelled without touching the capture timer.
     */
    private val popFakeHandler = Handler(Looper.getMainLooper())
    /**
     * Null means no no-face timer is pending. The null check in handleFaceScore keeps at most one
     * such timer, however many zero scores arrive.
     */
    private var checkHandler: Handler? = null
    private val checkDelayMs = 10_000L

    // ── Frame size ───────────────────────────────────────────────────────
    internal val frameWidth = 480
    /**
     * Used with the screen size for scaling. A 1080x2340 screen gives scaleX = 1080 / 480 = 2.25
     * and scaleY = 2340 / 640 = 3.65625.
     */
    internal val frameHeight = 640
    internal val frameOrientation = 7

    // ── Screen / scale ───────────────────────────────────────────────────
    private var screenWidth = 0
    private var screenHeight = 0
    internal var scaleX = 0f
    internal var scaleY = 0f

    // ── Detection thread ─────────────────────────────────────────────────
    internal var detectionInFlight = false
    /**
     * A single thread runs all engine work one call at a time, including the queued destroy calls.
     * onDestroy closes it.
     */
    private val detectionDispatcher = newSingleThreadContext(name = "detection")

    /** Latest liveness score from the engine. */
    @Volatile @JvmField internal var faceScore = 0f

    // ─────────────────────────────────────────────────────────────────────
    // Setup
    // ─────────────────────────────────────────────────────────────────────

    private fun setupDetection() {
        // This activity is both the context and the listener, so labels come back through
        // onResults and onError.
        objectDetectorHelper = ObjectDetectorHelper(this, this)
        yuvConverter = ImageUtilsConverter()

        // Screen size in pixels, used only to derive scaleX and scaleY in bindUseCases.
        val displayMetrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        screenWidth = displayMetrics.widthPixels
        screenHeight = displayMetrics.heightPixels
        analysisExecutor = Executors.newSingleThreadExecutor()

        // Posted to the view's queue, so it runs after the view is attached and
        // previewView.display can supply a rotation.
        previewView.post { requestCameraProvider() }
    }

    private fun requestCameraProvider() {
        val future = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so cameraProvider and imageCapture are set on
        // the main thread.
        future.addListener({
            cameraProvider = future.get()
            if (cameraProvider != null) {
                // Capture rotation is fixed at ROTATION_0, whatever the display rotation.
                imageCapture = ImageCapture.Builder()
                    .setTargetRotation(Surface.ROTATION_0)
                    .build()
                bindUseCases(cameraProvider!!)
            } else {
                Log.e(TAG, "Camera provider is null.")
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun bindUseCases(cameraProvider: ProcessCameraProvider) {
        val preview = Preview.Builder()
            .setTargetAspectRatio(AspectRatio.RATIO_4_3)
            .setTargetRotation(previewView.display?.rotation ?: Surface.ROTATION_0)
            .build()
            .also { it.setSurfaceProvider(previewView.surfaceProvider) }

        // Computed on every bind from the screen size measured in setupDetection.
        scaleX = screenWidth.toFloat() / frameWidth
        scaleY = screenHeight.toFloat() / frameHeight

        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so analysis never
        // falls behind the camera.
        imageAnalysis = ImageAnalysis.Builder()
            .setTargetAspectRatio(AspectRatio.RATIO_4_3)
            .setTargetRotation(previewView.display?.rotation ?: Surface.ROTATION_0)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
            .also { analysis ->
                analysisExecutor?.let { executor ->
                    analysis.setAnalyzer(executor) { imageProxy ->
                        val nv21 = imageProxy.image?.let { image ->
                            yuvConverter?.convertYuv420888ToNv21(image)
                        }

                        // nv21 is null if the frame has no image or no converter exists. A frame
                        // is also skipped while the engine is not ready or a detection is still
                        // running.
                        if (engineReady && nv21 != null && !detectionInFlight) {
                            // The coroutine gets the NV21 copy, not the ImageProxy, so it can
                            // outlive the proxy being closed below.
                            lifecycleScope.launch(detectionDispatcher) {
                                FrameDetector(this@LivenessActivity, nv21).detect()
                            }
                        }

                        // Object detection runs synchronously on the analyzer thread because it
                        // reads the ImageProxy before the proxy is closed.
                        if (config.detectScreens) {
                            runObjectDetection(imageProxy)
                        }
                        // Closing is what lets CameraX deliver the next frame. It comes after both
                        // uses of the proxy.
                        imageProxy.close()
                    }
                }
            }

        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
            .build()

        try {
            // Clears any earlier binding, so the rebind from onResume starts clean.
            cameraProvider.unbindAll()
            camera = cameraProvider.bindToLifecycle(
                this, cameraSelector,
                preview, imageAnalysis, imageCapture,
            )
        } catch (e: Exception) {
            // A bind failure is only logged; no result is delivered, and camera keeps whatever
            // value it had.
            Log.e(TAG, "Error binding camera: ${e.message}")
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // Detection callbacks
    // ─────────────────────────────────────────────────────────────────────

    /** Shows the engine's result for one frame: no face, a face being scored, or a passing face. */
    internal fun onDetectionResult(result: DetectionResult) {
        // Updates the Compose state on the main thread. For example, hasFace true, confidence 0.8
        // and threshold 0.9 give SCANNING.
        runOnUiThread {
            val faceState = when {
                !result.hasFace -> FaceState.SEARCHING
                result.confidence >= result.threshold -> FaceState.VERIFIED
                else -> FaceState.SCANNING
            }
            resultState.value = LivenessUiState(faceState, result.hasFace)
        }
    }

    /**
     * Sorts each score into one of four branches: pass, failing but positive, zero, and the rest.
     * Every branch first cancels the timers that conflict with it.
     */
    fun handleFaceScore(faceScore: Float, threshold: Float) {
        if (!config.shouldCapture || paused) return

        // The first passing frame posts triggerCapture and sets captureScheduled; later passing
        // frames keep it, so one capture is taken.
        if (faceScore >= threshold) {
            // A passing frame cancels any pending spoof and no-face timeouts.
            popFakeHandler.removeCallbacksAndMessages(null)
            checkHandler?.removeCallbacksAndMessages(null)
            checkHandler = null
            if (!captureScheduled) captureHandler.postDelayed({ triggerCapture() }, config.captureDelayMs)
            captureScheduled = true
            return
        }

        // Each low-confidence frame posts another spoof timeout without removing earlier ones, so
        // the first one posted fires popFakeDelayMs after the face first scored below threshold,
        // unless a passing frame clears them. A face back in view stops the no-face timer.
        if (faceScore > 0f && faceScore < threshold && !captureScheduled) {
            captureHandler.removeCallbacksAndMessages(null)
            checkHandler?.removeCallbacksAndMessages(null)
            checkHandler = null
            popFakeHandler.postDelayed({ onPopFakeTimeout() }, config.popFakeDelayMs)
            return
        }

        // A zero score starts the no-face timer once; the null checkHandler guard stops later zero
        // frames from restarting it.
        if (faceScore == 0f && !captureScheduled) {
            captureHandler.removeCallbacksAndMessages(null)
            popFakeHandler.removeCallbacksAndMessages(null)
            if (checkHandler == null) {
                checkHandler = Handler(Looper.getMainLooper()).also {
                    // The faceScore captured here is always 0, so onNoFaceTimeout's own check
                    // passes and only paused decides whether a spoof is reported.
                    it.postDelayed({ onNoFaceTimeout(faceScore) }, checkDelayMs)
                }
            }
            return
        }

        // Reached for negative scores, or for a failing score once a capture is scheduled;
        // resetting captureScheduled to false here lets a later passing frame schedule capture
        // again.
        checkHandler?.removeCallbacksAndMessages(null)
        checkHandler = null
        captureHandler.removeCallbacksAndMessages(null)
        popFakeHandler.removeCallbacksAndMessages(null)
        captureScheduled = false
    }

    /**
     * If help opened before the delay ran out, the task was removed or sees paused, so no photo is
     * taken.
     */
    private fun triggerCapture() {
        if (camera != null && !paused) {
            captureScheduled = true
            captureFace()
        }
    }

    /**
     * Sets captureScheduled before reporting, so frames still arriving cannot schedule a capture
     * while the activity finishes.
     */
    private fun onPopFakeTimeout() {
        if (!paused) {
            captureScheduled = true
            reportSpoof()
        }
    }

    private fun onNoFaceTimeout(faceScore: Float) {
        if (faceScore == 0f && !paused) {
            reportSpoof()
        }
    }

    /**
     * Returns without detecting if no converter exists. Exceptions are logged so the analyzer
     * still closes the proxy.
     */
    private fun runObjectDetection(imageProxy: ImageProxy) {
        try {
            val rotation = imageProxy.imageInfo.rotationDegrees
            val bitmap = yuvConverter?.yuv420888ToBitmap(imageProxy) ?: return
            objectDetectorHelper.detect(bitmap, rotation)
        } catch (e: Exception) {
            Log.e(TAG, "detectObjects error: ${e.message}")
        }
    }

    /**
     * Reports a spoof when the object detector labels a phone, tablet,
     * laptop or similar device.
     */
    override fun onResults(results: List<ImageLabel>, inferenceTime: Long, imageHeight: Int, imageWidth: Int) {
        // Empty label lists and the paused state are dropped first.
        if (results.isEmpty() || paused) return
        if (faceScore >= config.threshold) return
        if (captureScheduled) return

        // Labels must match exactly, ignoring case. "Mobile Phone" matches, but "phone case" does
        // not. The first match ends the loop.
        for (label in results) {
            val text = label.text
            if (
                text.equals("mobile phone", ignoreCase = true) ||
                text.equals("phone", ignoreCase = true) ||
                text.equals("cell phone", ignoreCase = true) ||
                text.equals("tablet", ignoreCase = true) ||
                text.equals("laptop", ignoreCase = true) ||
                text.equals("computer", ignoreCase = true) ||
                text.equals("iphone", ignoreCase = true) ||
                text.equals("smartphone", ignoreCase = true)
            ) {
                // With no bound camera, a match ends the scan without reporting anything.
                if (camera != null) reportSpoof()
                return
            }
        }
    }

    /**
     * Detector errors are only logged and never end the check.
     */
    override fun onError(error: String) {
        Log.d(TAG, "object detector error: $error")
    }

    // ─────────────────────────────────────────────────────────────────────
    // Capture / result delivery
    // ─────────────────────────────────────────────────────────────────────

    private fun captureFace() {
        try {
            if (camera == null) return
            // Without an executor, no photo is taken and no result is delivered.
            val executor = analysisExecutor ?: return
            // The photo goes to a temp file in cacheDir; its Uri is handed back in Real, so this
            // activity does not delete it.
            val tempFile = File.createTempFile("temp_face", ".jpg", cacheDir)
            val outputOptions = ImageCapture.OutputFileOptions.Builder(tempFile).build()

            // The analysis executor is reused for the save callback, which finishes from that
            // thread; finishWithResult posts finish() to the UI thread.
            imageCapture?.takePicture(outputOptions, executor, PhotoSaveCallback(this, tempFile))
        } catch (e: Exception) {
            Log.e(TAG, "captureFace error: ${e.localizedMessage}")
            // Failures before takePicture, such as creating the temp file, end the check with an
            // Error result.
            finishWithResult(LivenessResult.Error("Capture failed: ${e.localizedMessage}"))
        }
    }

    private fun reportSpoof() {
        // All timers are cancelled first, so none of them fires during finishing.
        captureHandler.removeCallbacksAndMessages(null)
        popFakeHandler.removeCallbacksAndMessages(null)
        checkHandler?.removeCallbacksAndMessages(null)
        checkHandler = null
        finishWithResult(LivenessResult.Spoof)
    }

    fun finishWithResult(result: LivenessResult) {
        // The first result wins. A spoof timeout followed by a cancel tap delivers only Spoof.
        if (resultDelivered) return
        resultDelivered = true
        // The result code only tells Cancelled apart from the others; Spoof, Error and every other
        // result all give RESULT_OK. The result itself is read from the companion's lastResult.
        lastResult = result
        val resultCode = when (result) {
            is LivenessResult.Cancelled -> RESULT_CANCELED
            else -> RESULT_OK
        }
        setResult(resultCode)
        // finish() is posted to the UI thread because callers may be on other threads.
        runOnUiThread { finish() }
    }

    // ─────────────────────────────────────────────────────────────────────
    // Lifecycle
    // ─────────────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The typed getParcelableExtra is used from API 33. If the extra is missing, a default
        // LivenessConfig is used.
        config = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("liveness_config", LivenessConfig::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra("liveness_config")
        } ?: LivenessConfig()

        // Created in code so the same instance can be handed to Compose and used for binding and
        // rotation.
        previewView = PreviewView(this).apply {
            implementationMode = PreviewView.ImplementationMode.PERFORMANCE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }

        setContent {
            // onHelpOpened cancels all timers and clears captureScheduled, so a capture scheduled
            // before help opened is dropped and must be earned again. onHelpClosed only clears
            // paused, and timers restart with the next scored frame.
            LivenessScreen(
                previewView = previewView,
                state = state,
                onCancel = { finishWithResult(LivenessResult.Cancelled) },
                onHelpOpened = {
                    paused = true
                    captureHandler.removeCallbacksAndMessages(null)
                    popFakeHandler.removeCallbacksAndMessages(null)
                    checkHandler?.removeCallbacksAndMessages(null)
                    checkHandler = null
                    captureScheduled = false
                    Log.d(TAG, "Detection paused (help open)")
                },
                onHelpClosed = {
                    paused = false
                    Log.d(TAG, "Detection resumed (help closed)")
                },
            )
        }

        when {
            // With the permission already granted, setup starts at once; otherwise the launcher's
            // callback starts it or ends the check.
            checkSelfPermission(CAMERA_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED ->
                setupDetection()
            else ->
                permissionLauncher.launch(CAMERA_PERMISSIONS[0])
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Keeps the analysis target rotation in step with the display, which affects the
        // rotationDegrees passed to the object detector.
        imageAnalysis?.setTargetRotation(previewView.display.rotation)
    }

    override fun onResume() {
        // The engine is created afresh on every resume; the previous instance is destroyed on the
        // detection thread, after any detection still using it.
        if (::engineWrapper.isInitialized) detectionDispatcher.executor.execute(engineWrapper::destroy)
        // Engine init runs on the main thread. A failed init leaves engineReady false, so no
        // frames reach the engine, and ends the check with an Error result.
        engineWrapper = EngineWrapper(assets).also { wrapper ->
            engineReady = wrapper.init()
            if (!engineReady) {
                finishWithResult(LivenessResult.Error("Liveness engine failed to initialize."))
            }
        }
        // On the first resume, cameraProvider is normally still null, because
        // requestCameraProvider is posted from setupDetection; that first bind comes from its
        // listener.
        cameraProvider?.let { bindUseCases(it) }
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        // Unbinding and clearing the analyzer stop frame analysis while paused. onResume's
        // bindUseCases builds a new ImageAnalysis with an analyzer.
        cameraProvider?.unbindAll()
        imageAnalysis?.clearAnalyzer()
    }

    override fun onDestroy() {
        // Destroyed on the detection thread, after any detection still using it; close() below
        // lets that queued work finish.
        if (::engineWrapper.isInitialized) detectionDispatcher.executor.execute(engineWrapper::destroy)
        if (::objectDetectorHelper.isInitialized) objectDetectorHelper.clearObjectDetector()
        super.onDestroy()
        analysisExecutor?.shutdown()
        captureHandler.removeCallbacksAndMessages(null)
        popFakeHandler.removeCallbacksAndMessages(null)
        checkHandler?.removeCallbacksAndMessages(null)
        checkHandler = null
        // Closing releases the detection thread once work already queued, such as the destroy call
        // above, is done.
        detectionDispatcher.close()
    }

    // ─────────────────────────────────────────────────────────────────────
    // UI state
    // ─────────────────────────────────────────────────────────────────────

    private val resultState = MutableStateFlow(LivenessUiState())
    /**
     * Both flows are created with the activity, before onCreate passes this read-only view to
     * LivenessScreen.
     */
    private val state: StateFlow<LivenessUiState> = resultState.asStateFlow()

    // ─────────────────────────────────────────────────────────────────────
    // Permissions
    // ─────────────────────────────────────────────────────────────────────

    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        when {
            // Granting starts setup; denying ends the check with an Error result.
            granted -> setupDetection()
            else -> finishWithResult(LivenessResult.Error("Camera permission denied."))
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // Companion
    // ─────────────────────────────────────────────────────────────────────

    companion object {
        private const val TAG = "LivenessActivity"
        /**
         * Only the first entry is checked and requested.
         */
        val CAMERA_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)

        /** Last result delivered by this activity. */
        @Volatile
        var lastResult: LivenessResult? = null
    }
}
