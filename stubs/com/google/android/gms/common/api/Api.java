// Stand-in for Google Play services (not on the class path): only the members this app calls.
package com.google.android.gms.common.api;

/** Names an API that a GoogleApiClient is built with. */
public final class Api {
}
