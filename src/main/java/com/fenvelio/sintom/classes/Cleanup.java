package com.fenvelio.sintom.classes;

/**
 * The logout flags that MainActivity hands to the service for its cleanup (service message 28).
 */
public class Cleanup {
    public boolean clearData;
    public boolean allowStateLoss;
    public boolean useDefaultWT;
    public boolean fromLockScreen;
    public boolean autoLogout;
    public boolean noObjectScan;
}
