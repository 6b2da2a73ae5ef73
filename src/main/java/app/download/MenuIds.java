package app.download;

import it.bridelin.offline.R;

/**
 * Menu resource ids.
 */
public abstract class MenuIds {

    /**
     * Names the screens read, bound to the resources that aapt builds.
     */
    public static int offline_options = R.menu.offline_options;
}
