/*
 * Checked exception that carries, as its cause, what made a billboard call fail.
 */
package com.tapsdk.billboard.exceptions;

public class TapBillboardException extends Exception {

    public TapBillboardException(Throwable cause) {
        super(cause);
    }
}
