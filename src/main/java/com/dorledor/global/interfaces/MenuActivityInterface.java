/*
 * Contract the screens use to drive the menu activity: switching the content fragment, going home,
 * opening URLs, and showing or hiding the blue bar, gift and like bars, error views, progress bar
 * and HH icon. MenuItemIdentifier ties each drawer entry to a group and child position; entries
 * whose child is -1 are addressed by their group alone.
 */
package com.dorledor.global.interfaces;

import android.os.Bundle;

import com.dorledor.global.fragments.BaseFragment;
import com.dorledor.global.fragments.MenuFragment;

/**
 * What the screens ask of the menu activity
 */
public interface MenuActivityInterface {

    /**
     * Drawer entries: group and child position as MenuFragment.update() builds the menu
     */
    enum MenuItemIdentifier {
        /**
         * These numbers must follow the order in which MenuFragment builds the drawer; inserting a
         * group there shifts every later groupPosition.
         */
        HOME(1, -1),
        TIMS_START_ACTIVITY(2, 0),
        /**
         * START_ACTIVITY, CATWALK_GALLERY and HISTORY share group 3 and differ only in child 0, 1
         * and 2.
         */
        START_ACTIVITY(3, 0),
        CATWALK_GALLERY(3, 1),
        HISTORY(3, 2),
        SHOP_ONLINE(6, -1),
        STORE_FINDER(7, -1),
        TECH_CLINIC(9, -1),
        LOGIN(11, -1);

        public final int groupPosition;
        public final int childPosition;

        MenuItemIdentifier(int groupPosition, int childPosition) {
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
        }
    }

    void updateDuelingState();

    void showAlertDialog(String title, String desc, int buttonTitle);

    /**
     * The three overloads differ only in trailing flags; what the shorter ones default to is left
     * to the implementing activity.
     */
    void setContent(Class<? extends BaseFragment> cls, boolean fromTIMS, Bundle args);

    void setContent(Class<? extends BaseFragment> cls, boolean fromTIMS, Bundle args, boolean addToBackStack);

    void setContent(Class<? extends BaseFragment> cls, boolean fromTIMS, Bundle args, boolean addToBackStack, boolean clearAfter);

    void showHHIcon();

    void hideHHIcon();

    void showHomeFragment();

    MenuFragment getMenuFragment();

    /**
     * The url and target come, for example, from a SpecialItem tapped in SpecialsFragment.
     */
    void openUrl(String url, String target);

    void showBlueBar(String text, Class contentClass);

    void hideBlueBar();

    void showActivityError(String title, String message, boolean force);

    void hideActivityError();

    void showConnectionError(String title, String message);

    void hideConnectionError();

    void showWalkGiftBar(Class contentClass);

    void hideWalkGiftBar();

    void showLikePictureBar(String text, Class contentClass);

    void hideLikePictureBar();

    void showProgressBar(String text);

    void hideProgressBar();
}
