package app.resids;

/**
 * Hard-coded layout ID that must match the generated layout resource value.
 */
public final class LayoutIds {

  /** Layout resource ID. */
  public static final int layoutPrinter = 2131427388;
}
