package com.fenvelio.sintom.bus;

/**
 * Which threads may use the bus. ANY: every thread; handlers run on the posting thread.
 */
public enum ThreadEnforcer {
    ANY
}
