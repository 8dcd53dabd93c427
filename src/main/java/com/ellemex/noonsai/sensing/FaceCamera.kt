/*
 * Streams front-camera frames through CameraX into an ML Kit face detector, turns a frame with
 * exactly one face and both eye landmarks into a FaceSample, and hands it with a user-facing
 * status message to onSample on the main thread. start obtains the camera provider asynchronously
 * and calls bind, which builds the analysis and optional preview use cases, reads Camera2
 * characteristics and observes camera state. Each bind takes a fresh token from gate, and frame,
 * detector, state and delivery callbacks act only while gate.accepts that token. A 500 ms
 * main-thread watchdog reports stalls and may rebind, and close tears everything down.
 */
package com.ellemex.noonsai.sensing

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.view.Display
import android.view.OrientationEventListener
import android.view.Surface
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.ellemex.noonsai.core.DistanceModel
import com.ellemex.noonsai.core.FaceSample
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.face.FaceLandmark
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/** CameraX와 ML Kit로 전면 카메라의 얼굴을 분석해 거리 sample을 전달한다. */
class FaceCamera(
    context: Context,
    private val sessionId: String = UUID.randomUUID().toString(),
    private val onSample: (FaceSample?, String) -> Unit,
) {
    /**
     * Only the application context is kept, so the constructor's Context is not held as a
     * property.
     */
    private val context = context.applicationContext
    /**
     * Main-thread executor; the provider future listener runs on it and CameraResultDelivery posts
     * through it.
     */
    private val main = ContextCompat.getMainExecutor(this.context)
    private val delivery = CameraResultDelivery(main)
    /**
     * Main-looper handler that schedules the watchdog every 500 ms.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One thread runs both the analyzer and the detector callbacks handed to
     * CameraAnalysisDispatch.listen, so analyze calls for this instance never overlap.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * All landmarks are needed for the LEFT_EYE and RIGHT_EYE lookups, and tracking supplies the
     * trackingId folded into each sample's trackingToken.
     */
    private val detector: FaceDetector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
            .enableTracking()
            .build()
    )
    /**
     * Per-instance id that goes into trackingToken, next to sessionId and the binding token.
     */
    private val cameraInstanceId = UUID.randomUUID().toString()

    /**
     * Source of binding tokens; every asynchronous path captures a token and checks it here before
     * acting.
     */
    private val gate = CameraSessionGate()
    private val health = CameraStreamHealth()
    private val diagnosticLimiter = CameraDiagnosticLimiter()
    private val calibrationIdentity = CameraCalibrationIdentity()

    /**
     * Set once the provider future completes in start; bind returns early while it is null.
     */
    private var provider: ProcessCameraProvider? = null
    private var analysis: ImageAnalysis? = null
    private var preview: Preview? = null
    private var view: PreviewView? = null
    /**
     * Kept so the watchdog can rebind with the same lifecycle owner; cleared by close.
     */
    private var owner: LifecycleOwner? = null
    /**
     * Never reset, so each instance can be started at most once, and not at all after close.
     */
    private var started = false
    /**
     * Volatile because it is read from the orientation callback and the analyzer thread as well as
     * the main thread.
     */
    @Volatile private var closed = false

    /**
     * Set on the analyzer thread while a detection is in flight and read by the watchdog on the
     * main thread; while true, new frames are dropped and no rebind is attempted.
     */
    @Volatile private var busy = false
    /**
     * Most recent token from gate; the watchdog delivers stall messages with it.
     */
    @Volatile private var binding = 0L
    /**
     * Set when the watchdog requests a rebind and cleared by the first frame after it, which logs
     * how long frames took to resume.
     */
    @Volatile private var recoveryStartedAt: Long? = null
    private val frames = AtomicLong()
    /**
     * -1 means no frame seen yet; the resume log then reports the delivery gap as unknown.
     */
    private val lastReceivedAt = AtomicLong(-1L)
    private val analyses = AtomicLong()
    private val events = AtomicLong()

    /**
     * Written by the camera state observer and reset in detachUseCases; the watchdog retries only
     * with no error and an OPEN state.
     */
    private var cameraHasError = false
    private var cameraStateType: CameraState.Type? = null
    /**
     * Starts at -1000 so the first frame always clears the 90 ms throttle, since elapsedRealtime
     * is never negative.
     */
    private var lastAnalysis = -1000L
    private var cameraObserver: Observer<CameraState>? = null
    /**
     * Kept so detachUseCases can remove the state observer from the same LiveData it was added to.
     */
    @Volatile private var cameraInfo: CameraInfo? = null
    private var cameraId = ""
    /**
     * Display rotation at construction, or null when the default display is unavailable; it seeds
     * physicalOrientation.
     */
    private val initialDisplayRotation = this.context.getSystemService(DisplayManager::class.java)
        .getDisplay(Display.DEFAULT_DISPLAY)?.rotation
    /**
     * The callback applies each target rotation it receives to the current analysis use case,
     * skipped once closed, so later frames carry updated rotation metadata.
     */
    private val physicalOrientation = CameraImageRotation.PhysicalOrientation(initialDisplayRotation) { target ->
        if (!closed) {
            analysis?.targetRotation = target
            logEvent("target_rotation", "generation=$binding target=$target")
        }
    }
    /**
     * Feeds raw sensor degrees to physicalOrientation; enabled in start and disabled in close.
     */
    private val orientationListener = object : OrientationEventListener(this@FaceCamera.context) {
        override fun onOrientationChanged(orientation: Int) {
            physicalOrientation.update(orientation)
        }
    }

    /**
     * True only when the sensor timestamp source is REALTIME; written in bind on the main thread
     * and read in analyze on the analyzer thread.
     */
    @Volatile private var realtimeTimestamps = false
    /**
     * Both strings become "null" when the characteristic is absent, because toString is called on
     * a nullable value.
     */
    private var legacySensor = ""
    private var legacyFocal = ""

    /**
     * Runs every 500 ms on the main looper: reports a stall from health, then asks health whether
     * to rebind.
     */
    private val watchdog = object : Runnable {
        override fun run() {
            if (closed) return
            val now = SystemClock.elapsedRealtime()
            health.poll(now)?.also { stall ->
                val kind = stall.name.lowercase(Locale.ROOT)
                logEvent(
                    "stall",
                    "kind=$kind state=$cameraStateType frames=${frames.get()} " +
                        "analyses=${analyses.get()}",
                )
                // Uses the current binding token, so the message is dropped if gate no longer
                // accepts it.
                deliver(
                    binding,
                    null,
                    if (stall == CameraStreamHealth.Stall.FRAMES) {
                        "카메라 화면 수신이 멈춰 다시 확인하고 있어요"
                    } else {
                        "얼굴 분석이 지연되어 다시 측정해요"
                    },
                )
            }
            val ownerForRetry = owner
            // A rebind is allowed only when no analysis is in flight, the camera is OPEN without
            // error, a provider exists, the owner is at least STARTED and permission and screen
            // checks pass.
            val canRetry =
                !busy &&
                    !cameraHasError &&
                    cameraStateType == CameraState.Type.OPEN &&
                    provider != null &&
                    ownerForRetry?.lifecycle?.currentState?.isAtLeast(
                        Lifecycle.State.STARTED,
                    ) == true &&
                    canAccessCamera()
            // health decides, given canRetry, whether a recovery is due; bind then takes a new
            // token, so frames of the old binding are ignored.
            if (health.requestRecovery(now, canRetry) && ownerForRetry != null) {
                recoveryStartedAt = now
                logEvent("rebind_requested", "atMs=$now")
                bind(ownerForRetry)
            }
            // Reschedules itself only while open; close also removes any pending run.
            if (!closed) handler.postDelayed(this, 500L)
        }
    }

    /**
     * Must run on the main thread: it touches the handler-driven state and the companion's active
     * reference without synchronization.
     */
    fun start(owner: LifecycleOwner, view: PreviewView? = null) {
        if (closed || started) return
        // Closing the previous instance unbinds its use cases and releases its detector before
        // this one binds.
        active?.get()?.close()
        active = WeakReference(this)
        // 이전 인스턴스를 닫는 동안 이 인스턴스가 닫혔다면 시작하지 않는다.
        if (closed) return

        started = true
        this.owner = owner
        this.view = view
        health.start(SystemClock.elapsedRealtime())
        // Only logged here; bind reads surfaceRotation again when it builds the analysis use case.
        val displayRotation = physicalOrientation.surfaceRotation
        val sensorAvailable = orientationListener.canDetectOrientation()
        logEvent(
            "orientation_seed",
            "source=display target=$displayRotation sensorAvailable=$sensorAvailable",
        )
        // The listener and watchdog start before any token is obtained; they keep running until
        // close even if start returns below.
        orientationListener.enable()
        handler.postDelayed(watchdog, 500L)
        // Token for the provider wait; a null token ends start without binding.
        val bindingToken = gate.nextBinding() ?: return
        binding = bindingToken
        logEvent("start", "atMs=${SystemClock.elapsedRealtime()}")
        ProcessCameraProvider.getInstance(context).also { future ->
            future.addListener({
                // The listener runs on the main executor after the future completes; it does
                // nothing if the token was superseded or closed, or if the owner is already
                // destroyed.
                if (
                    !gate.accepts(bindingToken) ||
                    owner.lifecycle.currentState == Lifecycle.State.DESTROYED
                ) return@addListener
                if (!canAccessCamera()) {
                    deliver(bindingToken, null, "카메라 권한과 화면 상태를 확인해 주세요")
                    return@addListener
                }
                try {
                    // get does not block here because the listener runs only after the future is
                    // done; it can still throw, which is reported as a connection failure.
                    provider = future.get()
                    // bind takes its own token, so the token from start stops being the current
                    // one.
                    bind(owner)
                } catch (error: Exception) {
                    logEvent("provider_failed", "type=${error.javaClass.simpleName}")
                    deliver(bindingToken, null, "카메라 연결 실패 · 권한을 확인해 주세요")
                }
            }, main)
        }
    }

    /**
     * Precondition: main thread, not closed, owner not destroyed, camera accessible and a provider
     * present; called from start and from the watchdog.
     */
    private fun bind(owner: LifecycleOwner) {
        if (
            closed ||
            owner.lifecycle.currentState == Lifecycle.State.DESTROYED ||
            !canAccessCamera()
        ) return
        val provider = provider ?: return
        // The new token is taken before the old use cases are detached, so callbacks still holding
        // the previous token are checked against gate with that older value.
        val bindingToken = gate.nextBinding() ?: return
        binding = bindingToken
        try {
            // Clears the old analyzer and state observer and unbinds old use cases before new ones
            // are built.
            detachUseCases()
            val selector = CameraSelector.DEFAULT_FRONT_CAMERA
            if (!provider.hasCamera(selector)) {
                deliver(bindingToken, null, "전면 카메라를 사용할 수 없어요")
                return
            }

            // KEEP_ONLY_LATEST drops queued frames while analysis is slow; resolution targets
            // 640x480, falling back to the closest larger size, then smaller.
            analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                // 초기 값은 물리 방향에서 가져오고, 이후 변화는 physicalOrientation 콜백이 갱신한다.
                .setTargetRotation(physicalOrientation.surfaceRotation ?: Surface.ROTATION_0)
                .setResolutionSelector(
                    ResolutionSelector.Builder()
                        .setResolutionStrategy(
                            ResolutionStrategy(
                                Size(640, 480),
                                ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
                            )
                        )
                        .build()
                )
                .build().also { analyzer ->
                    analyzer.setAnalyzer(executor) { image ->
                        analyze(image, bindingToken)
                    }
                }

            // Preview is built only when a PreviewView was given, with a fixed ROTATION_0 that the
            // orientation callback does not update.
            preview = view?.let {
                Preview.Builder()
                    .setTargetRotation(Surface.ROTATION_0)
                    .build()
                    .also { frame -> frame.setSurfaceProvider(it.surfaceProvider) }
            }

            // bindToLifecycle can throw, for example when the use cases cannot be combined; the
            // catch below turns that into a failure message.
            val camera = provider.bindToLifecycle(
                owner,
                selector,
                *listOfNotNull(analysis, preview).toTypedArray(),
            )
            cameraInfo = camera.cameraInfo
            val camera2 = Camera2CameraInfo.from(camera.cameraInfo)
            // Camera id and the raw characteristic strings are passed to CameraFrameGeometry.from
            // for every analyzed frame.
            cameraId = camera2.cameraId
            legacySensor = camera2.getCameraCharacteristic(
                CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE,
            ).toString()
            legacyFocal = camera2.getCameraCharacteristic(
                CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS,
            )?.joinToString(",").toString()
            // When false, captureElapsedMs is given false and every analyzed frame is reported as
            // clock_unverified.
            realtimeTimestamps =
                camera2.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE) ==
                    CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME
            camera.cameraControl.setZoomRatio(1f)
            // Records state for the watchdog's retry check; any error or a PENDING_OPEN state
            // delivers a null sample with a camera-unavailable message.
            val observer = Observer<CameraState> { state ->
                if (!gate.accepts(bindingToken)) return@Observer
                cameraStateType = state.type
                cameraHasError = state.error != null
                logSample(
                    "camera_${state.type}_${state.error?.code}",
                    "state=${state.type} error=${state.error?.code} " +
                        "clock=${if (realtimeTimestamps) "realtime" else "unverified"}",
                )
                if (state.error != null || state.type == CameraState.Type.PENDING_OPEN) {
                    deliver(bindingToken, null, "다른 앱이 카메라를 사용 중이거나 카메라에 접근할 수 없어요")
                }
            }
            // Observation is tied to owner and removed again in detachUseCases.
            camera.cameraInfo.cameraState.observe(owner, observer)
            cameraObserver = observer
            logEvent(
                "bound",
                "generation=$bindingToken target=${analysis?.targetRotation} " +
                    "clock=${if (realtimeTimestamps) "realtime" else "unverified"}",
            )
        } catch (error: Exception) {
            logEvent("bind_failed", "type=${error.javaClass.simpleName}")
            deliver(bindingToken, null, "카메라 연결 실패 · 권한을 확인해 주세요")
        }
    }

    /**
     * True only while not closed, CAMERA permission is granted and the screen is interactive;
     * checked before binding and before each retry.
     */
    private fun canAccessCamera(): Boolean =
        !closed &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA,
            ) == PackageManager.PERMISSION_GRANTED &&
            context.getSystemService(PowerManager::class.java).isInteractive

    @SuppressLint("UnsafeOptInUsageError")
    private fun analyze(imageProxy: ImageProxy, bindingToken: Long) {
        val frameTime = SystemClock.elapsedRealtime()
        if (!gate.accepts(bindingToken)) {
            imageProxy.close()
            return
        }
        // Frame time is taken before the gate check but the receive time is recorded only for
        // accepted frames.
        val previousFrameTime = lastReceivedAt.getAndSet(frameTime)
        health.frame(frameTime)
        frames.incrementAndGet()
        // Clearing the value makes the resume event log once per recovery request.
        recoveryStartedAt?.let { startedAt ->
            recoveryStartedAt = null
            logEvent(
                "frames_resumed",
                "afterRequestMs=${frameTime - startedAt} " +
                    "deliveryGapMs=${
                        if (previousFrameTime >= 0L) {
                            frameTime - previousFrameTime
                        } else {
                            "unknown"
                        }
                    }",
            )
        }

        // Throttle: skip while a detection runs, while a result awaits delivery, or within 90 ms
        // of the last analyzed frame. With analysis at 1000 ms, frames at 1033 and 1066 are
        // dropped and one at 1100 passes.
        if (busy || delivery.hasPending || frameTime - lastAnalysis < 90L) {
            imageProxy.close()
            return
        }
        lastAnalysis = frameTime
        val receivedElapsed = SystemClock.elapsedRealtimeNanos()
        // Returns null when the capture time cannot be used; the reasons below are checked in
        // order, so an unverified clock hides the other cases.
        val capturedAt = CameraFrameTime.captureElapsedMs(
            imageProxy,
            receivedElapsed,
            realtimeTimestamps,
        )
        if (capturedAt == null) {
            val captureNs = imageProxy.imageInfo.timestamp
            val reason = when {
                !realtimeTimestamps -> "clock_unverified"
                captureNs <= 0L -> "capture_zero"
                captureNs > receivedElapsed -> "capture_future"
                else -> "capture_expired"
            }
            logSample(
                reason,
                "frameMs=$frameTime captureNs=$captureNs metadataRotation=" +
                    imageProxy.imageInfo.rotationDegrees,
            )
            imageProxy.close()
            deliver(
                bindingToken,
                null,
                if (realtimeTimestamps) {
                    "지연된 카메라 화면을 건너뛰고 있어요"
                } else {
                    "이 카메라는 촬영 시각을 검증할 수 없어 거리 보호를 지원하지 않아요"
                },
            )
            return
        }
        // InputImage is built from this media image, so imageProxy must stay open until detection
        // finishes.
        val mediaImage = imageProxy.image
        if (mediaImage == null) {
            logSample("image_missing", "frameMs=$frameTime capturedMs=$capturedAt")
            imageProxy.close()
            deliver(bindingToken, null, "카메라 화면을 확인할 수 없어 다시 측정해요")
            return
        }
        // Without a known physical orientation no sample is produced; the user is asked to hold
        // the phone upright or sideways.
        val physicalRotation = physicalOrientation.surfaceRotation ?: run {
            logSample(
                "orientation_unknown",
                "frameMs=$frameTime metadataRotation=${imageProxy.imageInfo.rotationDegrees}",
            )
            imageProxy.close()
            deliver(bindingToken, null, "기기 방향을 확인하고 있어요. 휴대폰을 세우거나 가로로 들어 주세요.")
            return
        }
        // Geometry is derived per frame from the proxy and the stored characteristics; a
        // RuntimeException here skips the frame.
        val frameGeometry = try {
            CameraFrameGeometry.from(imageProxy, cameraId, legacySensor, legacyFocal)
        } catch (error: RuntimeException) {
            logSample(
                "geometry_unavailable",
                "generation=$bindingToken type=${error.javaClass.simpleName}",
            )
            imageProxy.close()
            deliver(bindingToken, null, "카메라 측정 정보를 확인할 수 없어 다시 측정해요")
            return
        }
        val rotation = frameGeometry.rotation
        // Only right-angle rotations are accepted, as fromMediaImage is given this rotation.
        if (rotation !in listOf(0, 90, 180, 270)) {
            imageProxy.close()
            deliver(bindingToken, null, "카메라 방향 정보를 확인할 수 없어 다시 측정해요")
            return
        }
        // From here busy and health are released only by the completion handler or the catch
        // block, which also close the image.
        busy = true
        health.analysisStarted(frameTime)
        analyses.incrementAndGet()
        try {
            // Detection result handlers run on executor; the third lambda is passed as the
            // completion handler.
            CameraAnalysisDispatch.listen(
                detector.process(InputImage.fromMediaImage(mediaImage, rotation)),
                executor,
                success@{ faces ->
                    if (!gate.accepts(bindingToken)) return@success
                    val completedAt = SystemClock.elapsedRealtime()
                    val ageMs = completedAt - capturedAt
                    // Rejects results older than 500 ms measured from capture, or with negative
                    // age; captured at 1000 and completed at 1600 gives 600, so no sample.
                    if (ageMs !in 0..500) {
                        recordAnalysis(
                            bindingToken,
                            frameTime,
                            capturedAt,
                            physicalRotation,
                            frameGeometry,
                            rotation,
                            "analysis_expired",
                            completedAt,
                        )
                        deliver(bindingToken, null, "얼굴 분석이 지연되어 다시 측정해요")
                        return@success
                    }
                    // Exactly one face is required; zero and several faces get separate messages.
                    if (faces.size != 1) {
                        recordAnalysis(
                            bindingToken,
                            frameTime,
                            capturedAt,
                            physicalRotation,
                            frameGeometry,
                            rotation,
                            if (faces.isEmpty()) "no_face" else "multiple_faces",
                            completedAt,
                        )
                        deliver(
                            bindingToken,
                            null,
                            if (faces.isEmpty()) "얼굴이 보이지 않아요" else "한 명의 얼굴만 보여 주세요",
                        )
                        return@success
                    }
                    val face = faces.single()
                    val left = face.getLandmark(FaceLandmark.LEFT_EYE)?.position
                    val right = face.getLandmark(FaceLandmark.RIGHT_EYE)?.position
                    if (left == null || right == null) {
                        recordAnalysis(
                            bindingToken,
                            frameTime,
                            capturedAt,
                            physicalRotation,
                            frameGeometry,
                            rotation,
                            "eye_landmark_missing",
                            completedAt,
                        )
                        deliver(bindingToken, null, "양쪽 눈이 보이도록 얼굴을 보여 주세요")
                        return@success
                    }
                    // Geometry turns eye positions, bounding box and head angles into a sample
                    // with capturedAt as its time, then calibrationIdentity.resolve adjusts it.
                    val calibratedSample = calibrationIdentity.resolve(
                        frameGeometry.sample(
                            capturedAt,
                            left,
                            right,
                            face.boundingBox,
                            face.headEulerAngleY.toDouble(),
                            face.headEulerAngleX.toDouble(),
                            face.headEulerAngleZ.toDouble(),
                        )
                    )
                    // trackingToken joins session, camera instance, binding and tracking id, so ids
                    // from different bindings or instances never collide. It stays null when ML
                    // Kit gives no trackingId.
                    val sample = calibratedSample.copy(
                        trackingToken = face.trackingId?.let {
                            "$sessionId:$cameraInstanceId:$bindingToken:$it"
                        },
                    )
                    // The label is only logged: a DistanceModel rejection wins, else an age over
                    // 300 ms is marked. With capture at 1000 and completion at 1350 the label is
                    // sample_over_300ms, yet deliver still runs.
                    val rejection = DistanceModel.rejectionReason(sample)
                    val reason = rejection ?: if (completedAt - capturedAt > 300L) {
                        "sample_over_300ms"
                    } else {
                        "sample_ready"
                    }
                    recordAnalysis(
                        bindingToken,
                        frameTime,
                        capturedAt,
                        physicalRotation,
                        frameGeometry,
                        rotation,
                        reason,
                        completedAt,
                        "faces=1 eyes=2 yaw=${sample.yaw} pitch=${sample.pitch} " +
                            "roll=${sample.roll} calibration=v2 " +
                            frameGeometry.qualityDiagnostics(left, right, face.boundingBox),
                    )
                    // The message travels with the sample; deliver may still swap the sample for
                    // null if it is older than 500 ms by then.
                    deliver(bindingToken, sample, "얼굴과 양쪽 눈이 화면 안에 보이도록 해 주세요")
                },
                failure@{ error ->
                    if (!gate.accepts(bindingToken)) return@failure
                    recordAnalysis(
                        bindingToken,
                        frameTime,
                        capturedAt,
                        physicalRotation,
                        frameGeometry,
                        rotation,
                        "detector_${error.javaClass.simpleName}",
                        SystemClock.elapsedRealtime(),
                    )
                    deliver(bindingToken, null, "얼굴 분석을 잠시 사용할 수 없어요")
                },
                {
                    health.analysisFinished()
                    busy = false
                    imageProxy.close()
                },
            )
        } catch (error: Exception) {
            // Reached when building the InputImage or starting detection throws, so the completion
            // handler will not release these; the same cleanup runs here.
            health.analysisFinished()
            busy = false
            imageProxy.close()
            if (gate.accepts(bindingToken)) {
                recordAnalysis(
                    bindingToken,
                    frameTime,
                    capturedAt,
                    physicalRotation,
                    frameGeometry,
                    rotation,
                    "analysis_error",
                    SystemClock.elapsedRealtime(),
                )
                deliver(bindingToken, null, "얼굴 분석 오류")
            }
        }
    }

    /**
     * Writes one rate-limited diagnostic line per analysis outcome; analysisStartMs is the frame
     * receive time, so analysisMs includes the time spent before detection.
     */
    private fun recordAnalysis(
        bindingToken: Long,
        frameTime: Long,
        capturedAt: Long,
        physicalRotation: Int,
        frameGeometry: CameraFrameGeometry,
        rotation: Int,
        reason: String,
        completedAt: Long,
        faceDetails: String = "",
    ) {
        val ageMs = completedAt - capturedAt
        logSample(
            reason,
            "generation=$bindingToken frameMs=$frameTime capturedMs=$capturedAt " +
                "analysisStartMs=$frameTime analysisEndMs=$completedAt " +
                "analysisMs=${completedAt - frameTime} ageMs=$ageMs " +
                "clock=realtime state=$cameraStateType physical=$physicalRotation " +
                "metadataRotation=${frameGeometry.metadataRotation} correctedRotation=$rotation " +
                "size=${frameGeometry.rawWidth}x${frameGeometry.rawHeight} " +
                "crop=${frameGeometry.crop} $faceDetails",
        )
    }

    /**
     * Publishes on the main thread and rechecks the token at publish time, since a rebind or close
     * may happen while the post is queued.
     */
    private fun deliver(bindingToken: Long, sample: FaceSample?, message: String) {
        val publish: () -> Unit = {
            if (gate.accepts(bindingToken)) {
                // A sample is passed on only if its time is positive and 0 to 500 ms old at
                // publish; timeMs 1000 published at 1450 passes, at 1600 it becomes null with the
                // delay message.
                if (
                    sample == null ||
                    (
                        sample.timeMs > 0L &&
                            SystemClock.elapsedRealtime() - sample.timeMs in 0..500L
                    )
                ) {
                    onSample(sample, message)
                } else {
                    onSample(null, "얼굴 분석이 지연되어 다시 측정해요")
                }
            }
        }
        // Main-thread callers publish immediately; others go through delivery, whose pending flag
        // also makes analyze skip frames.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            publish()
        } else {
            delivery.post(publish)
        }
    }

    /**
     * Rate-limited by reason, so repeated outcomes such as no_face do not flood the log.
     */
    private fun logSample(reason: String, details: String) {
        val now = SystemClock.elapsedRealtime()
        if (!diagnosticLimiter.shouldLog(now, reason)) return
        logEvent(reason, "$details frames=${frames.get()} analyses=${analyses.get()}")
    }

    /**
     * Every event gets an increasing id within this instance, so log lines can be ordered.
     */
    private fun logEvent(event: String, details: String) {
        Log.d(
            "NoonsaiCamera",
            "session=$sessionId eventId=${events.incrementAndGet()} event=$event $details",
        )
    }

    /**
     * Main thread only; clears the analyzer and observer before unbinding and resets camera state
     * so the watchdog does not retry on stale values.
     */
    private fun detachUseCases() {
        analysis?.clearAnalyzer()
        cameraObserver?.let { observer ->
            cameraInfo?.cameraState?.removeObserver(observer)
        }
        cameraObserver = null
        cameraInfo = null
        cameraStateType = null
        cameraHasError = false
        // Unbinds only this instance's use cases, not everything on the shared provider.
        provider?.unbind(*listOfNotNull(analysis, preview).toTypedArray())
        analysis = null
        preview = null
    }

    /**
     * Idempotent; the gate and health are closed first, so queued deliveries and frames of any
     * binding are dropped before the use cases, detector and executor are released.
     */
    fun close() {
        if (closed) return
        closed = true
        gate.close()
        health.close()
        handler.removeCallbacks(watchdog)
        physicalOrientation.close()
        orientationListener.disable()
        detachUseCases()
        owner = null
        view = null
        detector.close()
        // shutdown lets already queued tasks finish but accepts no new ones.
        executor.shutdown()
        logEvent("closed", "atMs=${SystemClock.elapsedRealtime()}")
        // Cleared only if it still points to this instance, so closing an older instance does not
        // forget a newer one.
        if (active?.get() === this) active = null
    }

    companion object {
        /**
         * Process-wide reference used by start to close the previous instance; weak, so it does
         * not keep a camera alive on its own.
         */
        private var active: WeakReference<FaceCamera>? = null
    }
}
