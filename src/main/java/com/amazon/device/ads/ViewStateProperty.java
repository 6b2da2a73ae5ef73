/*
 * Wraps an MraidView view state as a property whose describe() gives "state: '...'" with the
 * lowercased enum name.
 */
package com.amazon.device.ads;

class ViewStateProperty extends MraidProperty
{
    private final MraidView.ViewState state;
    
    ViewStateProperty(final MraidView.ViewState state) {
        this.state = state;
    }
    
    public static ViewStateProperty create(final MraidView.ViewState viewState) {
        return new ViewStateProperty(viewState);
    }
    
    @Override
    public String describe() {
        return "state: '" + this.state.toString().toLowerCase() + "'";
    }
}
