package any.any;

import com.ibm.jac.Collector;
import com.ibm.jac.Message;
import com.ibm.scm.common.Client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * Collector used to clean up client.
 * <BR><BR> 
 * Performs the following:
 * <BR> 
 * - Removes collector jar files from collectors dir
 * <BR>
 * - Removes scripts from scripts dir
 * <BR>
 * - Removes schedule files from schedules dir
 * <BR>
 * - Creates a startup script and exits the client
 * <BR><BR>
 * The startup script is created in the current directory and is named scmstartup.bat or scmstartup.sh.
 */
public class CleanupClientCollectors extends Collector {

    // Startup script to handle the cleanup
    private static final String WIN_STARTUP_SCRIPT = "scmstartup.bat";
    private static final String UX_STARTUP_SCRIPT = "./scmstartup.sh";
    private static final String CLEANUP_LOG = "cleanclientcollectors.log";

    /**
     * Standard Collector interface method to get the collector name
     * 
     * @return a String value
     */
    public String getTableName() {
        return "CLEANUP_COLLECTORS";
    }

    /**
     * Standard Collector interface method to get the collector structure
     * 
     * @return a Vector value
     */
    public Vector getTableStructure() {
        Vector<String[]> v = new Vector<String[]>();

        // Each entry is {column name, width, ""}, in the same order as the row arrays built by
        // cleanDirectory.
        v.addElement(new String[]{"PATH", "250", ""});
        v.addElement(new String[]{"FILENAME", "3900", ""});
        v.addElement(new String[]{"REMOVED", "3", ""});

        return v;
    }

    /**
     * Standard Collector interface method to get parameters
     * 
     * @return a Vector value
     */
    public Vector getParameters() {
        return new Vector<Object>();
    }

    /**
     * Standard Collector interface method to get the release Number
     * 
     * @return a integer value
     */
    public int getReleaseNumber() {
        return 2;
    }

    /**
     * Standard Collector interface method to get the description
     * 
     * @return a String value
     */
    public String getDescription() {
        return "Deletes all: collectors, scripts  and schedules from client.";
    }

