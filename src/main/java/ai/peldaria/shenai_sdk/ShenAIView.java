/*
 * Wraps a native renderer, identified by a long handle, in a GLSurfaceView and ties its drawing,
 * input and camera state to Android view and lifecycle events. The inner renderer creates the
 * handle, initialises it when a surface exists, resizes it, and on each allowed frame first
 * refreshes UI state for a few frames after init and then renders. The view flips the shared
 * allowRender flag and the render mode together on surface, visibility, window and lifecycle
 * events. Pause saves the camera mode and turns the camera off, and resume restores it. Touches
 * and disposal are queued onto the GL thread, and disposal blocks until the queued drain runs.
 */
package ai.peldaria.shenai_sdk;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ShenAIView extends GLSurfaceView implements LifecycleObserver {

    private static final String CAMERA_DEBUG_FLAG = "MXDBG_CAMERA_VIEW";

    // Intentionally a no-op.
    private void logCameraDebug(String method, String message) {}

    /**
     * Only ever called on the GL thread: from onDrawFrame and from the task queued by
     * resetRendererForSdkLifecycle.
     */
    private native void refreshUiState(long instanceId);

    /**
     * GLSurfaceView calls these renderer callbacks on its GL thread, so the native calls here all
     * run there.
     */
    public static class ShenAIViewRenderer implements GLSurfaceView.Renderer {
        /**
         * After each init, UI state is refreshed on the first 6 drawn frames where the SDK reports
         * initialised; frames before that render without consuming the count.
         */
        private static final int INITIAL_UI_REFRESH_FRAMES = 6;
        /**
         * Replaced by recreateRendererState, so code that captured an older value compares it with
         * this field to detect the swap.
         */
        private long instanceId;
        private final ShenAIView shenaiView;
        private float density;
        private boolean pendingUiRefresh = true;
        private int uiRefreshFramesLeft = INITIAL_UI_REFRESH_FRAMES;

        public ShenAIViewRenderer(ShenAIView view, float density) {
            this.shenaiView = view;
            this.density = density;
            // Only the handle is created here, on the constructing thread; native init waits for
            // onSurfaceCreated, when a GL context exists.
            this.instanceId = createInstance();
        }

        /**
         * Must run on the GL thread, which is why it is only called from a queued event. A width
         * or height of 0 (view not laid out yet) skips update, leaving sizing to onSurfaceChanged.
         */
        private void recreateRendererState(int width, int height, float density) {
            // The old handle is drained before the field is overwritten, since no other reference
            // to it is kept.
            releaseAndDrain(this.instanceId);
            this.instanceId = createInstance();
            pendingUiRefresh = true;
            uiRefreshFramesLeft = INITIAL_UI_REFRESH_FRAMES;
            init(this.instanceId);
            if (width > 0 && height > 0) {
                update(this.instanceId, width, height, density);
            }
        }

        private native long createInstance();

        private native void init(long id);

        private native void update(long id, int width, int height, float density);

        private native void render(long id);

        private native void release(long id);

        private native void releaseAndDrain(long id);

        @Override
        public final void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
            // A new surface means a new context, so the refresh count is re-armed before init.
            pendingUiRefresh = true;
            uiRefreshFramesLeft = INITIAL_UI_REFRESH_FRAMES;
            init(this.instanceId);
        }

        @Override
        public final void onSurfaceChanged(GL10 gl10, int width, int height) {
            // Density is the value captured at construction or passed to recreateRendererState.
            update(this.instanceId, width, height, density);
        }

        @Override
        public final void onDrawFrame(GL10 gl10) {
            // allowRender is checked here because WHEN_DIRTY mode still draws on requestRender and
            // surface changes, so switching the mode alone does not stop frames.
            if (shenaiView.isSurfaceValid() && shenaiView.isRenderingAllowed()) {
                // Example: after init pending is true and 6 frames are left; each of the next 6
                // frames with the SDK initialised refreshes and counts down to 0, and from the 7th
                // frame on only render runs.
                if (pendingUiRefresh || uiRefreshFramesLeft > 0) {
                    if (shenaiView.sdk.isInitialized()) {
                        shenaiView.refreshUiState(this.instanceId);
                        pendingUiRefresh = false;
                        if (uiRefreshFramesLeft > 0) {
                            uiRefreshFramesLeft--;
                        }
                    }
                }
                render(this.instanceId);
            }
        }
    }


    private ShenAIViewRenderer mRenderer;
    private Lifecycle lifecycle;
    /**
     * OFF by default, so a resume that follows no pause leaves the camera alone.
     */
    private ShenAIAndroidSDK.CameraMode pausedCameraMode = ShenAIAndroidSDK.CameraMode.OFF;
    private final ShenAIAndroidSDK sdk = new ShenAIAndroidSDK();

    private final Object disposeLock = new Object();
    /**
     * Set once a drain has marked the view disposed, cleared by resume and reset; it gates touch
     * forwarding and input reset. Volatile because the GL thread reads it.
     */
    private volatile boolean disposed = false;
    /**
     * Written on the UI thread and read by onDrawFrame on the GL thread.
     */
    private volatile boolean allowRender = true;


    private native void onTouchBegin(long instanceId, float x, float y, double timestamp);

    private native void onTouchMove(long instanceId, float x, float y, double timestamp);

    private native void onTouchEnd(long instanceId, float x, float y, double timestamp);

    private native void resetInputState(long instanceId);

    /**
     * Queues releaseAndDrain on the GL thread and blocks the caller until it has run or timeoutMs
     * has passed. The lock serialises concurrent callers.
     */
    private void drainRendererSync(long timeoutMs, boolean markDisposed) {
        synchronized (disposeLock) {
            // A second disposing call returns here, so disposeSafely followed by
            // onDetachedFromWindow drains only once.
            if (disposed && markDisposed) return;

            final CountDownLatch latch = new CountDownLatch(1);
            queueEvent(() -> {
                try {
                    if (mRenderer != null) {
                        mRenderer.releaseAndDrain(mRenderer.instanceId);
                    }
                } finally {
                    // Counting down in finally releases the waiting caller even if the native
                    // drain throws.
                    latch.countDown();
                }
            });

            try {
                // The wait ends after the drain, after timeoutMs or on interrupt, whichever comes
                // first.
                latch.await(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
            }

            if (markDisposed) {
                disposed = true;
            }
        }
    }

    public final void disposeSafely() {
        // Rendering stops first, so no frame is drawn on the drained instance.
        stopRenderingNow();
        // Blocks the calling thread for up to one second.
        drainRendererSync(1_000L, true);
    }

    public ShenAIView(Context context) {
        super(context);
        init(context);
    }

    public ShenAIView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Must precede the renderer constructor, which calls native createInstance.
        System.loadLibrary("ShenaiSDK");

        // Must be set before setRenderer, which GLSurfaceView requires.
        setEGLContextClientVersion(3);
        setPreserveEGLContextOnPause(true);
        float density = context.getResources().getDisplayMetrics().density;

        mRenderer = new ShenAIViewRenderer(this, density);
        setRenderer(mRenderer);
        setRenderMode(RENDERMODE_CONTINUOUSLY);

        // Other contexts need setLifecycleOwner or the activityPaused and activityResumed calls to
        // drive pause and resume.
        if (context instanceof LifecycleOwner) {
            LifecycleOwner owner = (LifecycleOwner) context;
            setLifecycleOwner(owner.getLifecycle());
        }
    }

    private boolean isSdkInitialized() {
        return sdk.isInitialized();
    }

    public final boolean isSurfaceValid() {
        return getHolder().getSurface().isValid();
    }

    public final boolean isRenderingAllowed() {
        return allowRender;
    }

    public final void stopRenderingNow() {
        // The flag is cleared first so that a frame already requested skips drawing.
        allowRender = false;
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public final void startRenderingIfNeeded() {
        allowRender = true;
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    public final void activityPaused() {
        handlePause();
    }

    public final void activityResumed() {
        handleResume();
    }

    /**
     * Rebuilds the native instance on the GL thread. Rendering stays off during the swap and is
     * turned back on here only if the surface is already valid; otherwise surfaceCreated does it
     * later.
     */
    public final void resetRendererForSdkLifecycle() {
        if (mRenderer == null) {
            return;
        }
        // Clears a prior dispose so that touch events are forwarded again.
        disposed = false;
        allowRender = false;
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // Size and density are read on the calling thread and captured by the queued task.
        int surfaceWidth = getWidth();
        int surfaceHeight = getHeight();
        float density = getResources().getDisplayMetrics().density;
        requestLayout();
        invalidate();
        queueEvent(() -> {
            if (mRenderer == null) {
                return;
            }
            mRenderer.recreateRendererState(surfaceWidth, surfaceHeight, density);
            // Refreshes once right away, on top of the per-frame refreshes the recreate re-armed.
            refreshUiState(mRenderer.instanceId);
        });
        if (getHolder().getSurface().isValid()) {
            allowRender = true;
            setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            requestRender();
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        allowRender = true;
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        super.surfaceCreated(holder);
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        allowRender = false;
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        super.surfaceDestroyed(holder);
    }

    @Override
    public final void onDetachedFromWindow() {
        allowRender = false;
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // Drains before super.onDetachedFromWindow, which stops the GL thread and so would keep
        // the queued drain from running.
        drainRendererSync(1_000L, true);
        // A detached view no longer follows its lifecycle, which would otherwise keep it alive.
        if (lifecycle != null) {
            lifecycle.removeObserver(this);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility != VISIBLE) {
            allowRender = false;
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        } else {
            allowRender = true;
            setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }
    }

    public void setLifecycleOwner(Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
        // Only the latest lifecycle is kept, and it is the one removed in onDetachedFromWindow.
        lifecycle.addObserver(this);
    }

    private void handleResume() {
        disposed = false;
        // Resumes the GL thread; this balances the onPause call in handlePause.
        onResume();

        allowRender = true;
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        // Only a mode other than OFF is re-applied, so a camera that was off at pause stays off.
        if (pausedCameraMode != null && pausedCameraMode != ShenAIAndroidSDK.CameraMode.OFF) {
            sdk.setCameraMode(pausedCameraMode);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPauseEvent() {
        handlePause();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResumeEvent() {
        handleResume();
    }

    private void handlePause() {
        // Read before the camera is switched OFF below; reading it afterwards would save OFF and
        // resume would never restore the camera.
        pausedCameraMode = sdk.getCameraMode();

        sdk.setCameraMode(ShenAIAndroidSDK.CameraMode.OFF);

        queueEvent(() -> {
            // Skipped once disposed, because the instance has already been drained.
            if (mRenderer != null && !disposed) {
                resetInputState(mRenderer.instanceId);
            }
        });

        allowRender = false;
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        onPause();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed, so it can go to other handlers.
        if (disposed || mRenderer == null) return false;

        // The handle is captured now, and each queued task checks that the renderer still holds
        // it, so touches queued before a recreate are dropped rather than reaching the new
        // instance.
        final long id = mRenderer.instanceId;
        final float x = event.getX();
        final float y = event.getY();
        // Event time in milliseconds becomes seconds: 12345 ms gives 12.345.
        final double ts = event.getEventTime() / 1000.0;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                queueEvent(() -> {
                    if (!disposed && mRenderer != null && mRenderer.instanceId == id) {
                        onTouchBegin(id, x, y, ts);
                    }
                });
                return true;

            case MotionEvent.ACTION_MOVE:
                queueEvent(() -> {
                    if (!disposed && mRenderer != null && mRenderer.instanceId == id) {
                        onTouchMove(id, x, y, ts);
                    }
                });
                return true;

            case MotionEvent.ACTION_UP:
            // A cancelled gesture ends like a lifted finger, so the native side never sees a touch
            // left open.
            case MotionEvent.ACTION_CANCEL:
                queueEvent(() -> {
                    if (!disposed && mRenderer != null && mRenderer.instanceId == id) {
                        onTouchEnd(id, x, y, ts);
                    }
                });
                return true;

            // Other actions, such as a second pointer going down, are not consumed; only the
            // position from getX and getY is ever forwarded.
            default:
                return false;
        }
    }

}
