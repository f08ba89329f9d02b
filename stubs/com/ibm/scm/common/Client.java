// Stand-in for the client program, which is not to be had: its log and its root folder, which is
// the folder that the client runs in.
package com.ibm.scm.common;

import java.io.File;

public class Client {

    public static void log(String text) {
        System.out.println(text);
    }

    public static String getRootDirectory() {
        return new File("").getAbsolutePath();
    }
}
