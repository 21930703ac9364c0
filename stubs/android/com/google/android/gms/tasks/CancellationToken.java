// Stand-in for Google Play services' CancellationToken (callers pass none; nothing here is cancelled).
package com.google.android.gms.tasks;

public abstract class CancellationToken {
}
