/*
 * Lets ValidListLoader ask each loaded item whether it may be shown.
 */
package com.dorrevik.android.base.data.model;

public interface Validable {
    public boolean isValid();
}
