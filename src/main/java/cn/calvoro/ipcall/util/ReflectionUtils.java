/*
 * Checks by reflection whether a named class can be loaded and whether a class has a public field
 * of a given name.
 */
package cn.calvoro.ipcall.util;

public final class ReflectionUtils {

    public static final boolean isClassExist(final String className) {
        assert (className != null);
        assert (className.length() > 0);
        boolean exist = false;
        try {
            // Class.forName also initializes the class when it finds it.
            Class.forName(className);
            exist = true;
        } catch (ClassNotFoundException ignored) {
        }
        return exist;
    }

    public static final boolean isFieldExist(final Class<?> clazz, final String fieldName) {
        assert (clazz != null);
        assert (fieldName != null);
        assert (fieldName.length() > 0);
        boolean exist = true;
        try {
            // getField finds only public fields, including inherited ones, so a private field
            // counts as absent.
            clazz.getField(fieldName);
            exist = true;
        } catch (SecurityException ignored) {
        } catch (NoSuchFieldException ignored) {
            exist = false;
        }
        return exist;
    }

    private ReflectionUtils() {
    }

}
