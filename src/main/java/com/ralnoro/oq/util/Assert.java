package com.ralnoro.oq.util;

/**
 * A utility class for assertions.
 *
 */
public class Assert {

    /**
     * Asserts that the object is NOT <code>null</code>.
     *
     * @param object The object to use.
     * @param name The name to use.
     */
    public static void assertIsNotNull(final Object object, final String name) {
        if(object != null) {
            return;
        }

        // Validated only on failure, so a null name costs nothing while the object is non-null.
        checkName(name);

        final String message = String.format("%s must not be null", name);
        throw new IllegalArgumentException(message);
    }

    /**
     * Throws IllegalArgumentException rather than AssertionError, so the check runs even when JVM
     * assertions are disabled.
     */
    public static void assertIsTrue(final boolean state, final String name) {
        if(state) {
            return;
        }

        checkName(name);

        final String message = String.format("The assertion \"%s\" is false", name);
        throw new IllegalArgumentException(message);
    }

    /**
     * Asserts that the name is NOT <code>null</code>.
     *
     * @param name
     *            The name to check.
     */
    private static void checkName(final String name) {
        // Recursion ends here because the literal "name" is never null.
        assertIsNotNull(name, "name");
    }

    /**
     * Returns the same reference so a check and an assignment fit in one expression.
     */
    public static <T> T getNotNullValue(final T object, final String name) {
        assertIsNotNull(object, name);
        return object;
    }

    /**
     * The default constructor.
     */
    private Assert() {
        // EMPTY
    }
}
