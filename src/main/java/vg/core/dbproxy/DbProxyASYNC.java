/*
 * Runs parameterized SQL through one static BoneCP connection pool that every caller shares.
 * configureConnPool reads the XML file at configUrl into the public static settings while
 * isConfiged is false, then replaces the pool with one built from those settings; setAppPath, when
 * used, has to run before it because it only rewrites the two paths. Each execute method leases a
 * connection through getConnection, binds every parameter as a string from index 1, runs the
 * statement and closes what it opened in finally. Errors are logged and turned into a false, empty
 * or partial result rather than thrown.
 */
package vg.core.dbproxy;

import com.jolbox.bonecp.BoneCP;
import com.jolbox.bonecp.BoneCPConfig;
import com.jolbox.bonecp.Statistics;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.jconfig.Configuration;
import org.jconfig.ConfigurationManager;
import org.jconfig.handler.XMLFileHandler;

import vg.core.common.StringUtils;

public class DbProxyASYNC {
    private static Logger logger = Logger.getLogger(DbProxyASYNC.class);
    /**
     * Stays null until configureConnPool builds a pool, and while it is null getConnection returns
     * null, so every execute method fails.
     */
    private static BoneCP connectionPool = null;

    /**
     * Relative paths resolve against the working directory unless setAppPath prefixes them.
     */
    public static String logConfig = "conf/log4j.properties";
    public static String configUrl = "conf/async_config.xml";
    /**
     * Set true only after every setting below has loaded, and cleared by changeConfigure so that
     * the next configureConnPool reads the file again.
     */
    public static boolean isConfiged = false;
    public static boolean isDebug = false;
    /**
     * Each setting keeps its earlier value (null or 0 at start) when loading the file throws; a
     * property missing from the file takes the default given in configureConnPool.
     */
    public static String jdbcDriver;
    public static String jdbcUrl;
    public static String username;
    public static String password;
    public static int minConnections;
    public static int maxConnections;
    public static int partitionCount;
    public static int connectionTimeout;
    public static int maxConnectionAge;

    // <editor-fold desc="Configure Db Connection Interfaces">
    public static void setAppPath(String appPath) {
        // Each call prefixes again: two calls with appPath "app" turn conf/async_config.xml into
        // app/app/conf/async_config.xml.
        configUrl = appPath + "/" + configUrl;
        logConfig = appPath + "/" + logConfig;
    }

    /**
     * The file is read only while isConfiged is false, but the pool is rebuilt on every call, even
     * when the settings are unchanged.
     */
    public static void configureConnPool() {
        if (!isConfiged) {
            // log4j is configured before anything else is logged here, and again on each call
            // until a load succeeds.
            PropertyConfigurator.configure(logConfig);
            File configFile = new File(configUrl);
            XMLFileHandler fileHandler = new XMLFileHandler();
            fileHandler.setFile(configFile);

            try {
                logger.debug("Trying to load file config");
                // The file is registered under the name vgdb, and every property below is looked
                // up in the vgdb category of that configuration.
                ConfigurationManager.getInstance().load(fileHandler, "vgdb");
                Configuration configuration = ConfigurationManager.getConfiguration("vgdb");
                logger.debug("File config successfully processed");
                isDebug = Boolean.parseBoolean(configuration.getProperty("isDebug", "false", "vgdb"));
                jdbcDriver = configuration.getProperty("jdbcDriver", "com.mysql.jdbc.Driver", "vgdb");
                jdbcUrl = configuration.getProperty("jdbcUrl", "jdbc:mysql://localhost/TINDIDONG", "vgdb");
                username = configuration.getProperty("username", "root", "vgdb");
                password = configuration.getProperty("password", "", "vgdb");
                minConnections = configuration.getIntProperty("minConnections", 50, "vgdb");
                maxConnections = configuration.getIntProperty("maxConnections", 100, "vgdb");
                partitionCount = configuration.getIntProperty("partitionCount", 1, "vgdb");
                connectionTimeout = configuration.getIntProperty("connectionTimeout", 100000, "vgdb");
                maxConnectionAge = configuration.getIntProperty("maxConnectionAge", 300, "vgdb");
                // Set last, so an exception on any earlier property leaves the flag false and the
                // file is read again on the next call.
                isConfiged = true;
            } catch (Exception ex) {
                // The error is only logged, and the pool below is still built from whatever the
                // static fields hold at this point.
                logger.error("Can not load file config!");
                logger.error(ex);
            }
        }

        try {
            // Loading the driver class lets it register with DriverManager before BoneCP opens any
            // connection.
            Class.forName(jdbcDriver);
            BoneCPConfig boneconfig = new BoneCPConfig();
            boneconfig.setJdbcUrl(jdbcUrl);
            boneconfig.setUsername(username);
            boneconfig.setPassword(password);
            // These limits apply to each partition: with partitionCount 2 and maxConnections 100,
            // the pool can hold up to 200 connections in total.
            boneconfig.setMinConnectionsPerPartition(minConnections);
            boneconfig.setMaxConnectionsPerPartition(maxConnections);
            boneconfig.setPartitionCount(partitionCount);
            // The timeout is in milliseconds (the default 100000 is 100 seconds) and the
            // connection age is in seconds (the default 300 is 5 minutes).
            boneconfig.setConnectionTimeoutInMs(connectionTimeout);
            boneconfig.setMaxConnectionAgeInSeconds(maxConnectionAge);
            // With lazy init, no connection is opened until one is first requested, so a wrong URL
            // or password shows up at the first query rather than here.
            boneconfig.setLazyInit(true);
            // A pool built by an earlier call is shut down first, so its connections and threads
            // are released.
            shutdownConnPool();
            connectionPool = new BoneCP(boneconfig);
        } catch (Exception ex) {
            // A failure between the shutdown and the new BoneCP leaves connectionPool pointing at
            // the pool that was just shut down.
            logger.error(ex);
        }
    }

