package com.google.android.gms.b;

/**
 * One pass over a shared state. Callers in this package hold the passes as this type and run them
 * one after another on the same state.
 */
interface h {
    void ʿﹶ(byte[] input, byte[] output);
}
