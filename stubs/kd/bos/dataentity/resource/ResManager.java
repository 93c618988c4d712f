// Stand-in for the platform's multi-language text resources: returns the default text, formatted with the args.
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * The default text is the text of every language here. With args it is formatted with them
     * (the texts hold %s / %1$s slots); without, it comes back as is.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
