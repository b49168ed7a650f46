// Stand-in of the platform class kd.bos.logging.LogFactory, for this project's callers.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return (message, args) -> {
            String text = message;
            Throwable thrown = null;
            for (Object arg : args) {
                if (arg instanceof Throwable) {
                    thrown = (Throwable) arg;
                } else {
                    text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
            }
            logger.log(Level.SEVERE, text, thrown);
        };
    }
}
