// Stand-in for the UI scheme settings of the property framework, which is not part of these
// sources (see README).
package com.galvedor.prop.ui.device;

public final class UISchemes {

    private UISchemes() {}

    /** The UI modes value of the modes bits, as text. */
    public static String modesValue(int modes) {
        return Integer.toString(modes);
    }
}
