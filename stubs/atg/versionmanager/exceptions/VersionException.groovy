/* Stand-in for the platform's version manager exception. */
package atg.versionmanager.exceptions

class VersionException extends Exception {
    VersionException(String message) { super(message) }
}
