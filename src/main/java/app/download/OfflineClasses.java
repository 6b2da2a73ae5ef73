/*
 * Each public getter passes a fixed pair of class names to one shared loader and returns whichever
 * class loads, or null when neither does.
 */
package app.download;

import android.util.Log;

/**
 * Looks up activity classes by name, falling back to a second name when the first is not present.
 */
public abstract class OfflineClasses {

    /**
     * Any Throwable from the first lookup, linkage errors included, triggers the fallback. The
     * second lookup catches only Exception, so an Error raised there propagates to the caller.
     */
    private static Class loadClassOrFallback(String primaryName, String fallbackName) {
        Class clazz = null;
        try {
            clazz = Class.forName(primaryName);
        } catch (Throwable exception) {
            try {
                clazz = Class.forName(fallbackName);
            } catch (Exception exception2) {
                clazz = null;
                Log.e("OffLine", "class Not found: " + fallbackName);
            }
        }
        return clazz;
    }

    public static Class getNoteEditClass() {
        return loadClassOrFallback("it.bridelin.offline.list.NoteEdit", "it.bridelin.offline.common.list.NoteEdit");
    }

    public static Class getOfflineClass() {
        return loadClassOrFallback("it.bridelin.offline.list.OffLine", "it.bridelin.offlinepro.list.OfflineAdFree");
    }

    public static Class getViewLinkContainerClass() {
        return loadClassOrFallback("it.bridelin.offline.common.ViewLinkContainer", "it.bridelin.offline.common.ViewLink");
    }
}
