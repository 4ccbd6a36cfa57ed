/*
 * Error body model that holds a string code and possibly a nested error of the same type.
 */
package com.calmevel.morespace.network.koalahttp;

public class KoalaError {
    public KoalaError error;
    public String code;

    public KoalaError() {

    }

    public KoalaError(String code)
    {
        this.code = code;
    }
}
