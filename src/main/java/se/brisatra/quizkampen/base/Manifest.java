/*
 * Declares two custom permission name strings as constants in the nested permission class.
 */
package se.brisatra.quizkampen.base;

public final class Manifest {
  public final static class permission {
    public static final String C2D_MESSAGE = "se.brisatra.quizkampen.base.permission.C2D_MESSAGE";
    public static final String READ = "se.brisatra.quizkampen.id.permission.READ";
  }
}
