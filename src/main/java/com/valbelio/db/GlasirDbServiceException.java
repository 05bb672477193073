package com.valbelio.db;

/**
 * Exception thrown by the Glasir DB Service.
 * 
 *
 */
public class GlasirDbServiceException extends Exception {
    /**
     * Checked exception: callers must catch or declare it; carries only a message.
     */
    public GlasirDbServiceException(String message) {
        super(message);
    }
}
