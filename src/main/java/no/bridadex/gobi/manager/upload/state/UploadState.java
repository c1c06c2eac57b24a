package no.bridadex.gobi.manager.upload.state;

public enum UploadState {
    /**
     * When there is some background-work done before uploading is ready.
     */
    PROCESSING,
    /**
     * These are states while work is in progress; no finished state is listed.
     */
    UPLOADING,
    FAILED_RETRY_PENDING,
    FAILED_RETRYING
}
