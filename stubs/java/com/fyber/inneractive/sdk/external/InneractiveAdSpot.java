// Stand-in for Digital Turbine Marketplace / Fyber (com.fyber:marketplace-sdk 8.x, an AAR not served here):
// an ad spot with its unit controllers. A request (by spot id, or a bid's markup) is answered once on the
// main looper: loaded (the spot is ready), or no-fill while InneractiveAdManager.noFill. A destroyed spot
// answers no more.
package com.fyber.inneractive.sdk.external;

import java.util.ArrayList;
import java.util.List;

public class InneractiveAdSpot {
    public final List<InneractiveUnitController> unitControllers = new ArrayList<>();
    private RequestListener listener;
    private boolean ready;
    private static int loads;

    public void addUnitController(InneractiveUnitController controller) {
        unitControllers.add(controller);
        controller.spot = this;
    }

    public InneractiveUnitController getSelectedUnitController() {
        return unitControllers.isEmpty() ? null : unitControllers.get(0);
    }

    public void setRequestListener(RequestListener listener) {
        this.listener = listener;
    }

    public void requestAd(InneractiveAdRequest request) {
        load(request.spotId);
    }

    public void loadAd(String markup) {
        load(markup);
    }

    private void load(String what) {
        ready = false;
        String creativeId = "dt-" + ++loads;
        InneractiveAdManager.post(() -> {
            RequestListener l = listener;
            if (l == null) {
                return;
            }
            if (InneractiveAdManager.noFill) {
                l.onInneractiveFailedAdRequest(this, InneractiveErrorCode.NO_FILL);
            } else {
                ready = true;
                for (InneractiveUnitController c : unitControllers) {
                    c.impressionData = new ImpressionData(creativeId);
                }
                l.onInneractiveSuccessfulAdRequest(this);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void destroy() {
        ready = false;
        listener = null;
    }

    public interface RequestListener {
        void onInneractiveSuccessfulAdRequest(InneractiveAdSpot spot);

        void onInneractiveFailedAdRequest(InneractiveAdSpot spot, InneractiveErrorCode errorCode);
    }
}
