// Stand-in for Firebase Auth: the result of a sign-in or account creation (the app reads only the task's
// success and the current user).
package com.google.firebase.auth;

public class AuthResult {
}