    /**
     * The reference is kept after shutdown, so only a later configureConnPool makes the pool
     * usable again.
     */
    public static void shutdownConnPool() {
        try {
            if (connectionPool != null) {
                connectionPool.shutdown();
            }
        } catch (Exception ex) {
            logger.error(ex);
        }
    }

    /**
     * replace swaps every occurrence of oldConfigFile in the current path: with configUrl
     * conf/async_config.xml, oldConfigFile async_config.xml and newConfigFile other.xml, the file
     * read becomes conf/other.xml.
     */
    public static void changeConfigure(String oldConfigFile, String newConfigFile) {
        shutdownConnPool();
        isConfiged = false;
        configUrl = configUrl.replace(oldConfigFile, newConfigFile);
        configureConnPool();
    }
    // </editor-fold>

    // <editor-fold desc="Execute Db Command Interfaces">
    public static boolean executeUpdate(String sqlCommand, String[] sqlParameters) {
        if (isDebug) {
            logger.info("--------------------------------------------------------------------------------");
            logger.info("Start executeUpdate");
            logger.info("SqlCommand: " + sqlCommand);
            logger.info("SqlParameters: " + StringUtils.join(sqlParameters, "|"));
        }
        // Elapsed time is reported only when the method reaches its normal end, not from the catch
        // branch.
        long start = System.currentTimeMillis();

        Connection connection = null;
        PreparedStatement pstmt = null;
        boolean result = false;

        try {
            connection = getConnection();
            if(connection == null) {
                logger.error("Can not create this connection");
            } else {
                pstmt = connection.prepareStatement(sqlCommand);
                int paramIndex = 0;
                // Parameters bind in array order from index 1, all as strings, so the array length
                // has to match the placeholders in sqlCommand; a null array throws inside the try,
                // and the catch returns false.
                for (String param : sqlParameters) {
                    paramIndex++;
                    pstmt.setString(paramIndex, param);
                }
                // The update count is ignored: true means only that no exception occurred, so an
                // UPDATE that matches no rows still returns true.
                pstmt.executeUpdate();
                result = true;
            }
        } catch (Exception ex) {
            logger.error(ex);
            // The finally block still closes the statement and connection before this false
            // reaches the caller.
            return false;
        } finally {
            closeStatement(pstmt);
            closeConnection(connection);
        }

        long finish = System.currentTimeMillis();
        if (isDebug) {
            logger.info("End executeUpdate");
            logger.info("Total elapsed time in execution: " + (finish - start) + " milliseconds");
            logger.info("================================================================================");
        }

        return result;
    }

    public static boolean executeUpdate(String sqlCommand, String[] sqlParameters, String pConfigUrl) {
        // Only the path is replaced: the current pool and isConfiged stay as they are, so the
        // statement runs on the existing pool, and the new path matters only to a later
        // configureConnPool.
        configUrl = pConfigUrl;
        return executeUpdate(sqlCommand, sqlParameters);
    }

