// Stand-in for Firebase Auth (sign-in service, not served): the result of a successful sign-in or
// sign-up, holding the signed-in user.
package com.google.firebase.auth;

public interface AuthResult {

    FirebaseUser getUser();
}
