package app.download;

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
    
    
}
