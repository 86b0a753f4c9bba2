package protobuf.runtime;

public final class SchemaFactory {

  public static final MapFieldHandler FULL_SCHEMA = loadSchemaForFullRuntime();
  public static final MapFieldHandler LITE_SCHEMA = new MapFieldHandler();

  /**
   * Returns a singleton of {@link MapFieldHandler} for the full runtime, or null if the full
   * implementation is not available.
   */
  public static MapFieldHandler getFullSchema() {
    return FULL_SCHEMA;
  }

  /**
   * Returns a singleton of {@link MapFieldHandler} for the lite runtime.
   */
  public static MapFieldHandler getLiteSchema() {
    return LITE_SCHEMA;
  }

  private static MapFieldHandler loadSchemaForFullRuntime() {
    try {
      Class<?> clazz = Class.forName("com.google.protobuf.MapFieldSchemaFull");
      return (MapFieldHandler) clazz.getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      return null;
    }
  }
}
