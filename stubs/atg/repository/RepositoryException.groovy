/* Stand-in for the platform's repository exception. */
package atg.repository

class RepositoryException extends Exception {
    RepositoryException(String message) { super(message) }
    RepositoryException(String message, Throwable cause) { super(message, cause) }
}
