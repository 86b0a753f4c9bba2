package app.resids;

/**
 * Hard-coded resource IDs that must match the values generated for this build; a resource change
 * can shift them silently.
 */
public final class DimenIds {

  /** Dimension resource ID. */
  public static final int dimenSmall = 2131165367;

  /** Dimension resource ID. */
  public static final int dimenMedium = 2131165368;

  /** Dimension resource ID. */
  public static final int dimenLarge = 2131165369;

  /** Dimension resource ID. */
  public static final int dimenXLarge = 2131165370;
}