    /**
     * Recursively deletes the contents of the given directory and reports each entry.
     * 
     */
    private Vector cleanDirectory(File f) {
        Vector<String[]> filesDeleted = new Vector<String[]>();
        try
        {
            // listFiles returns null if f is not a readable directory. The .length access then
            // throws, and the catch below reports it as a single row.
            File fileList[] = f.listFiles();
            File tmpFile;
            Vector vTmpFile;
            log("Processing " + fileList.length + " files.");

            for (int i = 0; i < fileList.length; i++) {
                // Process the file
                log("Processing " + " file: " + fileList[i]);

                if (fileList[i].isDirectory() == true) {
                    // clean the subdirectory
                    log("File is a directory: " + fileList[i]);
                    tmpFile = fileList[i];
                    // The subdirectory is emptied first because File.delete fails on a non-empty
                    // directory.
                    vTmpFile = cleanDirectory(fileList[i]);
                    int sz = vTmpFile.size();
                    for (int j = 0; j < sz; j++)
                        filesDeleted.addElement((String[]) vTmpFile.elementAt(j));
                    vTmpFile = null;
                    // remove the subdir
                    log("Attempting to delete subdir: " + tmpFile);
                    // A directory that is not writable is reported "no" without any delete
                    // attempt.
                    if (tmpFile != null && tmpFile.canWrite() && true == tmpFile.delete())
                    {
                        filesDeleted.addElement(new String[]{tmpFile.getAbsolutePath(), tmpFile.getName(), "yes"});
                        log("Removed subdir: " + tmpFile);
                    }
                    else
                    {
                        filesDeleted.addElement(new String[]{tmpFile.getAbsolutePath(), tmpFile.getName(), "no"});
                        log("Could not removed subdir: " + tmpFile);
                    }
                    tmpFile = null;
                }
                else
                {
                    // NOT a subdirectory
                    log("File is a regular file: " + fileList[i]);

                    // Skip the cleanup class itself
                    if (false == fileList[i].getName().toUpperCase().equals("CLEANUPCLIENTCOLLECTORS.CLASS"))
                    {
                        // Delete the file
                        log("Attempting to delete file: " + fileList[i]);

                        boolean bResult = fileList[i].delete();
                        if (bResult == true)
                        {
                            filesDeleted.addElement(new String[]{fileList[i].getAbsolutePath(),
                                fileList[i].getName(),
                                "yes"});
                            log("File was deleted: " + fileList[i]);
                        }
                        else
                        {
                            filesDeleted.addElement(new String[]{fileList[i].getAbsolutePath(),
                                fileList[i].getName(),
                                "no"});
                            log("File could not be deleted: " + fileList[i]);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            log("Exiting due to unrecoverable error. " + e.toString());
            filesDeleted.addElement(new String[]{e.toString(), "", ""});
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            log("Exiting due to unrecoverable error. " + e.toString());
            System.out.println(e);
            filesDeleted.addElement(new String[]{e.toString(), "", ""});
        }
        return filesDeleted;
    }

    /**
     * The file is opened in append mode and closed for every line, so each line is on disk before
     * System.exit. Failures go to Client.log and are never thrown.
     */
    private void log(String logtext) {
        try {
            FileOutputStream log_fos = new FileOutputStream(CLEANUP_LOG, true);
            PrintWriter pw = new PrintWriter(log_fos);
            pw.println(logtext);
            pw.close();
        } catch (Exception e) {
            Client.log(e.toString());
            e.printStackTrace();
        }
    }

    /**
     * The script needs u+x to be run directly. /usr/bin/chmod is tried before /bin/chmod. If
     * neither exists, nothing happens and no error is raised. exec does not wait for chmod to
     * finish.
     */
    private void make_executable(String filename) throws IOException {
        File usrBinChmod = new File("/usr/bin/chmod");
        File script = new File(filename);
        if (usrBinChmod.exists())
            Runtime.getRuntime().exec(new String[]{"/usr/bin/chmod", "u+x", script.getAbsolutePath()});
        else
        if (new File("/bin/chmod").exists())
            Runtime.getRuntime().exec(new String[]{"/bin/chmod", "u+x", script.getAbsolutePath()});
    }

    private void createStartupScript() {
        String rootDirectory = ".";
        String startupFileName = "";
        try
        {
            rootDirectory = Client.getRootDirectory();
        }
        catch (Throwable t)
        {
            rootDirectory = ".";
        }

        String OSNAME = "";
        String OS = System.getProperty("os.name", "undef");
        if (OS.toLowerCase().startsWith("windows"))
        {
            OSNAME = "win";
            startupFileName = WIN_STARTUP_SCRIPT;
        }
        else
        {
            //assume it looks like Linux or Unix
            OSNAME = "ux";
            // With the "./" prefix the rename target becomes "./scmstartup.sh.RAN", still in the
            // current directory.
            startupFileName = UX_STARTUP_SCRIPT;
        }

        // Write the startup script
        FileOutputStream s_fos = null;

        try
        {
            s_fos = new FileOutputStream(startupFileName, true);
            PrintWriter pw = new PrintWriter(s_fos);
            // The == comparison holds because OSNAME was assigned one of these same string
            // literals above, and identical literals are interned.
            if (OSNAME == "ux") {
                pw.println("#!/bin/sh\n\n");
                // A leftover .RAN file is removed first so that the rename at the end can take its
                // name. The rename means the script does its cleanup once per creation.
                pw.println("if [ -f " + startupFileName + ".RAN" + " ]; then");
                pw.println("rm " + startupFileName + ".RAN");
                pw.println("fi");
                // rootDirectory is "." if asking the client for it threw.
                pw.println("rm " + rootDirectory + "/collectors/*jar");
                pw.println("rm -r " + rootDirectory + "/scripts/*");
                pw.println("mv " + startupFileName + " " + startupFileName + ".RAN");
                pw.println("exit");
            }

            if (OSNAME == "win") {
                pw.println("DEL " + startupFileName + ".RAN");
                pw.println("DEL " + rootDirectory + "\\collectors\\*.jar /Q");
                pw.println("DEL " + rootDirectory + "\\scripts\\*.* /S /Q");
                pw.println("REN " + startupFileName + " " + startupFileName + ".RAN");
                pw.println("exit");
            }

            pw.close();

            if (OSNAME == "ux")
                // Make scripts executable
                make_executable(startupFileName);

        }
        catch (Exception e)
        {
            log(e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Runs the collector.
     * 
     * @return a Message value
     */
    public Message execute() {

        // Instantiate a Message object for returning the result to the server
        Message mess = new Message(getTableName());

        try
        {
            // The first data row repeats the column names. Each later row is {absolute path, name,
            // "yes"/"no"}.
            mess.getDataVector().addElement(new String[]{"PATH", "FILENAME", "REMOVED"});

            // Directories relative to the current directory
            // These paths are relative to the working directory, while the startup script uses the
            // client root directory.
            File collectors = new File("collectors");
            File scripts = new File("scripts");
            File schedules = new File("schedules");

            // Before we start, delete the cleanclientcollectors.log if it exists
            File logFile = new File(CLEANUP_LOG);
            // The old log is removed before the first log call so that this run's log starts
            // empty.
            if (true == logFile.exists())
                logFile.delete();

            if (true == collectors.exists())
            {
                log("Cleaning collector jar files.\n");
                Vector vTmpFile = cleanDirectory(collectors);
                int sz = vTmpFile.size();
                for (int j = 0; j < sz; j++)
                    mess.getDataVector().addElement(vTmpFile.elementAt(j));
                vTmpFile = null;
            }
            else
                mess.getDataVector().addElement(new String[]{collectors.getAbsolutePath(), collectors.getName(), "???"});

            if (true == scripts.exists())
            {
                log("Cleaning collector script files.\n");
                Vector vTmpFile = cleanDirectory(scripts);
                int sz = vTmpFile.size();
                for (int j = 0; j < sz; j++)
                    mess.getDataVector().addElement(vTmpFile.elementAt(j));
                vTmpFile = null;
            }

            if (true == schedules.exists())
            {
                log("Cleaning collector schedules files.\n");
                Vector vTmpFile = cleanDirectory(schedules);
                int sz = vTmpFile.size();
                for (int j = 0; j < sz; j++)
                    mess.getDataVector().addElement(vTmpFile.elementAt(j));
                vTmpFile = null;
            }

            // create the script
            createStartupScript();

            // exit the client
            Client.log("Collectors removed.");
            Client.log("Restarting Client.");
            // System.exit does not return normally, so the rows gathered above are not sent from
            // this path. If the exit is refused, the resulting SecurityException is caught below
            // and turned into an error message instead.
            System.exit(0);

        }
        catch (Exception e)
        {

            log(e.toString());
            e.printStackTrace();

            // catch error, return it in the error column
            return errorMessage(e.toString());

        }

        return mess;

    }

}
