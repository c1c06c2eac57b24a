/*
 * Immutable result holding a name, an int code, a status from three values and a message; only
 * name and status are exposed by getters.
 */
package no.bridadex.gobi.storage;

public class LoadResult {

    private final String name;
    private final int code;
    private final LoadStatus status;
    private final String message;

    public LoadResult(String name, int code, LoadStatus status, String message) {
        this.name = name;
        this.code = code;
        this.status = status;
        this.message = message;
    }

    public String getName() {
        return name;
    }

    public LoadStatus getStatus() {
        return status;
    }

    public enum LoadStatus {
        CREATED,
        ALREADY_EXISTS,
        NETWORK_FAILURE
    }
}
