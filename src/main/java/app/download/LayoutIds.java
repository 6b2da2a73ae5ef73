package app.download;

import it.bridelin.offline.R;

/**
 * Array and layout resource ids.
 */
public abstract class LayoutIds {

    /**
     * Each value must equal the array id in the compiled resources. They are not final, so any
     * class can change them.
     */
    public static int depthValues = 2130903050;
    
    public static int modeValues = 2130903052;
    public static int levelValues = 2130903051;
    
    public static int qualityValues = 2130903054;

    /**
     * Names the screens read, bound to the resources that aapt builds.
     */
    public static int main = R.layout.main;
    public static int row = R.layout.row;
    public static int edittext = R.layout.edittext;
    public static int category = R.layout.category;
    public static int preference = R.layout.preference;
}
