/*
 * Holds this app's C2D_MESSAGE permission name as a string constant.
 */
package mvh.transportation.busMaps;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE = "mvh.transportation.busMaps.permission.C2D_MESSAGE";
    }
}
