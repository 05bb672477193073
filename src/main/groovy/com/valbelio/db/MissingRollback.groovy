/*
 * Checked exception that carries only a caller-supplied message about an absent rollback.
 */
package com.valbelio.db

/**
 * Exception signalling that a rollback is missing.
 */
class MissingRollback extends Exception {
    MissingRollback(String message) {
        super(message)
    }
}
