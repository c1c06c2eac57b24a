/*
 * Base type for module-loading outcomes; ErrorResult carries an integer failure code.
 */
package no.bridadex.gobi.sdk.media.modules;

public abstract class ModuleLoadResult {

    public static final class ErrorResult extends ModuleLoadResult {
        public final int code;

        ErrorResult(int code) {
            this.code = code;
        }
    }
}
