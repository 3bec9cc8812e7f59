// Stand-in (stubs/): small working replacement for an android.arch class that the support aars need and no registry serves.
package android.arch.lifecycle;

/** Stand-in for android.arch.lifecycle:viewmodel:1.1.1 (not on Maven Central). */
public abstract class ViewModel {
    /** Called when this ViewModel is no longer used and will be destroyed. */
    protected void onCleared() {
    }
}
