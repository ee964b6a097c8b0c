/*
 * Tests drive the Logger wrapper and check the text that log4j-core appended to target/test.log.
 * Before each test, mark records the file's size, and written decodes only the bytes after that
 * offset, so each test sees just its own output. The expected strings show each line as level,
 * space, logger name, colon, space, then message.
 */
package com.galvotro.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Level;
import org.junit.Before;
import org.junit.Test;

public class LoggerTest {
    private static final Logger log = Logger.getLogger();
    /**
     * The logger name with its surrounding separators, so an expected line reads level + ME +
     * text.
     */
    private static final String ME = " com.galvotro.logger.LoggerTest: ";
    private static final Path FILE = Paths.get("target/test.log");
    private long start;

    @Before
    public void mark() throws IOException {
        // Files.size throws IOException if target/test.log does not exist yet, which fails the
        // test before it runs.
        start = Files.size(FILE);
    }

    /** What log4j-core wrote since the test began. */
    private String written() throws IOException {
        byte[] all = Files.readAllBytes(FILE);
        // Skips the bytes already present at mark; for example, a file that grows from 100 to 130
        // bytes yields the last 30 bytes.
        return new String(all, (int) start, all.length - (int) start, StandardCharsets.UTF_8);
    }

    @Test
    public void loggersAreNamedAfterCallerClassOrName() throws IOException {
        log.info("caller");
        Logger.getLogger(String.class).info("class");
        Logger.getLogger("by.name").info("name");
        // The no-argument getLogger is named after the calling class, the Class overload after the
        // class name, and the String overload after the string as given.
        assertEquals("INFO" + ME + "caller\nINFO java.lang.String: class\n"
                + "INFO by.name: name\n", written());
    }

    @Test
    public void loggerPropertiesSetTheConfiguredLevel() throws IOException {
        // With the configured level at DEBUG, debug is written and trace is dropped.
        assertEquals("DEBUG", System.getProperty("logger.test.level"));
        log.debug("on");
        log.trace("off");
        assertEquals("DEBUG" + ME + "on\n", written());
    }

    @Test
    public void printfFormatsArgumentsAndAttachesTrailingThrowable() throws IOException {
        // The trailing Throwable is not used as a format argument; its toString line follows the
        // message.
        log.info("shipped %d parcels at %.2f kg", 12, 2.5, new IllegalStateException("boom"));
        log.log(Level.WARN, "%s left", "one");
        // With no arguments, the text is not treated as a format, so the lone % prints as is.
        log.error("100% plain");
        String out = written();
        assertTrue(out, out.startsWith("INFO" + ME + "shipped 12 parcels at 2.50 kg\n"
                + "java.lang.IllegalStateException: boom\n"));
        assertTrue(out, out.endsWith("WARN" + ME + "one left\n"
                + "ERROR" + ME + "100% plain\n"));
    }

    @Test
    public void callableMessagesRunAndReportTheirFailure() throws IOException {
        log.warn(() -> "lazy " + 42);
        // The IOException from the callable becomes an INFO line starting "ERROR: trouble calling
        // obj: " that ends with ": nope".
        log.log(Level.INFO, () -> { throw new IOException("nope"); });
        // The Object cast selects the Object overload, which logs 7's string form.
        log.error((Object) 7);
        String out = written();
        assertTrue(out, out.startsWith("WARN" + ME + "lazy 42\n"
                + "INFO" + ME + "ERROR: trouble calling obj: "));
        assertTrue(out, out.endsWith(": nope\nERROR" + ME + "7\n"));
    }

    @Test
    public void bannersFrameTheTextBetweenRowsOfHashes() throws IOException {
        log.banner(Level.INFO, "hi %d", 2);
        log.banner(Level.WARN, (Object) "x");
        // Each hash row is the text length plus 8: "hi 2" gives 12 and "x" gives 9.
        assertEquals("INFO" + ME + "############\n"
                + "INFO" + ME + "##  hi 2  ##\n"
                + "INFO" + ME + "############\n"
                + "WARN" + ME + "#########\n"
                + "WARN" + ME + "##  x  ##\n"
                + "WARN" + ME + "#########\n", written());
    }

    @Test
    public void throwingBannerLogsOneErrorWithTheException() throws IOException {
        // A failing banner text gives one ERROR line with the exception, even though INFO was
        // requested, and no hash rows.
        log.banner(Level.INFO, () -> { throw new IOException("no text"); });
        String out = written();
        assertTrue(out, out.startsWith("ERROR" + ME + "trouble logging banner: "));
        assertTrue(out, out.contains("\njava.io.IOException: no text\n"));
        assertFalse(out, out.contains("##"));
    }

    @Test
    public void disabledLevelRunsNoCallableAndWritesNoBanner() throws IOException {
        AtomicBoolean called = new AtomicBoolean();
        Callable<String> text = () -> String.valueOf(called.getAndSet(true));
        // TRACE is below the configured DEBUG, so neither call invokes the callable, and called
        // stays false.
        log.trace(text);
        log.banner(Level.TRACE, text);
        assertFalse(called.get());
        assertEquals("", written());
    }
}
