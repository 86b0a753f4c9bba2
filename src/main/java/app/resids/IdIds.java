package app.resids;

import app.R;

/**
 * Aliases of the generated R.id constants, so they always track the current build's IDs.
 */
public final class IdIds {

  /** Resource ID defined in {@link app.R}{@code .id.id_primary} */
  public static final int idPrimary = R.id.id_primary;

  /** Resource ID defined in {@link app.R}{@code .id.id_secondary} */
  public static final int idSecondary = R.id.id_secondary;

  /** Resource ID defined in {@link app.R}{@code .id.id_tertiary} */
  public static final int idTertiary = R.id.id_tertiary;

  /** Resource ID defined in {@link app.R}{@code .id.id_quaternary} */
  public static final int idQuaternary = R.id.id_quaternary;
}
