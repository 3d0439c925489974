// Stand-in for jcaki's Strings (string helpers): only isNullOrEmpty.
package org.jcaki;

public final class Strings {

    private Strings() {
    }

    /**
     * @return True for null or "". Whitespace is not empty.
     */
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
