// Stand-in for Play services' com.google.android.gms.common.api.Result, because Play services'
// wearable part is not served. The project reads no status, so it has no members.
package com.google.android.gms.common.api;

public interface Result {
}
