/*
 * Account, login-state, message-listener and score operations, implemented on Android by
 * androiddbconn.
 */
package de.daltanor.apps.skillderby;

public interface dbconn {
    void signIn(String mymail,String mypass);
    boolean isLoggedIn();
    void createUser(String mymail,String mypass);
    void createListener(dbReactor reactor);
    void logOut();
    void submitScore(String userID, int points);
}
