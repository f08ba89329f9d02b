// Stand-in for the client program's collector base class, which is not to be had. It holds only
// the members that the client and CleanupClientCollectors use.
package com.ibm.jac;

import java.util.Vector;

public abstract class Collector {

    public abstract String getTableName();

    public abstract Vector getTableStructure();

    public abstract Vector getParameters();

    public abstract int getReleaseNumber();

    public abstract String getDescription();

    public abstract Message execute();

    /** A Message of this collector's table whose only row carries the error text. */
    protected Message errorMessage(String text) {
        Message mess = new Message(getTableName());
        mess.getDataVector().addElement(new String[]{text});
        return mess;
    }
}
