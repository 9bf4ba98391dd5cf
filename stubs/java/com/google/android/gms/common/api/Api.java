// Stand-in for Google Play services base (a host program on a phone, not available here): names an
// API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
}
