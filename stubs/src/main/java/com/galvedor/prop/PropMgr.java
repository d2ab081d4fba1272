// Stand-in for the property framework of the platform, which is not part of these sources (see README): it has no pending changes to send, reads inbound property data off its transaction and
// switches compression on when asked.
package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

public class PropMgr {

    private IPropMgrOwner owner;
    private volatile boolean compression;

    public void setOwner(IPropMgrOwner owner) {
        this.owner = owner;
    }

    public void enableWebSocketBinaryFrameCompression() {
        compression = true;
    }

    public boolean useWebSocketBinaryFrameCompression() {
        return compression;
    }

    public ClientProps createClientRootContainer(Object parent) {
        return new ClientProps();
    }

    /** @return null: the stand-in holds no changes to send */
    public SendTransaction getSendTransaction(Object comm) {
        return null;
    }

    public void readPropMgrData(ReadTransaction transaction) {
        transaction.readBytes(transaction.getRemainingReadSize());
    }

    public void processUpdateTrans(PropCnr container, ReadTransaction transaction) {
        transaction.readBytes(transaction.getRemainingReadSize());
    }

    public void processRemoveEvent(ReadTransaction transaction) {
        transaction.readBytes(transaction.getRemainingReadSize());
    }
}
