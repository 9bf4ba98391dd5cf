// Stand-in for Google Play services base (a host program on a phone, not available here): the
// outcome of a failed connection; the stand-in client never fails.
package com.google.android.gms.common;

public final class ConnectionResult {
}
