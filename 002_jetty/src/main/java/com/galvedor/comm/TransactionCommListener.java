package com.galvedor.comm;

import com.galvedor.ReadTransaction;

/**
 * The events of a {@link TransactionComm}.
 */
public interface TransactionCommListener {

    void onCommConnected(TransactionComm comm);

    /** @param compressedSize the size on the wire of a compressed message, 0 for a plain one */
    void onCommData(TransactionComm comm, ReadTransaction transaction, int compressedSize);

    void onCommHeartBeat(TransactionComm comm, long millis);

    /**
     * transactionInProcess is passed through to listeners unchanged, as in
     * IClientInstanceListener.onCommTimeout.
     */
    void onCommTimeout(TransactionComm comm, boolean transactionInProcess);

    void onCommError(TransactionComm comm, Throwable cause);

    void onCommClosing(TransactionComm comm);

    void onCommClosed(TransactionComm comm, int closeCode, String closeReason);
}
