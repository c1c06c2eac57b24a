/*
 * Exception that trims its own stack trace as soon as it is filled in, so a Crashlytics report
 * made from a log call starts at the caller.
 */
package no.bridadex.gobi.util.logging;

import java.util.Arrays;
import java.util.List;
import timber.log.Timber;

// Drops the leading stack frames that belong to the logging library and the tree.
class StackTrimmedException extends RuntimeException {
    public static final String libraryPackage = Timber.class.getPackage().getName();
    public static final String treeClassName = CrashlyticsTree.class.getName();

    public StackTrimmedException(String message) {
        super(message);
    }

    @Override
    public Throwable fillInStackTrace() {
        int treeIndex = 0;

        super.fillInStackTrace();
        List<StackTraceElement> stackTrace = Arrays.asList(getStackTrace());

        for (int i = 0; i < stackTrace.size(); i++) {
            String el = stackTrace.get(i).getClassName();

            // Counts only the unbroken run of leading frames from the Timber package (subpackages
            // too, via startsWith) or the tree class. For frames [timber.log frame, timber.log
            // frame, CrashlyticsTree, caller] treeIndex is 3, and if the first frame matches
            // neither, nothing is trimmed.
            if (el.startsWith(libraryPackage) || el.equals(treeClassName)) {
                treeIndex++;
            } else {
                break;
            }
        }

        StackTraceElement[] newStackTrace = new StackTraceElement[stackTrace.size() - treeIndex];
        for (int i = 0, j = treeIndex; j < stackTrace.size(); i++, j++) {
            newStackTrace[i] = stackTrace.get(j);
        }

        setStackTrace(newStackTrace);
        return this;
    }
}
