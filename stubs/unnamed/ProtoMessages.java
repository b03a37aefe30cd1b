// Stand-in for the ad SDK's internals, which are not rebuilt here: only the members that
// TouchTracker and RejectReferenceTask call.
package unnamed;

import com.google.android.gms.internal.ads.zzdrg;

public final class ProtoMessages {
    /** An ad request; its callers only pass it on. */
    public static final class Request {
        public static Request parse(byte[] data, SignalConfig config) throws zzdrg {
            return new Request();
        }
    }
}
