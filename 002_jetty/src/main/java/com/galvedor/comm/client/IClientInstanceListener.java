package com.galvedor.comm.client;

import com.galvedor.ReadTransaction;
import com.galvedor.comm.TransactionComm;
import com.galvedor.prop.ClientProps;

/**
 * The events of a client instance, provided by the caller.
 */
public interface IClientInstanceListener {

    /** @param level 1 for errors, 2 for warnings, 3 for information */
    boolean shouldLog(int level);

    /**
     * Unlike TransactionCommListener.onCommConnected, this one also receives the client's
     * properties along with the connection.
     */
    void onCommConnected(TransactionComm comm, ClientProps clientProps);

    void updateStates(TransactionComm comm);

    void onCommHeartBeat(TransactionComm comm, long millis);

    /**
     * Same events as TransactionCommListener, delivered to the caller's listener.
     */
    void onCommTimeout(TransactionComm comm, boolean transactionInProcess);

    void onCommError(TransactionComm comm, Throwable cause);

    void onCommClosing(TransactionComm comm);

    void onCommClosed(TransactionComm comm, int closeCode, String closeReason);

    /** Binary data that the server sent with {@code sendBinaryData}'s layout. */
    void onBinaryData(int msgCode, String id, byte[] bytes);

    /** @return whether the transaction of this code was processed */
    boolean processTransaction(int code, ReadTransaction transaction);
}
