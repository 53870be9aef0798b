package com.fenvozo.stovesdkcore.models;

/**
 * Optional profile part of a join (user_info); the join screens send none.
 */
public class UserInfo {

}
