/*
 * Wraps an MraidView placement type as an MraidProperty whose describe() gives a "placementType:
 * '...'" fragment built from the enum's lowercased toString().
 */
package com.amazon.device.ads;

class PlacementTypeProperty extends MraidProperty
{
    private final MraidView.PlacementType placementType;
    
    PlacementTypeProperty(final MraidView.PlacementType placementType) {
        this.placementType = placementType;
    }
    
    public static PlacementTypeProperty create(final MraidView.PlacementType placementType) {
        return new PlacementTypeProperty(placementType);
    }
    
    @Override
    public String describe() {
        // toLowerCase() without arguments follows the default locale.
        return "placementType: '" + this.placementType.toString().toLowerCase() + "'";
    }
}
