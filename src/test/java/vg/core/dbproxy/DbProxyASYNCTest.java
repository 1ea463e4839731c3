/*
 * Checks DbProxyASYNC against a live database. Before each test, the static configUrl and
 * isConfiged fields are reset so that configureConnPool reads the shipped file again. The
 * dbproxy_item table is then dropped and recreated, so every test starts with an empty table, and
 * the pool is shut down after each test. The tests cover reconfiguring and shutting down the pool,
 * the return values of update, query, scalar and batch calls, and debug logging.
 */
package vg.core.dbproxy;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs DbProxyASYNC against the database TINDIDONG named by the shipped conf/async_config.xml. */
public class DbProxyASYNCTest {
    /**
     * Some tests point configUrl at other files, so it is set back to this path before each
     * configure and once more after the whole class.
     */
    private static final String SHIPPED = "conf/async_config.xml";
    /**
     * Passed to statements that have no placeholders.
     */
    private static final String[] NONE = new String[0];
    /**
     * The first placeholder is id and the second is name, matching the order of the column list
     * given to executeBatch.
     */
    private static final String INSERT = "INSERT INTO dbproxy_item VALUES (?, ?)";

    /**
     * Gives each test a fresh directory that is deleted once the test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void configureFromShippedFile() {
        DbProxyASYNC.configUrl = SHIPPED;
        DbProxyASYNC.isConfiged = false;
        DbProxyASYNC.configureConnPool();
        // Asserting on setup makes an unreachable database fail here, before any test body runs.
        assertTrue(DbProxyASYNC.executeUpdate("DROP TABLE IF EXISTS dbproxy_item", NONE));
        assertTrue(DbProxyASYNC.executeUpdate("CREATE TABLE dbproxy_item (id INT PRIMARY KEY, name VARCHAR(40))", NONE));
    }

    @After
    public void shutdown() {
        DbProxyASYNC.shutdownConnPool();
    }

    /**
     * Leaves the static fields as the shipped setup expects them, for any code that runs later in
     * the same JVM.
     */
    @AfterClass
    public static void leaveUnconfigured() {
        DbProxyASYNC.configUrl = SHIPPED;
        DbProxyASYNC.isConfiged = false;
    }

    @Test
    public void configureConnPoolServesTheShippedDatabaseAndAgainShutsThePreviousPool() throws Exception {
        assertTrue(DbProxyASYNC.isConfiged);
        assertEquals("TINDIDONG", DbProxyASYNC.executeScalar("SELECT DATABASE()", NONE));

        DbProxyASYNC.configureConnPool();
        assertEquals("TINDIDONG", DbProxyASYNC.executeScalar("SELECT DATABASE()", NONE));
        DbProxyASYNC.shutdownConnPool();

        // Starting at -1 makes the loop run at least once, and the loop polls for up to 50 × 100
        // ms, or five seconds.
        int open = -1;
        // This connection is opened directly with the proxy's URL and credentials, outside the
        // pool, so it can count the pool's connections from the server side.
        try (Connection server = DriverManager.getConnection(DbProxyASYNC.jdbcUrl, DbProxyASYNC.username, DbProxyASYNC.password)) {
            // The server drops closed connections from its list shortly after the client closes them.
            for (int i = 0; i < 50 && open != 0; i++) {
                Thread.sleep(100);
                // The query leaves out this connection itself, so a count of 0 means both the
                // first pool and the second one were closed.
                ResultSet rs = server.createStatement().executeQuery(
                        "SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE DB = DATABASE() AND ID <> CONNECTION_ID()");
                rs.next();
                open = rs.getInt(1);
            }
        }
        assertEquals(0, open);
    }

    @Test
    public void changeConfigureTakesEffectOnTheNextCall() throws Exception {
        File other = folder.newFile("other_config.xml");
        String xml = new String(Files.readAllBytes(Paths.get(SHIPPED)), "UTF-8");
        // Swapping the database path for information_schema lets SELECT DATABASE() show which file
        // was actually used.
        Files.write(other.toPath(), xml.replace("/TINDIDONG", "/information_schema").getBytes("UTF-8"));

        DbProxyASYNC.changeConfigure(SHIPPED, other.getPath());

        assertEquals("information_schema", DbProxyASYNC.executeScalar("SELECT DATABASE()", NONE));
    }

    @Test
    public void missingConfigFileLeavesIsConfigedFalse() {
        DbProxyASYNC.changeConfigure(SHIPPED, "conf/missing_config.xml");
        assertFalse(DbProxyASYNC.isConfiged);
    }

    @Test
    public void shutdownConnPoolRefusesTheNextUpdate() {
        // The @After method then calls shutdownConnPool again on a pool that is already shut.
        DbProxyASYNC.shutdownConnPool();
        assertFalse(DbProxyASYNC.executeUpdate(INSERT, new String[] {"1", "kiwi"}));
    }

    @Test
    public void executeUpdateInsertsTheRowAndFailsOnADuplicateKey() {
        assertTrue(DbProxyASYNC.executeUpdate(INSERT, new String[] {"1", "kiwi"}));
        assertEquals("kiwi", DbProxyASYNC.executeScalar("SELECT name FROM dbproxy_item WHERE id = ?", new String[] {"1"}));
        // A duplicate key is expected to come back as false rather than as an exception.
        assertFalse(DbProxyASYNC.executeUpdate(INSERT, new String[] {"1", "lime"}));
    }

