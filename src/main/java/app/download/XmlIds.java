package app.download;

import it.bridelin.offline.R;

/**
 * Xml resource ids.
 */
public abstract class XmlIds {

    /**
     * Names the screens read, bound to the resources that aapt builds.
     */
    public static int preference = R.xml.preference;
}
