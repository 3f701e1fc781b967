// Stand-in for a firebase-auth internal (zzafg, a marker type passed to the l1 and k1
// constructors, which do not keep it; callers pass null).
package com.google.android.gms.internal.firebase_auth_api;

final class zzafg {

    private zzafg() {
    }
}
