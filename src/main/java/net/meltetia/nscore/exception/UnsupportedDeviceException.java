/*
 * Checked exception that holds only a message; LaunchScreen catches it to report an unsupported
 * device.
 */
package net.meltetia.nscore.exception;

public class UnsupportedDeviceException extends Exception {
    public UnsupportedDeviceException(String message) {
        super(message);
    }
}
