// Stand-in for the property framework of the platform, which is not part of these sources (see README): a plain factory of property managers.
package com.galvedor.prop;

import java.util.HashMap;
import java.util.Map;

public class PropFactory {

    private final int programType;

    /** @param programType 0 for a client, 1 for none, other values for the editor server */
    public PropFactory(int programType) {
        this.programType = programType;
    }

    public int getProgramType() {
        return programType;
    }

    public Map<String, String> createClientClassNameMap(boolean editor) {
        return new HashMap<>();
    }

    public Map<String, String> createEditorServerClassNameMap() {
        return new HashMap<>();
    }

    public PropMgr createPropertyManager(int programType, Map<String, String> classNameMap) {
        return new PropMgr();
    }
}
