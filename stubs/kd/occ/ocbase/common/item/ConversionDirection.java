// Small working replacement of the OCC base module: the directions of quantity conversion of an item.
package kd.occ.ocbase.common.item;

/** Values are those stored in ocdbd_iteminfo.conversionfor. */
public enum ConversionDirection {
    /** "A": both ways, quantity <-> auxiliary quantity. */
    FOR_EACH("A"),
    /** "B": quantity -> auxiliary quantity only. */
    FOR_ASSISTUNIT("B"),
    /** "C": auxiliary quantity -> quantity only. */
    FOR_MWASUREUNIT("C");

    private final String conversionFor;

    ConversionDirection(String conversionFor) {
        this.conversionFor = conversionFor;
    }

    public String getConversionFor() {
        return conversionFor;
    }
}
