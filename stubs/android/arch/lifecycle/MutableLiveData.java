// Stand-in (stubs/): small working replacement for an android.arch class that the support aars need and no registry serves.
package android.arch.lifecycle;

/** Stand-in for android.arch.lifecycle:livedata-core:1.1.1 (not on Maven Central). */
public class MutableLiveData<T> extends LiveData<T> {
    @Override
    public void postValue(T value) {
        super.postValue(value);
    }

    @Override
    public void setValue(T value) {
        super.setValue(value);
    }
}
