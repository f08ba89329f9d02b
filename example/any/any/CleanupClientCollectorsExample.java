// Example that does the client program's part: it loads the collector as the client would, prints
// what the collector describes to the client, then runs it in the current folder. execute() ends
// the JVM with System.exit(0), so the Message is printed only if it returns.
package any.any;

import com.ibm.jac.Collector;
import com.ibm.jac.Message;

import java.util.Arrays;

public class CleanupClientCollectorsExample {

    public static void main(String[] args) {
        Collector collector = new CleanupClientCollectors();
        System.out.println("Table: " + collector.getTableName());
        System.out.println("Release: " + collector.getReleaseNumber());
        System.out.println("Description: " + collector.getDescription());
        for (Object column : collector.getTableStructure())
            System.out.println("Column: " + Arrays.toString((String[]) column));
        System.out.println("Parameters: " + collector.getParameters());

        Message mess = collector.execute();
        for (Object row : mess.getDataVector())
            System.out.println(Arrays.toString((Object[]) row));
    }
}
