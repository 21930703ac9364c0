// Stand-in for Google Play services' Api: names an API to add to a GoogleApiClient (LocationServices.API).
package com.google.android.gms.common.api;

public final class Api {
}
