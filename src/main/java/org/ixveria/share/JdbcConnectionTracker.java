package org.ixveria.share;

/**
 * Housekeeping loop for the connection manager. The constructor only creates the thread, so a
 * caller must start t, and may then use waitStart.
 */
public class JdbcConnectionTracker implements Runnable {


    public volatile boolean isTrackerStarted = false;
    JdbcConnectionManager jdbcConnectionManager = null;


    public  Thread t;
    String sender = "JDBC-Tracker-Thread";


    public JdbcConnectionTracker(JdbcConnectionManager jdbc_connection_manager) {
        jdbcConnectionManager = jdbc_connection_manager;
        t = new Thread(this);
    }


    /**
     * Polls once a second and gives up only when counter exceeds timeout_seconds. A timeout of 5
     * returns false after six polls, about six seconds.
     */
    public boolean waitStart(int timeout_seconds) {
        int counter = 0;
        while (! isTrackerStarted) {
            Helper.sleepSeconds(1);
            Helper.stdInfo(sender, "Waiting To Start Connection Tracker");
            counter += 1;

            if (counter > timeout_seconds) {
                Helper.stdErr(sender, "Cannot Start Connection Tracker");
                return false;
            }
        }
        return true;
    }


    public void run() {

        /**
         *
         * this daemon job takes care of the following housekeeping tasks:
         *      1) recycle expired connections
         *      2) recycle the ABC connection and snowflake driver connections
         *      3) periodic resource cleanup on the ABC connection (master only)
         *
         * recycling is skipped while a sync is running.
         *
         */

        long passCounter = 0;

        while (!Thread.interrupted()) {
            try {
                // Set before the first sleep so waitStart sees the start within about a second
                // rather than after 15 seconds.
                isTrackerStarted = true;
                Thread.sleep(15000);


                if (!jdbcConnectionManager.isSyncing) {
                    jdbcConnectionManager.recycleExpired();
                    jdbcConnectionManager.recycleByName("ABC", 4);
                    jdbcConnectionManager.recycleByDriverFile("snowflake", 2);
                }

                // Counts every pass, syncing or not. 150 passes of 15 seconds give one cleanup
                // about every 37.5 minutes.
                passCounter += 1;
                if (passCounter % 150 == 0) {
                    runGarbageCleaner();
                }


            } catch (InterruptedException e) {
                // Interrupting the sleep ends the loop.
                break;
            } catch (Exception e) {
                // Any other failure is logged, and the next pass runs as usual.
                Helper.stdErr(sender, e);
            }

        }

        Helper.stdInfo(sender, "Stopping Connection Tracker");
        isTrackerStarted = false;

    }


    void runGarbageCleaner() {
        if (Helper.isMaster() == false) {
            // skip garbage cleaning on slave jvm
            return;
        }
        cleanNow();
    }

    void cleanNow() {
        JdbcConnection abc = null;
        try {
            abc = jdbcConnectionManager.getJdbcConnection("ABC");
            abc.runResourceManagementABC();
        } catch (Exception ex){
            Helper.stdErr(sender, ex);
        } finally {
            // Runs even when fetching the connection failed, in which case abc is still null.
            Helper.unlock(abc);
        }
    }


}
