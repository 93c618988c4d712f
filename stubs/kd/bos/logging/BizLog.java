// Stand-in for the platform's business log: writes through java.util.logging.
package kd.bos.logging;

import java.util.logging.Logger;

public class BizLog {

    private static final Logger LOGGER = Logger.getLogger(BizLog.class.getName());

    public static void log(String msg) {
        LOGGER.info(msg);
    }
}
