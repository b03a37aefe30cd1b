// Stand-in for the ad service, which is not rebuilt here: it shows no ad. loadAdView puts an
// empty placeholder view into the given container so the screen keeps its layout.
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class AdManager {
    public View adView;

    public AdManager loadAdView(Activity activity, int containerId, String adUnitId) {
        ViewGroup container = activity.findViewById(containerId);
        adView = new View(activity);
        container.addView(adView);
        return this;
    }

    public AdManager loadAd(Activity activity, String adUnitId) {
        return this;
    }

    public void destroy() {
        if (adView != null && adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        adView = null;
    }
}
