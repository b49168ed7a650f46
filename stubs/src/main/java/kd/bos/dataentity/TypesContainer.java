// Stand-in of the platform class kd.bos.dataentity.TypesContainer, for this project's callers.
package kd.bos.dataentity;

public class TypesContainer {

    /** A new instance of the named class. */
    @SuppressWarnings("unchecked")
    public static <T> T createInstance(String className) throws ReflectiveOperationException {
        return (T) Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
