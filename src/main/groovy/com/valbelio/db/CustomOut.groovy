/*
 * Routes println(String) text to the log helper's info level, while other PrintStream writes go to
 * the NullStream passed to super.
 */
package com.valbelio.db

class CustomOut extends PrintStream {

    PrintStream oldOut
    AtgLogHelper logHelper

    public CustomOut(PrintStream oldOut, AtgLogHelper logHelper) {
        super(new NullStream())
        this.oldOut = oldOut
        this.logHelper = logHelper
    }

    // Lines go to the log helper instead of the underlying stream
    @Override
    public void println(String x) {
        // With a null logHelper, the ?. operator skips the call and the line is dropped.
        logHelper?.info(x)
    }

}