    /**
     * Each row maps column label to string value. When the connection fails, the result is an empty
     * list, and when the query fails, it holds the rows read so far; callers cannot tell either
     * case from an empty result.
     */
    public static List<Map<String, String>> executeQuery(String sqlCommand, String[] sqlParameters) {
        if (isDebug) {
            logger.info("--------------------------------------------------------------------------------");
            logger.info("Start executeQuery");
            logger.info("SqlCommand: " + sqlCommand);
            logger.info("SqlParameters: " + StringUtils.join(sqlParameters, "|"));
        }
        long start = System.currentTimeMillis();

        Connection connection = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        // Created before the try so that the catch can return whatever rows were already added.
        List<Map<String, String>> rowResult = new ArrayList<Map<String, String>>();

        try {
            connection = getConnection();
            if(connection == null) {
                logger.error("Can not create this connection");
            } else {
                pstmt = connection.prepareStatement(sqlCommand);
                int paramIndex = 0;
                for (String param : sqlParameters) {
                    paramIndex++;
                    pstmt.setString(paramIndex, param);
                }
                rs = pstmt.executeQuery();
                ResultSetMetaData rsMetaData = rs.getMetaData();
                int numberOfColumns = rsMetaData.getColumnCount();

                // Rows keep their result-set order in the list, but a HashMap keeps no column
                // order, so callers must look values up by label.
                while (rs.next()) {
                    Map<String, String> row = new HashMap<String, String>();

                    for (int i = 1; i <= numberOfColumns; i++) {
                        // Columns are keyed by label (the alias, else the name), so two columns
                        // with the same label keep only the later value in the row map.
                        String columnName = rsMetaData.getColumnLabel(i);
                        String columnData;
                        // SQL NULL comes back from getString as null, so the map holds null for
                        // it, while a column that throws is stored as an empty string.
                        try { columnData = rs.getString(i); }
                        catch (Exception ex2) {
                            columnData = "";
                            logger.error("Can not get data from column: " + columnName);
                            logger.error(ex2);
                        }
                        row.put(columnName, columnData);
                    }
                    rowResult.add(row);
                }
            }
        } catch (Exception ex) {
            logger.error(ex);
            // The rows read before the failure are returned after finally has closed the result
            // set, statement and connection.
            return rowResult;
        } finally {
            closeResultSet(rs);
            closeStatement(pstmt);
            closeConnection(connection);
        }

        long finish = System.currentTimeMillis();

        if (isDebug) {
            logger.info("--------------------------------------------------------------------------------");
            logger.info("End executeQuery");
            logger.info("Total elapsed time in execution: " + (finish - start) + " milliseconds");
            logger.info("================================================================================");
        }

        return rowResult;
    }

    /**
     * As with executeUpdate, this only rewrites configUrl and then queries through the current
     * pool.
     */
    public static List<Map<String, String>> executeQuery(String sqlCommand, String[] sqlParameters, String pConfigUrl) {
        configUrl = pConfigUrl;
        return executeQuery(sqlCommand, sqlParameters);
    }