    @Test
    public void executeQueryReturnsRowsAsColumnMapsInOrder() {
        // The rows are inserted out of id order, so only the ORDER BY can produce the expected
        // list order. The maps are compared with equals, so the order of columns inside a row does
        // not matter.
        DbProxyASYNC.executeUpdate(INSERT, new String[] {"2", "lime"});
        DbProxyASYNC.executeUpdate(INSERT, new String[] {"1", "kiwi"});

        List<Map<String, String>> rows = DbProxyASYNC.executeQuery("SELECT id, name FROM dbproxy_item ORDER BY id", NONE);

        assertEquals(Arrays.asList(row("id", "1", "name", "kiwi"), row("id", "2", "name", "lime")), rows);
    }

    @Test
    public void aliasedColumnsKeepTheirValuesUnderTheAlias() {
        DbProxyASYNC.executeUpdate(INSERT, new String[] {"1", "kiwi"});
        String[] one = {"1"};

        assertEquals(Arrays.asList(row("code", "1", "label", "kiwi")),
                DbProxyASYNC.executeQuery("SELECT id AS code, name AS label FROM dbproxy_item WHERE id = ?", one));
        assertEquals("kiwi", DbProxyASYNC.executeScalar("SELECT name AS label FROM dbproxy_item WHERE id = ?", one));
    }

    @Test
    public void executeScalarReturnsTheFirstCellEmptyForNoRowAndNullForSqlNull() {
        DbProxyASYNC.executeUpdate(INSERT, new String[] {"1", "kiwi"});
        DbProxyASYNC.executeUpdate(INSERT, new String[] {"2", null});

        // Only the first column of the first row is returned, here name and not id.
        assertEquals("kiwi", DbProxyASYNC.executeScalar("SELECT name, id FROM dbproxy_item WHERE id = ?", new String[] {"1"}));
        // No matching row gives an empty string, which is kept apart from the null returned for a
        // NULL cell.
        assertEquals("", DbProxyASYNC.executeScalar("SELECT name FROM dbproxy_item WHERE id = ?", new String[] {"3"}));
        assertNull(DbProxyASYNC.executeScalar("SELECT name FROM dbproxy_item WHERE id = ?", new String[] {"2"}));
    }

    @Test
    public void executeBatchSendsTheTailBatchAndRollsBackAFailedCall() {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        // With a batch size of 10, the 25 rows go out as 10, 10 and 5, so a count of 25 shows the
        // last 5 were sent.
        for (int i = 1; i <= 25; i++) {
            rows.add(row("id", String.valueOf(i), "name", "item" + i));
        }

        assertTrue(DbProxyASYNC.executeBatch(INSERT, Arrays.asList("id", "name"), rows, 10));
        assertEquals("25", DbProxyASYNC.executeScalar("SELECT COUNT(*) FROM dbproxy_item", NONE));

        // The second batch repeats id 1, so the first batch, already sent, is rolled back too.
        List<Map<String, String>> more = new ArrayList<Map<String, String>>();
        for (int i = 26; i <= 35; i++) {
            // i == 31 is the sixth row, the first of the second batch of five, and it reuses id 1.
            more.add(row("id", String.valueOf(i == 31 ? 1 : i), "name", "item" + i));
        }
        assertFalse(DbProxyASYNC.executeBatch(INSERT, Arrays.asList("id", "name"), more, 5));
        assertEquals("25", DbProxyASYNC.executeScalar("SELECT COUNT(*) FROM dbproxy_item", NONE));
    }

    @Test
    public void overloadWithConfigUrlSetsItAndRunsTheStatement() {
        // The overload stores the given path in configUrl, but the statement still reports
        // TINDIDONG.
        assertEquals("TINDIDONG", DbProxyASYNC.executeScalar("SELECT DATABASE()", NONE, "conf/next_config.xml"));
        assertEquals("conf/next_config.xml", DbProxyASYNC.configUrl);
    }

    @Test
    public void debugModeLogsEachCallAndANullArrayStillReturnsFalse() {
        StringWriter log = new StringWriter();
        // Log output is captured by attaching an appender to the proxy's logger. It is removed in
        // finally so later tests do not write into it.
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        Logger.getLogger(DbProxyASYNC.class).addAppender(appender);
        DbProxyASYNC.isDebug = true;
        try {
            assertTrue(DbProxyASYNC.executeUpdate(INSERT, new String[] {"1", "kiwi"}));
            // A null parameter array is expected to give false even while debug logging is on.
            assertFalse(DbProxyASYNC.executeUpdate(INSERT, null));
        } finally {
            Logger.getLogger(DbProxyASYNC.class).removeAppender(appender);
        }

        String text = log.toString();
        assertTrue(text, text.contains("SqlCommand: " + INSERT));
        // The logged parameters are expected to be joined with "|".
        assertTrue(text, text.contains("SqlParameters: 1|kiwi"));
        assertTrue(text, text.contains("Connection: { Created: "));
        assertTrue(text, text.contains("Total elapsed time in execution: "));
    }

    /**
     * Builds a two-column row shaped like the maps that executeQuery returns, for use in equals
     * comparisons.
     */
    private static Map<String, String> row(String k1, String v1, String k2, String v2) {
        Map<String, String> row = new HashMap<String, String>();
        row.put(k1, v1);
        row.put(k2, v2);
        return row;
    }
}
