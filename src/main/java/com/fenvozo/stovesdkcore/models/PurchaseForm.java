package com.fenvozo.stovesdkcore.models;

/**
 * How a purchase is given: to oneself, as a gift to a member, or to a character's nickname.
 */
public enum PurchaseForm {
    Unknown, Self, Gift, GiftNick
}
