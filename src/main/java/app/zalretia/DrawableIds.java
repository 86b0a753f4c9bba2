package app.zalretia;

/**
 * Hard-coded drawable ID that must match the generated value for this build.
 */
public final class DrawableIds {

  /** The receipt logo. */
  public static final int zicoLogo = 2131165377;
}
