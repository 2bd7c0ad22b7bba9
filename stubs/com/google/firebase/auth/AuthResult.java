/*
 * Stand-in for com.google.firebase.auth.AuthResult (Firebase Authentication): the result of a
 * sign-in. The app only asks whether the sign-in task succeeded.
 */
package com.google.firebase.auth;

public interface AuthResult {
}
