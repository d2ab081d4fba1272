// Stand-in for the property framework of the platform, which is not part of these sources (see README): the root container of a client.
package com.galvedor.prop;

public class ClientProps extends PropCnr {

    private final ClientEnv clientEnv = new ClientEnv();

    public ClientEnv getClientEnv() {
        return clientEnv;
    }

    /** The environment variables of the client. */
    public static class ClientEnv {
        public void addSystemProperties() throws PropException {
        }
    }
}
