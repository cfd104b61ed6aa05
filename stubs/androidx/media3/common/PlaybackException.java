// Stand-in for androidx.media3 (not served by the registries here): only what Pulse Radio uses.
package androidx.media3.common;

public class PlaybackException extends Exception {
    public static final int ERROR_CODE_IO_FILE_NOT_FOUND = 2005;
    public static final int ERROR_CODE_PARSING_CONTAINER_MALFORMED = 3001;

    public final int errorCode;

    public PlaybackException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * Names two codes only; the library names each of its codes.
     */
    public String getErrorCodeName() {
        if (errorCode == ERROR_CODE_IO_FILE_NOT_FOUND) return "ERROR_CODE_IO_FILE_NOT_FOUND";
        return errorCode == ERROR_CODE_PARSING_CONTAINER_MALFORMED ? "ERROR_CODE_PARSING_CONTAINER_MALFORMED" : "invalid error code";
    }
}
