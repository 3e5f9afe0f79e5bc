package com.teltario.robot.contentprovider.family;

/**
 * Result values for contact and family lookups
 */

public class Results {

    public enum LookupResult{
        found, notFound
    }

    /**
     * Package-private; error lets callers fall back to locally stored bindings.
     */
    enum CheckStatus{
        found, noFound, error
    }
}
