/*
 * Sets up the connection pool, recreates the example_fruit table, inserts one row on its own and
 * three more through a batch call, then prints every row in id order and the row count before
 * shutting the pool down.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vg.core.dbproxy.DbProxyASYNC;

/** Writes a few rows to TINDIDONG through DbProxyASYNC, reads them back and prints them. */
public class Example {
    public static void main(String[] args) {
        // The pool is configured before any statement runs, and it is shut down again only after
        // the last query.
        DbProxyASYNC.configureConnPool();
        DbProxyASYNC.executeUpdate("DROP TABLE IF EXISTS example_fruit", new String[0]);
        DbProxyASYNC.executeUpdate("CREATE TABLE example_fruit (id INT PRIMARY KEY, name VARCHAR(40))", new String[0]);
        DbProxyASYNC.executeUpdate("INSERT INTO example_fruit VALUES (?, ?)", new String[] {"1", "apple"});

        // Each map holds one row keyed by column name, and executeBatch reads its values in the
        // order of the column list it is given.
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        String[] names = {"banana", "cherry", "damson"};
        for (int i = 0; i < names.length; i++) {
            Map<String, String> row = new HashMap<String, String>();
            // Ids start at 2 because the apple row already holds id 1, and the primary key would
            // reject a repeated id.
            row.put("id", String.valueOf(i + 2));
            row.put("name", names[i]);
            rows.add(row);
        }
        // Three rows with a batch size of two go out as one full batch of two and a tail batch of
        // one.
        DbProxyASYNC.executeBatch("INSERT INTO example_fruit VALUES (?, ?)", Arrays.asList("id", "name"), rows, 2);

        for (Map<String, String> row : DbProxyASYNC.executeQuery("SELECT id, name FROM example_fruit ORDER BY id", new String[0])) {
            System.out.println(row.get("id") + " " + row.get("name"));
        }
        System.out.println("count: " + DbProxyASYNC.executeScalar("SELECT COUNT(*) FROM example_fruit", new String[0]));
        DbProxyASYNC.shutdownConnPool();
    }
}
