package app.zalretia;

/**
 * Hard-coded dimension ID that must match the generated value for this build.
 */
public final class ExtraDimenIds {

  /** Dimension resource ID. */
  public static final int dimenPadding = 2131165377;
}
