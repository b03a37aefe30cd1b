// Stand-in for the ad SDK's internals, which are not rebuilt here: only the members that
// TouchTracker and RejectReferenceTask call.
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public interface SignalProvider {
    String getSignal(Context context);

    String getSignalForView(Context context, String callerId, View view);

    String getClickSignal(Context context, String callerId, View view, Activity activity);

    void recordTouchEvent(MotionEvent event);

    void onBindView(View view);

    void simulateTouch(int x, int y, int type);
}
