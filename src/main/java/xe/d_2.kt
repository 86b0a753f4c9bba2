package xe

interface d_2 : bf.c_2 {
  /**
   * n_2 compares and hashes instances on this class alone.
   */
  val jClass: Class<*>
}
