// Stand-in (stubs/): small working replacement for an android.arch class that the support aars need and no registry serves.
package android.arch.lifecycle;

import android.app.Application;

/** Stand-in for android.arch.lifecycle:viewmodel:1.1.1 (not on Maven Central). */
public class AndroidViewModel extends ViewModel {
    private final Application mApplication;

    public AndroidViewModel(Application application) {
        mApplication = application;
    }

    @SuppressWarnings("unchecked")
    public <T extends Application> T getApplication() {
        return (T) mApplication;
    }
}
