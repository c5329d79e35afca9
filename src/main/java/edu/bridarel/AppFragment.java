package edu.bridarel;

import android.app.Fragment;

/**
 * A page shown in DashboardActivity's display. The activity puts getTitleId in the toolbar and
 * shows the back arrow when hasBackButton is true.
 */
public abstract class AppFragment extends Fragment {

    public abstract int getTitleId();

    /**
     * Every page but a tab's root page can go back.
     */
    public boolean hasBackButton() {
        return true;
    }
}
