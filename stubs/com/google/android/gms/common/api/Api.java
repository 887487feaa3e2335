// Stand-in for Google Play services (base): the real library needs the Play services app on the device.
package com.google.android.gms.common.api;

/** Names an API that a GoogleApiClient is built with. */
public final class Api {
}
