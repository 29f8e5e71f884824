/*
 * Handles the two buttons of the walk gift alert for a GomcWalkFragment. Cancel shows the walk
 * gift bar and OK opens the gift form and hides the bar; both record WALK_GIFT_ALERT_SHOWN as
 * true.
 */
package com.dorledor.global.fragments;

import com.dorledor.global.interfaces.AlertCallback;
import com.dorledor.global.utils.CatwalkApplication;
import com.dorledor.global.utils.SharedPreferenceHelper;

class WalkGiftAlertCallback implements AlertCallback{

    /**
     * Kept to reach the fragment's menu communicator, and, on the positive path, its activity as
     * the preference context.
     */
    final GomcWalkFragment walkFragment;

    WalkGiftAlertCallback(GomcWalkFragment walkFragment) {
        this.walkFragment = walkFragment;
    }

    @Override
    public void onNegativeCallback() {
        this.walkFragment.menuActivityCommunicator.showWalkGiftBar(FillInTheFormWalkGiftFragment.class);
        SharedPreferenceHelper
                .storeBooleanInPreference(CatwalkApplication.getActivity(), "WALK_GIFT_ALERT_SHOWN", true);
    }

    @Override
    public void onPositiveCallback() {
        CatwalkApplication.getMenuActivityCommunicator().setContent(FillInTheFormWalkGiftFragment.class, false, null, true);
        this.walkFragment.menuActivityCommunicator.hideWalkGiftBar();
        SharedPreferenceHelper
                .storeBooleanInPreference(this.walkFragment.getActivity(), "WALK_GIFT_ALERT_SHOWN", true);
    }
}
