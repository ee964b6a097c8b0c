import java.io.IOException;

import org.apache.logging.log4j.Level;

import com.galvotro.logger.Logger;

/** Uses each job of Logger once; logger.properties beside it sets the level to INFO. */
public class Example {
    public static void main(String[] args) {
        Logger log = Logger.getLogger();
        Logger named = Logger.getLogger("example.named");
        log.info("shipped %d parcels at %.2f kg", 12, 2.5);
        named.warn("disk %s is %d%% full", "/data", 91, new IOException("write failed"));
        log.info(() -> "computed lazily: " + Math.addExact(40, 2));
        log.debug(() -> { throw new IllegalStateException("DEBUG is off: never called"); });
        log.banner(Level.INFO, "started with %d arguments", args.length);
    }
}
