// Stand-in for the ad SDK's internals, which are not rebuilt here: only the members that
// TouchTracker and RejectReferenceTask call.
package unnamed;

import android.util.Base64;

import com.google.android.gms.internal.ads.zzbo;

/** Encodes a built signal as URL-safe Base64 text. */
public final class SignalEncoder {
    public static void initialize() {
    }

    public static String encode(zzbo.zza signal, String adUnit) {
        return Base64.encodeToString(signal.payload, Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
