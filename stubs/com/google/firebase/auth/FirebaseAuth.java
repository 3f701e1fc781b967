// Stand-in for Firebase Auth (sign-in service, not served): e-mail and password accounts kept in
// memory for the life of the process. Results come as finished Tasks of the real
// play-services-tasks. Reset e-mails cannot be sent, so the reset link is written to the log
// (tag "FirebaseAuth").
package com.google.firebase.auth;

import android.util.Log;
import android.util.Patterns;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each call finishes all its checks, state changes and listener calls before it returns its Task,
 * so no result is ever pending. Unlike the library, a failure carries a plain Exception whose
 * message is the library's text, not a FirebaseAuthException subclass.
 */
public class FirebaseAuth {

    /**
     * Called with this FirebaseAuth when the listener is added, and after every sign-in and
     * sign-out, on the thread that made the change.
     */
    public interface AuthStateListener {
        /**
         * The library posts this callback to the main thread, but nothing here switches threads.
         */
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    private static final String TAG = "FirebaseAuth";
    private static final String RESET_LINK = "https://broadcastme.example/reset?mode=resetPassword&oobCode=";
    private static final int MIN_PASSWORD_LENGTH = 6;

    private static final String ERROR_NO_USER = "There is no user record corresponding to this identifier.";
    private static final String ERROR_WRONG_PASSWORD = "The password is invalid.";
    private static final String ERROR_EMAIL_IN_USE = "The email address is already in use by another account.";
    private static final String ERROR_BAD_EMAIL = "The email address is badly formatted.";
    private static final String ERROR_WEAK_PASSWORD = "The given password is invalid. [ Password should be at least 6 characters ]";
    private static final String ERROR_INVALID_CODE = "The action code is invalid.";

    private static final FirebaseAuth instance = new FirebaseAuth();

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, FirebaseUser> users = new HashMap<>();
    /** Reset code -> e-mail; a code is removed when used. */
    private final Map<String, String> resetCodes = new HashMap<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /**
     * Null when signed out.
     */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        synchronized (this) {
            currentUser = null;
        }
        notifyListeners();
    }

    public void addAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.add(listener);
        listener.onAuthStateChanged(this);
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.remove(listener);
    }

    @NonNull
    public Task<AuthResult> signInWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        final FirebaseUser user;
        synchronized (this) {
            // An empty or null e-mail here ends as a failed Task with the bad-format message, and
            // so does an empty password at sign-up, where the library throws
            // IllegalArgumentException before any Task is made.
            String key = normalize(email);
            if (!isWellFormed(key)) {
                return Tasks.forException(new Exception(ERROR_BAD_EMAIL));
            }
            if (!passwords.containsKey(key)) {
                return Tasks.forException(new Exception(ERROR_NO_USER));
            }
            if (!passwords.get(key).equals(password)) {
                return Tasks.forException(new Exception(ERROR_WRONG_PASSWORD));
            }
            user = users.get(key);
            currentUser = user;
        }
        notifyListeners();
        return Tasks.forResult(result(user));
    }

    /**
     * Creating an account also signs it in.
     */
    @NonNull
    public Task<AuthResult> createUserWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        final FirebaseUser user;
        synchronized (this) {
            String key = normalize(email);
            if (!isWellFormed(key)) {
                return Tasks.forException(new Exception(ERROR_BAD_EMAIL));
            }
            if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
                return Tasks.forException(new Exception(ERROR_WEAK_PASSWORD));
            }
            if (passwords.containsKey(key)) {
                return Tasks.forException(new Exception(ERROR_EMAIL_IN_USE));
            }
            user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), key);
            passwords.put(key, password);
            users.put(key, user);
            currentUser = user;
        }
        notifyListeners();
        return Tasks.forResult(result(user));
    }

    /**
     * Makes a single-use reset code for a known account and logs the reset link.
     */
    @NonNull
    public Task<Void> sendPasswordResetEmail(@NonNull String email) {
        String key = normalize(email);
        String code;
        synchronized (this) {
            if (!isWellFormed(key)) {
                return Tasks.forException(new Exception(ERROR_BAD_EMAIL));
            }
            if (!passwords.containsKey(key)) {
                return Tasks.forException(new Exception(ERROR_NO_USER));
            }
            code = newCode();
            resetCodes.put(code, key);
        }
        Log.i(TAG, "Password reset link for " + key + ": " + RESET_LINK + code);
        return Tasks.forResult(null);
    }

    /**
     * Sets the new password of the account the code was made for. A code works only once; a
     * rejected password leaves the code usable.
     */
    @NonNull
    public synchronized Task<Void> confirmPasswordReset(@NonNull String code, @NonNull String newPassword) {
        if (code == null || !resetCodes.containsKey(code)) {
            return Tasks.forException(new Exception(ERROR_INVALID_CODE));
        }
        if (newPassword == null || newPassword.length() < MIN_PASSWORD_LENGTH) {
            return Tasks.forException(new Exception(ERROR_WEAK_PASSWORD));
        }
        String key = resetCodes.remove(code);
        passwords.put(key, newPassword);
        return Tasks.forResult(null);
    }

    private void notifyListeners() {
        for (AuthStateListener listener : listeners) {
            listener.onAuthStateChanged(this);
        }
    }

    private static String normalize(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean isWellFormed(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private String newCode() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder code = new StringBuilder();
        for (byte b : bytes) {
            code.append(String.format(Locale.US, "%02x", b));
        }
        return code.toString();
    }

    private static AuthResult result(final FirebaseUser user) {
        return new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        };
    }
}
