/*
 * Holds a split-install manager and the application context, but module loading is switched off:
 * loadModule only logs the requested name and emits a single error result with code 5, then
 * completes.
 */
package no.bridadex.gobi.sdk.media.modules;

import android.content.Context;

import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;

import rx.Observable;
import timber.log.Timber;

public class ModuleLoader {
    protected final SplitInstallManager splitInstallManager;
    private final Context context;

    public ModuleLoader(Context context) {
        this.splitInstallManager = SplitInstallManagerFactory.create(context);
        // Keeping the application context means the loader does not hold a shorter-lived context.
        this.context = context.getApplicationContext();
    }

    /**
     * Module loading is disabled; this always emits an error result.
     */
    @Deprecated
    public Observable<ModuleLoadResult> loadModule(String moduleName) {
        Timber.i("'%s' Tried to load module '%s', but module loading is disabled", "Module loading is disabled", moduleName);
        return Observable.just(new ModuleLoadResult.ErrorResult(5));
    }
}
