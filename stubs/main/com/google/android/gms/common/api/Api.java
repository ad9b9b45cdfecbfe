// Stand-in for Play services' com.google.android.gms.common.api.Api, because Play services'
// wearable part is not served. Only a token handed to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api<O> {
}
