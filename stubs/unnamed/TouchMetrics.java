// Stand-in for the ad SDK's internals, which are not rebuilt here: only the members that
// TouchTracker and RejectReferenceTask call.
package unnamed;

public class TouchMetrics {
    public Long primaryA;
    public Long primaryB;
    public Long secondaryA;
    public Long secondaryB;
}
