/*
 * Holds three fixed integer resource identifiers, assigned once in a static initializer.
 */
package resids;

public final class ResIds {
  public static final int iconId;
  public static final int labelId;
  public static final int imageId;

  static {
     iconId = 2131230931;
     labelId = 2131231154;
     imageId = 2131231283;
  }
}
