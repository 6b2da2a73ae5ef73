/*
 * Holds a screen width and height and describes them as a nested object fragment for MRAID.
 */
package com.amazon.device.ads;

class ScreenSizeProperty extends MraidProperty
{
    private final int height;
    private final int width;
    
    ScreenSizeProperty(final int width, final int height) {
        this.width = width;
        this.height = height;
    }
    
    public static ScreenSizeProperty create(final int width, final int height) {
        return new ScreenSizeProperty(width, height);
    }
    
    @Override
    public String describe() {
        // For example, width 320 and height 480 give "screenSize: { width: 320, height: 480 }".
        return "screenSize: { width: " + this.width + ", height: " + this.height + " }";
    }
}
