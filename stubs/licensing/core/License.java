// Stand-in for licensing.core (SDK licence library, not served): a licence that can never be
// made and would fail every check.
package licensing.core;

public final class License {

    private License() {
    }

    public String getPackageName() {
        return "";
    }

    public boolean isInvalid() {
        return true;
    }

    public boolean isSdkTooNew() {
        return true;
    }
}
