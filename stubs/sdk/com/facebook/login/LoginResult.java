// Stand-in for the Facebook SDK's login result (com.facebook.login.LoginResult); the code reads
// nothing from it.
package com.facebook.login;

public class LoginResult {
}
