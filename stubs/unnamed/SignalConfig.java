// Stand-in for the ad SDK's internals, which are not rebuilt here: only the members that
// TouchTracker and RejectReferenceTask call.
package unnamed;

public final class SignalConfig {
    private static final SignalConfig CONFIG = new SignalConfig();

    public static SignalConfig getConfig() {
        return CONFIG;
    }
}