    /**
     * Returns the first column of the first row as a string; any further rows and columns are not
     * read.
     */
    public static String executeScalar(String sqlCommand, String[] sqlParameters) {
        if (isDebug) {
            logger.info("Start executeScalar");
            logger.info("SqlCommand: " + sqlCommand);
            logger.info("SqlParameters: " + StringUtils.join(sqlParameters, "|"));
        }
        long start = System.currentTimeMillis();

        Connection connection = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        // Stays the empty string when there is no connection, no row or no column, or when an
        // error occurs, so these cases look alike to callers.
        String result = "";

        try {
            connection = getConnection();
            if(connection == null) {
                logger.error("Can not create this connection");
            } else {
                pstmt = connection.prepareStatement(sqlCommand);
                int paramIndex = 0;
                for (String param : sqlParameters) {
                    paramIndex++;
                    pstmt.setString(paramIndex, param);
                }
                rs = pstmt.executeQuery();
                ResultSetMetaData rsMetaData = rs.getMetaData();
                int numberOfColumns = rsMetaData.getColumnCount();

                if (rs.next()) {
                    if (numberOfColumns > 0) {
                        String columnName = rsMetaData.getColumnLabel(1);
                        // The value is fetched by label rather than by index 1; an SQL NULL yields
                        // null, not the empty string.
                        try { result = rs.getString(columnName); }
                        catch (Exception ex2) {
                            result = "";
                            logger.error("Can not get data from column: " + columnName);
                            logger.error(ex2);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.error(ex);
            // Whatever result holds at the failure, normally the empty string, is returned once
            // finally has closed everything.
            return result;
        } finally {
            closeResultSet(rs);
            closeStatement(pstmt);
            closeConnection(connection);
        }

        long finish = System.currentTimeMillis();
        if (isDebug) {
            logger.info("Scalar: " + result);
            logger.info("End executeScalar");
            logger.info("Total elapsed time in execution: " + (finish - start) + " milliseconds");
            logger.info("================================================================================");
        }

        return result;
    }

    public static String executeScalar(String sqlCommand, String[] sqlParameters, String pConfigUrl) {
        // Rewrites configUrl only; the pool already in place runs the query.
        configUrl = pConfigUrl;
        return executeScalar(sqlCommand, sqlParameters);
    }
    // </editor-fold>

    // <editor-fold desc="Utils">
    private static Connection getConnection() {
        // Returns null instead of throwing when the pool is missing or cannot supply a connection,
        // including the NullPointerException raised while connectionPool is null.
        Connection connection = null;
        try {
            if (isDebug) {
                // Log pool statistics
                Statistics stats = connectionPool.getStatistics();
                logger.info(String.format("Connection: { Created: %s, Free: %s, Leased: %s, Requested: %s }",
                        stats.getTotalCreatedConnections(), stats.getTotalFree(), stats.getTotalLeased(), stats.getConnectionsRequested()));
            }

            // Blocks until the pool hands out a connection or the configured connection timeout
            // ends.
            connection = connectionPool.getConnection();
        } catch (Exception ex) { logger.error(ex); }
        return connection;
    }

    /**
     * The three close helpers each accept null and only log a failure, so a finally block goes on
     * to close the other resources even when one close throws.
     */
    private static void closeResultSet(ResultSet rs) {
        try {
            if (rs != null) { rs.close(); }
        } catch (Exception ex) { logger.error(ex); }
    }

    private static void closeStatement(PreparedStatement pstmt) {
        try {
            if (pstmt != null) { pstmt.close(); }
        } catch (Exception ex) { logger.error(ex); }
    }

    private static void closeConnection(Connection connection) {
        try {
            if (connection != null) {
                // With a BoneCP connection, close hands it back to the pool for reuse.
                connection.close();
            }
        } catch (Exception ex) { logger.error(ex); }
    }
    // </editor-fold>

    // <editor-fold desc="Batch execution">
    /**
     * All batches run in one transaction: true once they are committed, while any error rolls
     * back the batches already sent and gives false.
     */
    public static boolean executeBatch(String sqlCommand, List<String> lstCol, List<Map<String, String>> lstMap, int batchSize) {
        if (isDebug) {
            logger.info("--------------------------------------------------------------------------------");
            logger.info("Start executeBatch");
            logger.info("SqlCommand: " + sqlCommand);
            logger.info("BatchSize: " + batchSize);
        }
        long start = System.currentTimeMillis();

        Connection connection = null;
        PreparedStatement pstmt = null;

        try {
            connection = getConnection();
            // Unlike the other execute methods there is no null check here, so a failed
            // getConnection surfaces as a NullPointerException that the catch logs, and the call
            // returns false. The pool turns auto-commit back on when the connection is next leased.
            connection.setAutoCommit(false);
            pstmt = connection.prepareStatement(sqlCommand);
            // Counts the rows added so far, and is used to send a batch after every batchSize
            // rows.
            int count = 0;

            for(Map<String, String> mapParam : lstMap) {
                int paramIndex = 0;
                // Column names bind in lstCol order from index 1; a name missing from a map gives
                // null from get, which is passed to setString as it is.
                for (String col : lstCol) {
                    paramIndex++;
                    pstmt.setString(paramIndex, mapParam.get(col));
                }
                pstmt.addBatch();
                count++;
                // With batchSize 10, batches are sent when count reaches 10, 20, 30 and so on, and
                // all of them stay uncommitted until the commit below.
                if(count % batchSize == 0) {
                    pstmt.executeBatch();
                    // The progress line goes to standard error whatever isDebug is set to.
                    System.err.println("executeBatch: " + count + "|" + sqlCommand) ;
                }
            }

            // Flushes the tail batch. With 25 maps and batchSize 10, the loop sends batches at 10
            // and 20, and this sends the last 5. An empty lstMap gives 0 % batchSize == 0, so
            // nothing is sent; batchSize 0 throws ArithmeticException at the first modulo, so the
            // call returns false.
            if(lstMap.size() % batchSize != 0) {
                pstmt.executeBatch();
                System.err.println("executeBatch: " + count + "|" + sqlCommand) ;
            }
            // Commits every batch in one step, so other sessions see either all rows or none.
            connection.commit();

        } catch (Exception ex) {
            logger.error(ex);
            // The rollback runs before finally closes the connection, so no uncommitted batch is
            // handed back to the pool.
            try { if (connection != null) { connection.rollback(); } }
            catch (Exception ex2) { logger.error(ex2); }
            return false;
        } finally {
            closeStatement(pstmt);
            closeConnection(connection);
        }

        long finish = System.currentTimeMillis();
        if (isDebug) {
            logger.info("End executeBatch");
            logger.info("Total elapsed time in execution: " + (finish - start) + " milliseconds");
            logger.info("================================================================================");
        }
        // Reached only after the commit has succeeded.
        return true;
    }
// </editor-fold>
}
