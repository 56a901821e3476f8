/*
 * Process-wide scheduling helper built as a lazily created singleton that owns a fixed pool of
 * four worker threads, a handler on the main looper, and two started background HandlerThreads, a
 * general one and a camera one, each with its own handler. Pool work goes through execute, which
 * wraps the caller's task so the worker's priority is set first; the other methods post, delay or
 * remove runnables on one of the three handlers. The static thread and handler fields are assigned
 * only by the constructor, so they stay null until getInstance has run once.
 */
package waterpump.yisun.com.yisunwaterpump.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.support.annotation.NonNull;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class ThreadPoolHelper {
    private static final String TAG = "ThreadPoolHelper";
    private ExecutorService cachedThreadPool;
    private static volatile HandlerThread sBackgroundThread;
    private static Handler sBackgroundHandler;
    private static volatile HandlerThread sCameraBackgroundThread;
    private static Handler sCameraBackgroundHandler;
    private ThreadPoolHelper() {
        int maxThreading = 4;
        // Core and maximum size are both 4 with an unbounded queue, so at most four tasks run at
        // once and the rest wait in order; the zero keep-alive has no effect because core threads
        // do not time out. AbortPolicy throws only once the pool is shut down or the queue reaches
        // Integer.MAX_VALUE entries.
        cachedThreadPool = new ThreadPoolExecutor(maxThreading,
                maxThreading,
                0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new ThreadFactoryBuilder()
                        .setNameFormat("order-%d")
                        .setDaemon(false)
                        .build(),
                new ThreadPoolExecutor.AbortPolicy());
        mMainHandler = new Handler(Looper.getMainLooper());
        sBackgroundThread = new HandlerThread("ThreadPoolHelper-bg",
                Process.THREAD_PRIORITY_BACKGROUND);
        sBackgroundThread.start();
        // getLooper blocks until the thread has prepared its looper, so start must come first or
        // the handler cannot be built.
        sBackgroundHandler = new Handler(sBackgroundThread.getLooper());

        sCameraBackgroundThread = new HandlerThread("CameraThreadPoolHelper-bg",
                Process.THREAD_PRIORITY_BACKGROUND);
        sCameraBackgroundThread.start();
        sCameraBackgroundHandler = new Handler(sCameraBackgroundThread.getLooper());
    }

    /**
     * The holder class is initialized on the first call, and the JVM runs that initialization once
     * even under concurrent calls.
     */
    public static ThreadPoolHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void execute(final Runnable runnable) {
        execute(runnable, Process.THREAD_PRIORITY_BACKGROUND);
    }

    public void execute(final Runnable runnable, final int priority) {
        try {
            // After shutdown the task is dropped without any error.
            if (!cachedThreadPool.isShutdown()) {
                cachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The priority stays on the pooled thread after the task ends, so each
                        // wrapped task sets its own before running.
                        Process.setThreadPriority(priority);
                        runnable.run();
                    }
                });
            }
        } catch (Exception e) {
            // Only submission failures such as a rejected task land here; the task is then lost.
            // Exceptions thrown by the runnable itself happen on the worker thread and are not
            // caught here.
            e.printStackTrace();
        }

    }

    private Handler mMainHandler;

    public void postOnMainThread(Runnable runnable) {
        mMainHandler.post(runnable);
    }

    public void postMainThread(Runnable r) {
        mMainHandler.post(r);
    }

    public void postMainThread(Runnable r, long duration) {
        // The delay is in milliseconds.
        mMainHandler.postDelayed(r, duration);
    }


    public void postDelayedOnMainThread(Runnable runnable, long duration) {
        mMainHandler.postDelayed(runnable, duration);
    }

    public void removeCallbacksOnMainThread(Runnable runnable) {
        mMainHandler.removeCallbacks(runnable);
    }

    public void removeRunnable(Runnable r) {
        // Removes every pending post of r from the main queue only; copies posted to the
        // background handlers stay queued.
        mMainHandler.removeCallbacks(r);
    }

    // 后台HandlerThread
    public void postBackground(Runnable r) {
        sBackgroundHandler.post(r);
    }

    // 后台HandlerThread
    public void postBackground(Runnable r, long delay) {
        sBackgroundHandler.postDelayed(r, delay);

    }

    // 后台HandlerThread
    public void removeBackgroundRunnable(Runnable r) {
        sBackgroundHandler.removeCallbacks(r);
    }

    // 后台HandlerThread
    public void postBackgroundDelay(Runnable r, long delay) {
        sBackgroundHandler.postDelayed(r, delay);
    }

    // 后台HandlerThread
    public void postCameraBackground(Runnable r, long delay) {
        // Tasks here run one at a time in post order on the camera thread, separate from the
        // general background queue.
        sCameraBackgroundHandler.postDelayed(r, delay);
    }

    // 后台HandlerThread
    public void removeCameraBackgroundRunnable(Runnable r) {
        sCameraBackgroundHandler.removeCallbacks(r);
    }


    /**
     * hold ThreadPoolHelper
     */
    private static class SingletonHolder {
        private static ThreadPoolHelper INSTANCE = new ThreadPoolHelper();
    }

    /**
     * Builds a factory that takes threads from the supplied factory, or from
     * Executors.defaultThreadFactory when none is set, then renames them and sets the daemon flag.
     */
    private static class ThreadFactoryBuilder {
        private static final String NAME = "newFixedThreadPool";

        private static final boolean DAEMON_VALUE = false;

        private String mNameFormat;

        private String mName = NAME;

        private boolean mDaemon = DAEMON_VALUE;

        private ThreadFactory mThreadFactory;

        public ThreadFactory getThreadFactory() {
            return mThreadFactory;
        }


        public ThreadFactoryBuilder setThreadFactory(ThreadFactory mThreadFactory) {
            this.mThreadFactory = mThreadFactory;
            return this;
        }

        public String getNameFormat() {
            return mNameFormat;
        }

        ThreadFactoryBuilder setNameFormat(String mNameFormat) {
            this.mNameFormat = mNameFormat;
            return this;
        }

        public String getName() {
            return mName;
        }

        public boolean ismDaemon() {
            return mDaemon;
        }

        ThreadFactoryBuilder setDaemon(boolean mDaemon) {
            this.mDaemon = mDaemon;
            return this;
        }

        ThreadFactory build() {
            // one counter per factory so that each thread gets its own number
            final AtomicLong count = mNameFormat != null ? new AtomicLong(0) : null;
            return new ThreadFactory() {
                @Override
                public Thread newThread(@NonNull Runnable r) {
                    ThreadFactory mThread;
                    // The factory, name format and daemon flag are read from the builder on every
                    // newThread call, so setters called after build still affect later threads;
                    // the counter does not change.
                    if (mThreadFactory != null) {
                        mThread = mThreadFactory;
                    } else {
                        mThread = Executors.defaultThreadFactory();
                    }

                    Thread thread = mThread.newThread(r);

                    if (mNameFormat != null && count != null)
                        thread.setName(String.format(Locale.ROOT, mNameFormat, count.getAndIncrement()));

                    // With false, these threads keep the JVM alive while running.
                    thread.setDaemon(mDaemon);
                    return thread;
                }
            };
        }
    }

}
