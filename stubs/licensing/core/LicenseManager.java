// Stand-in for licensing.core (SDK licence library, not served): it always refuses, as no licence
// is ever found.
package licensing.core;

import android.content.Context;

public final class LicenseManager {

    private static final LicenseManager instance = new LicenseManager();

    private LicenseManager() {
    }

    public static LicenseManager getInstance() {
        return instance;
    }

    /**
     * Always throws LicenseNotFoundException.
     */
    public License loadLicense(Context context) throws LicenseNotFoundException, LicenseExpiredException {
        throw new LicenseNotFoundException("No license found");
    }
}
