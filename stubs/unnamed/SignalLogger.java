// Stand-in for the ad SDK's internals, which are not rebuilt here: only the members that
// TouchTracker and RejectReferenceTask call.
package unnamed;

/** Receives an event code, a second code, the elapsed milliseconds and a kind. */
public interface SignalLogger {
    void log(int code, int detail, long elapsedMillis, String kind);

    void log(int code, int detail, long elapsedMillis, String kind, Exception error);
}
