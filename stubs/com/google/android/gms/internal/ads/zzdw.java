// Stand-in for the ad SDK's internals, which are not rebuilt here: only the members that
// TouchTracker and RejectReferenceTask call.
package com.google.android.gms.internal.ads;

/** A touch signal that could not be evaluated. */
public class zzdw extends Exception {
}
