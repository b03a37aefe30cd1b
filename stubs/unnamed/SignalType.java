// Stand-in for the ad SDK's internals, which are not rebuilt here: only the members that
// TouchTracker and RejectReferenceTask call.
package unnamed;

public final class SignalType {
    public static final int DEFAULT = 0;
    public static final int VIEW = 1;
    public static final int ACTIVITY = 2;
}
