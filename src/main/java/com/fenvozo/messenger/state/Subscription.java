/*
 * Six subscription states as plain constants, with no numbers attached.
 */
package com.fenvozo.messenger.state;

public enum Subscription {
    unknown, none, to, from, both, remove
}
