/*
 * Global SDK switches as mutable statics; logging and the heartbeat test start off, messenger and
 * analysis on.
 */
package com.fenvozo.stovesdkcore;

public class StoveConfig {
    public static boolean STOVE_FLAG_SHOW_LOG = false;
    public static boolean STOVE_FLAG_MESSENGER_USE = true;
    public static boolean STOVE_FLAG_ANALYSIS_USE = true;
    public static boolean STOVE_FLAG_HEARTBEAT_TEST = false;
}
