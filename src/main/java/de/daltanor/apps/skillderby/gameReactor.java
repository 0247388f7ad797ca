/*
 * Callback through which an implementer is told the back key was pressed.
 */
package de.daltanor.apps.skillderby;

public interface gameReactor {
    public void backKey();
}
