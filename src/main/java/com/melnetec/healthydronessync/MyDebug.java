package com.melnetec.healthydronessync;

/* Contains a shared value to turn on or off the 'log' calls.
 */
public class MyDebug {
/**
 * The compile-time switch for the log calls.
 */
static final boolean LOG = false;
}
