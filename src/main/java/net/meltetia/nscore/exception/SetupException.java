/*
 * Checked exception that carries only a message string, with no extra fields.
 */
package net.meltetia.nscore.exception;

public class SetupException extends Exception {
    public SetupException(String message) {
        super(message);
    }
}
