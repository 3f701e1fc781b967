// Stand-in for licensing.core (SDK licence library, not served): thrown for an expired licence
// (never, since no licence is ever found).
package licensing.core;

public class LicenseExpiredException extends Exception {

    public LicenseExpiredException(String message) {
        super(message);
    }
}
