// Stand-in of the platform class kd.bos.dataentity.resource.ResManager, for this project's callers.
package kd.bos.dataentity.resource;

/** Resource texts: the default text is the one there is. */
public class ResManager {

    public static String loadKDString(String text, String key, String module, Object... args) {
        return text;
    }
}
