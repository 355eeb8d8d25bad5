/*
 * Declares one method, isSecure(), for types with a secure flag.
 */
package com.allerio.android.config;

public interface EGConfigurable {
    public boolean isSecure();
}
