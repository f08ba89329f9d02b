// Stand-in for the client program's result message, which is not to be had: a table name and the
// rows that a collector hands back to the client.
package com.ibm.jac;

import java.util.Vector;

public class Message {

    private final String tableName;
    private final Vector<Object> dataVector = new Vector<Object>();

    public Message(String tableName) {
        this.tableName = tableName;
    }

    public Vector getDataVector() {
        return dataVector;
    }
}
