// Stand-in for licensing.core (SDK licence library, not served): thrown when no licence is found.
package licensing.core;

public class LicenseNotFoundException extends Exception {

    public LicenseNotFoundException(String message) {
        super(message);
    }
}
