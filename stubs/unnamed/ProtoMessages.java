// Stand-in for the ad SDK's internals, which are not rebuilt here: only the members that
// TouchTracker and RejectReferenceTask call.
package unnamed;

import com.google.android.gms.internal.ads.zzdrg;

public final class ProtoMessages {
    /** An ad request, kept as the bytes it was read from. */
    public static final class Request {
        public final byte[] data;

        private Request(byte[] data) {
            this.data = data;
        }

        public static Request parse(byte[] data, SignalConfig config) throws zzdrg {
            return new Request(data.clone());
        }
    }
}
