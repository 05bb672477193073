/*
 * Checked exception that carries only a caller-supplied message about an absent pre condition.
 */
package com.valbelio.db

/**
 * Exception signalling that a pre condition is missing.
 */
class MissingPreCondition extends Exception {
    MissingPreCondition(String message) {
        super(message)
    }
}
