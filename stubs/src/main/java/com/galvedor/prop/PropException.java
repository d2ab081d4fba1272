// Stand-in for the property framework of the platform, which is not part of these sources (see README): a failure of the property framework.
package com.galvedor.prop;

public class PropException extends Exception {

    private static final long serialVersionUID = 1L;

    public PropException(String message) {
        super(message);
    }
}
