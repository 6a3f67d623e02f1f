package widget

import java.io.Closeable

object CloseableUtils {
    /** Closes the stream after a failure; a failure while closing is added to the cause as suppressed. */
    @JvmStatic
    fun closeFinally(closeable: Closeable?, cause: Throwable?) {
        if (closeable == null) return
        try {
            closeable.close()
        } catch (closeFailure: Throwable) {
            if (cause == null) throw closeFailure
            cause.addSuppressed(closeFailure)
        }
    }
}
