package com.amazon.device.ads;

/**
 * Describes a viewable flag for MRAID as an unquoted boolean fragment.
 */
class ViewableProperty extends MraidProperty
{
    private final boolean viewable;
    
    ViewableProperty(final boolean viewable) {
        this.viewable = viewable;
    }
    
    public static ViewableProperty create(final boolean viewable) {
        return new ViewableProperty(viewable);
    }
    
    @Override
    public String describe() {
        final StringBuilder sb = new StringBuilder();
        sb.append("viewable: ");
        String s;
        // The output is "viewable: true" or "viewable: false", with no quotes, unlike the
        // enum-based properties.
        if (this.viewable) {
            s = "true";
        }
        else {
            s = "false";
        }
        return sb.append(s).toString();
    }
}
