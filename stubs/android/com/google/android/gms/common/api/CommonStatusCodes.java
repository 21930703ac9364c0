// Stand-in for Google Play services' CommonStatusCodes (the published value of the code used).
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int RESOLUTION_REQUIRED = 6;
}
