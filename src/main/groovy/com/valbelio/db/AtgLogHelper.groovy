/*
 * Log helper for the glasir.db code: writes each message with its level to the stream it was
 * made with, so that a later System.out (such as a CustomOut over this helper) cannot loop back
 * into it. Debug messages are written only while loggingDebug is set.
 */
package com.valbelio.db

class AtgLogHelper {

    final PrintStream out
    boolean loggingDebug

    AtgLogHelper(PrintStream out = System.out) {
        this.out = out
    }

    void info(Object message) {
        log('info', message)
    }

    void debug(Object message) {
        if (loggingDebug) {
            log('debug', message)
        }
    }

    void warning(Object message) {
        log('warning', message)
    }

    void error(Object message) {
        log('error', message)
    }

    private void log(String level, Object message) {
        out.println("**** ${level}\t${message}")
    }
}
