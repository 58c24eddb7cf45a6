/*
 * Holds the custom C2D_MESSAGE permission name as a constant under this package's prefix.
 */
package vip.luckfun.fortune;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE = "vip.luckfun.fortune.permission.C2D_MESSAGE";
    }
}
