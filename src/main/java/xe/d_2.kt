package xe

import kotlin.reflect.KDeclarationContainer

interface d_2 : KDeclarationContainer {
  /**
   * n_2 compares and hashes instances on this class alone.
   */
  val jClass: Class<*>
}
