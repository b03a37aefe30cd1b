// Stand-in for the ad SDK's internals, which are not rebuilt here: only the members that
// TouchTracker and RejectReferenceTask call.
package com.google.android.gms.internal.ads;

import java.io.ByteArrayOutputStream;

import unnamed.SignalBuilder;

public final class zzbo {
    /** A built signal; h() is its size in bytes. */
    public static final class zza {
        public final byte[] payload;

        public zza(byte[] payload) {
            this.payload = payload;
        }

        public int h() {
            return payload.length;
        }

        /** The signal's builder: the bytes written to fields make up the signal. */
        public static class a implements SignalBuilder.Builder {
            public final ByteArrayOutputStream fields = new ByteArrayOutputStream();

            @Override
            public zza build() {
                return new zza(fields.toByteArray());
            }
        }
    }
}
