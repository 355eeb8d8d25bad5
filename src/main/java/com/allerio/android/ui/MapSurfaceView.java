package com.allerio.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.allerio.android.R;

/**
 * The surface the 2D map is drawn on. A drawing thread paints it in the map's background colour
 * while the activity is resumed and the surface exists; the activity starts and stops it with
 * onResumeMySurfaceView and onPauseMySurfaceView.
 */
public class MapSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder surfaceHolder;
    private DrawThread drawThread;
    /**
     * Both flags must be true for the thread to run. The lifecycle and the surface callbacks can
     * arrive in either order, so each one sets its flag and then tries to start.
     */
    private boolean resumed = false;
    private boolean surfaceReady = false;
    private int backgroundColour;

    public MapSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read once; a colour resource changed later is not picked up.
        backgroundColour = context.getResources().getColor(R.color.map_background_color);
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
    }

    public void onResumeMySurfaceView() {
        resumed = true;
        startDrawing();
    }

    public void onPauseMySurfaceView() {
        resumed = false;
        stopDrawing();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startDrawing();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Nothing is drawn when paused or without a surface. A thread started later draws its
        // first frame anyway.
        if (drawThread != null) {
            drawThread.requestDraw();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // The surface must not be touched after this returns, so the thread is waited for.
        stopDrawing();
    }

    /**
     * The thread runs only while both the activity is resumed and the surface exists.
     */
    private void startDrawing() {
        // The null check keeps a repeated resume or surface callback from starting a second
        // thread.
        if (resumed && surfaceReady && drawThread == null) {
            drawThread = new DrawThread();
            drawThread.start();
        }
    }

    private void stopDrawing() {
        if (drawThread == null) {
            return;
        }
        drawThread.quit();
        boolean retry = true;
        // An interrupt of the calling thread is swallowed and the join repeated, so this returns
        // only once the thread has ended.
        while (retry) {
            try {
                drawThread.join();
                retry = false;
            } catch (InterruptedException e) {
                // try again until the thread has ended
            }
        }
        // Cleared so the next start makes a new thread, since a Thread cannot be started twice.
        drawThread = null;
    }

    /**
     * Draws a frame when started and after each draw request, and sleeps in between.
     */
    private class DrawThread extends Thread {

        /**
         * Both flags are read and written only under this thread's monitor. drawRequested starts
         * true, so a new thread draws a frame at once.
         */
        private boolean running = true;
        private boolean drawRequested = true;

        synchronized void requestDraw() {
            drawRequested = true;
            notifyAll();
        }

        synchronized void quit() {
            running = false;
            notifyAll();
        }

        @Override
        public void run() {
            while (true) {
                synchronized (this) {
                    // The flags are looked at again after every wake, so a spurious wake-up or an
                    // interrupt draws nothing.
                    while (running && !drawRequested) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            // look at the flags again
                        }
                    }
                    if (!running) {
                        return;
                    }
                    // Cleared before drawing, so a request that arrives during drawFrame causes
                    // one more frame.
                    drawRequested = false;
                }
                // Drawn outside the lock, so requestDraw and quit never wait for a frame to
                // finish.
                drawFrame();
            }
        }

        private void drawFrame() {
            Canvas canvas = null;
            try {
                // This gives null when the surface is not available; then nothing is drawn or
                // posted.
                canvas = surfaceHolder.lockCanvas();
                if (canvas != null) {
                    canvas.drawColor(backgroundColour);
                }
            } finally {
                if (canvas != null) {
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }
}
