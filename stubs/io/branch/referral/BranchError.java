package io.branch.referral;

/**
 * Stand-in for Branch's error (see Branch): a message and a code.
 */
public class BranchError {
    public static final int ERR_BRANCH_INVALID_REQUEST = -116;

    private final String message;
    private final int code;

    public BranchError(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public int getErrorCode() {
        return code;
    }

    @Override
    public String toString() {
        return message;
    }
}
