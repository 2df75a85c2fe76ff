/*
 * JUnit tests of the LogAdmin singleton. They check that an enabled admin writes every level,
 * exceptions and System.out output to its file, that it keeps writing after garbage collection,
 * and that the default admin has no loggers. setUp and tearDown reset the singleton by reflection
 * around each test, and tearDown restores the standard streams, which LogAdmin can redirect.
 */
package edu.cyverix.utils.logger;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LogAdminTest
{
    PrintStream _out, _err;

    @Before
    public void setUp() throws Exception
    {
        _out = System.out;
        _err = System.err;
        resetLogAdmin();
    }

    @After
    public void tearDown() throws Exception
    {
        System.setOut(_out);
        System.setErr(_err);
        resetLogAdmin();
    }

    /** LogAdmin is a singleton; each test starts its own. */
    static void resetLogAdmin() throws Exception
    {
        Field f = LogAdmin.class.getDeclaredField("_logAdmin");
        f.setAccessible(true);
        // Clearing the static field makes the next getLogAdmin call build a new admin from that
        // test's properties.
        f.set(null, null);
    }

    @Test
    public void writesAMessageAtEachLevelToItsFile() throws Exception
    {
        File dir = Files.createTempDirectory("logadmin").toFile();
        Properties p = new Properties();
        p.setProperty("logger.enabled", "true");
        p.setProperty("logger.file.path", dir.getPath());
        p.setProperty("logger.file.prefix", "test");
        LogAdmin.getLogAdmin(p);

        int[] types = { LogAdmin.DEBUG, LogAdmin.CONFIG, LogAdmin.INFO, LogAdmin.CONNECTION, LogAdmin.WARNING, LogAdmin.CRITICAL };
        for(int i = 0; i < types.length; i++) LogAdmin.println("message-" + types[i], types[i]);
        LogAdmin.writeException("failure", new IllegalStateException("xcp-text"), LogAdmin.WARNING);
        System.out.println("printed-line");

        // The file name is the prefix followed by 0.log, so the prefix test gives test0.log.
        String log = new String(Files.readAllBytes(new File(dir, "test0.log").toPath()));
        // The DEBUG message is logged at FINER with the calling class and method, which shows the
        // caller is found.
        assertTrue(log, log.contains("FINER edu.cyverix.utils.logger.LogAdminTest.writesAMessageAtEachLevelToItsFile("));
        for(int i = 0; i < types.length; i++) assertTrue(log, log.contains("message-" + types[i]));
        assertTrue(log, log.contains("INFO") && log.contains("CONFIG") && log.contains("WARNING") && log.contains("SEVERE"));
        // Every type in the array is accepted, so no invalid-type warning may appear.
        assertFalse(log, log.contains("not a valid type"));
        assertTrue(log, log.contains("xcp-text"));
        // printed-line went to System.out, so its presence shows that standard output is copied
        // into the log.
        assertTrue(log, log.contains("LogAdminTest.writesAMessageAtEachLevelToItsFile") && log.contains("printed-line"));
    }

    /** The LogManager holds loggers weakly: a garbage collection must not stop the file log. */
    @Test
    public void keepsWritingAfterGarbageCollection() throws Exception
    {
        File dir = Files.createTempDirectory("logadmin").toFile();
        Properties p = new Properties();
        p.setProperty("logger.enabled", "true");
        p.setProperty("logger.file.path", dir.getPath());
        p.setProperty("logger.file.prefix", "gc");
        LogAdmin.getLogAdmin(p);
        // Three collections with pauses give weakly held loggers a chance to be cleared before the
        // next write.
        for(int i = 0; i < 3; i++) { System.gc(); Thread.sleep(100); }
        LogAdmin.println("after-gc", LogAdmin.INFO);
        String log = new String(Files.readAllBytes(new File(dir, "gc0.log").toPath()));
        assertTrue(log, log.contains("after-gc"));
    }

    @Test
    public void defaultLogAdminStartsDisabledAndPrintsNothing() throws Exception
    {
        LogAdmin.getDefaultLogAdmin();
        LogAdmin.println("ignored", LogAdmin.INFO);
        LogAdmin.writeException("ignored", new Exception(), LogAdmin.CRITICAL);
        // The disabled default admin has no loggers, so the println and writeException calls above
        // had nowhere to write.
        assertTrue(LogAdmin.getLogAdmin().getLoggers().length == 0);
    }
}
