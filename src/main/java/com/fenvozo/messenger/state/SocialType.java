/*
 * Three social sources as plain constants, with no numbers or behaviour of their own.
 */
package com.fenvozo.messenger.state;

public enum SocialType {
    FACEBOOK, CONTACT, MESSENGER
}
