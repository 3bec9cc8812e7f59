// Stand-in (stubs/): small working replacement for an android.arch class that the support aars need and no registry serves.
package android.arch.core.executor;

/** Stand-in for android.arch.core:runtime:1.1.1 (not on Maven Central). */
public abstract class TaskExecutor {
    public abstract void executeOnDiskIO(Runnable runnable);

    public abstract void postToMainThread(Runnable runnable);

    public void executeOnMainThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            postToMainThread(runnable);
        }
    }

    public abstract boolean isMainThread();
}
