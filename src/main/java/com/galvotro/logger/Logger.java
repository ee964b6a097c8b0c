/*
 * Wraps a Log4j logger so that messages can be lazy Callable values or String.format patterns, and
 * adds a three-line banner output. Each logger is built by looking up the Log4j logger for a name
 * and wrapping it with a message factory. That factory turns plain objects, including callables,
 * into LambdaMessage, and pattern-plus-arguments calls into PrintfMessage. Loading the properties
 * file in the static initializer runs at class initialization, before the first logger is looked
 * up.
 */
package com.galvotro.logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.message.AbstractMessageFactory;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.ObjectMessage;
import org.apache.logging.log4j.message.ParameterizedMessage;
import org.apache.logging.log4j.spi.AbstractLogger;
import org.apache.logging.log4j.spi.AbstractLoggerWrapper;

public class Logger extends AbstractLoggerWrapper {
    private static final char BANNER_LINE_CHAR = '#';
    /**
     * Frames each banner message line, so that "Hi" becomes "##  Hi  ##".
     */
    private static final String BANNER_LEFT = BANNER_LINE_CHAR + "" + BANNER_LINE_CHAR + "  ";
    private static final String BANNER_RIGHT = "  " + BANNER_LINE_CHAR + "" + BANNER_LINE_CHAR;

    static {
        // A missing resource is silently skipped; only a read failure prints a warning.
        try (InputStream in = Logger.class.getClassLoader().getResourceAsStream("logger.properties")) {
            if (in != null) {
                System.getProperties().load(in);
            }
        } catch (IOException e) {
            System.err.println("WARNING: unable to load logger.properties");
            e.printStackTrace(System.err);
        }
    }

    public static Logger getLogger() {
        return getLogger(getCallerClassName());
    }

    public static Logger getLogger(Class clazz) {
        return getLogger(clazz.getName());
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }
    private Logger(String name) {
        this((AbstractLogger)LogManager.getLogger(name));
    }

    // frame 0 is this method, frame 1 is getLogger(), frame 2 is its caller
    private static String getCallerClassName() {
        return new Exception().getStackTrace()[2].getClassName();
    }

    private Logger(AbstractLogger wrapped) {
        // The message factory here replaces Log4j's default "{}" substitution for every call made
        // through this wrapper.
        super(wrapped, wrapped.getName(), LambdaAndPrintfMessageFactory.INSTANCE);
    }

    /**
     * The callable goes to the parent as a plain Object, so the factory wraps it in a
     * LambdaMessage and it runs only when the message is formatted.
     */
    public void fatal(Callable lambda) {
        super.fatal(lambda);
    }

    public void error(Callable lambda) {
        super.error(lambda);
    }

    public void warn(Callable lambda) {
        super.warn(lambda);
    }

    public void info(Callable lambda) {
        super.info(lambda);
    }

    public void debug(Callable lambda) {
        super.debug(lambda);
    }

    public void trace(Callable lambda) {
        super.trace(lambda);
    }

    public void log(Level level, Callable lambda) {
        super.log(level, lambda);
    }

    public void banner(Level level, String msgPattern, Object... args) {
        // Formatting stays inside the lambda, so it is skipped when the level is disabled.
        banner(level, () -> String.format(msgPattern, args));
    }

    public void banner(Level level, Object message) {
        banner(level, () -> String.valueOf(message));
    }

    public synchronized void banner(Level level, Callable lambda) {
        // Checking the level first means the lambda is never called for a disabled level.
        if (isEnabled(level)) {
            try {
                // The border length matches the framed line: "Hi" gives a 10-character center and
                // two 10-character lines of '#'.
                String center = BANNER_LEFT + lambda.call() + BANNER_RIGHT;
                char[] fillChars = new char[center.length()];
                Arrays.fill(fillChars, BANNER_LINE_CHAR);
                String topAndBottom = new String(fillChars);
                super.log(level, topAndBottom);
                super.log(level, center);
                super.log(level, topAndBottom);
            } catch (Exception e) {
                // A failing callable produces one error entry, using the callable's toString,
                // instead of a partial banner.
                super.error("trouble logging banner: " + lambda, e);
            }
        }
    }

    /**
     * @see org.apache.logging.log4j.message.ParameterizedMessage
     */
    private static final class PrintfMessage extends ParameterizedMessage {
        public PrintfMessage(final String messagePattern, final Object[] arguments) {
            super(messagePattern, arguments);
        }

        /**
         * This ignores the pre-stringified sArgs and formats with the original parameters, so
         * typed conversions work: "%d items" with 3 gives "3 items".
         */
        @Override
        protected String formatMessage(final String msgPattern, final String[] sArgs) {
            return String.format(msgPattern, getParameters());
        }
    }

    /**
     * Holds any object. A Callable is evaluated each time the formatted text is requested.
     */
    private static final class LambdaMessage implements Message {
        private final Object obj;
        public LambdaMessage(Object obj) {
            this.obj = obj;
        }

        @Override
        public String getFormattedMessage() {
            if (obj != null && Callable.class.isAssignableFrom(obj.getClass())) {
                Callable lambda = (Callable) obj;
                try {
                    return new ObjectMessage(lambda.call()).getFormattedMessage();
                } catch (Exception e) {
                    // A failing callable yields an error text instead of throwing out of the
                    // logging call.
                    return "ERROR: trouble calling obj: " + lambda + ": " + e.getMessage();
                }
            }
            // Non-callable objects, including null, fall back to ObjectMessage formatting.
            return new ObjectMessage(obj).getFormattedMessage();
        }

        @Override
        public String getFormat() {
            return "lambda";
        }

        @Override
        public Object[] getParameters() {
            // Exposes the raw callable or object, not its result.
            return new Object[] {obj};
        }

        @Override
        public Throwable getThrowable() {
            return null;
        }
    }

    private static final class LambdaAndPrintfMessageFactory extends AbstractMessageFactory {
        public static final LambdaAndPrintfMessageFactory INSTANCE = new LambdaAndPrintfMessageFactory();

        @Override
        public Message newMessage(Object message) {
            return new LambdaMessage(message);
        }

        @Override
        public Message newMessage(String message, Object... params) {
            // Every parameterized call on this logger uses printf-style patterns, so "{}"
            // placeholders are not substituted.
            return new PrintfMessage(message, params);
        }
    }
}
