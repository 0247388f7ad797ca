/*
 * Receives each new value of the user's message node from the database.
 */
package de.daltanor.apps.skillderby;

public interface dbReactor {
    public void dbHasChangedMsg(String in);
}
