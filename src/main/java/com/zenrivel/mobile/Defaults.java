/*
 * Holds shared constant defaults: a null Integer and Boolean.FALSE.
 */
package com.zenrivel.mobile;

public final class Defaults {

    public static final Integer DEFAULT_NUMBER = null;
    public static final Boolean DEFAULT_FLAG = Boolean.FALSE;
}
