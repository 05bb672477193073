/* Stand-in for the platform's repository loader exception: a loader job that failed. */
package atg.repository.loader

class LoaderException extends Exception {
    LoaderException(String message, Throwable cause) { super(message, cause) }
}
