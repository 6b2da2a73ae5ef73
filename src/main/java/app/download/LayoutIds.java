package app.download;

import it.bridelin.offline.R;

/**
 * Layout resource ids.
 */
public abstract class LayoutIds {

    /**
     * Each value must equal the layout id in the compiled resources. They are not final, so any
     * class can change them.
     */
    public static int layoutIdA = 2130903050;
    
    public static int layoutIdC = 2130903052;
    public static int layoutIdB = 2130903051;
    
    public static int layoutIdD = 2130903054;

    /**
     * Names the screens read, bound to the resources that aapt builds.
     */
    public static int main = R.layout.main;
    public static int row = R.layout.row;
    public static int edittext = R.layout.edittext;
    public static int category = R.layout.category;
    public static int preference = R.layout.preference;
    public static int depthValues = R.array.depthValues;
    public static int levelValues = R.array.levelValues;
    public static int modeValues = R.array.modeValues;
    public static int qualityValues = R.array.qualityValues;
}
