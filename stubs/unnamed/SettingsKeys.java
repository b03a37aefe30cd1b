// Stand-in for the ad SDK's internals, which are not rebuilt here: only the members that
// TouchTracker and RejectReferenceTask call.
package unnamed;

public final class SettingsKeys {
    public static final String UI_THREAD_CHECK = "ads.ui_thread_check";
    public static final String TIMING_ENABLED = "ads.timing_enabled";
    public static final String ENCODER_FLAG = "ads.encoder_flag";
    public static final String RECYCLE_EVENTS = "ads.recycle_events";
}
