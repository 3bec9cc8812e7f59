// Stand-in (stubs/): small working replacement for an android.arch class that the support aars need and no registry serves.
package android.arch.lifecycle;

/** Stand-in for android.arch.lifecycle:livedata-core:1.1.1 (not on Maven Central). */
public interface Observer<T> {
    void onChanged(T t);
}
