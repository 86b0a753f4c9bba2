package protobuf.runtime;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a set of {@link RegisteredExtension} objects, keyed by containing message type and
 * field number. Used with {@link BaseMessage} to let the parser know which extensions to
 * recognize.
 */
public final class ExtensionRegistry {

  /** Construct a new, empty instance.  */
  public ExtensionRegistry() {
    this.extensionsByKey = new HashMap();
  }

  /** Get the singleton empty registry.  */
  public static ExtensionRegistry getEmptyRegistry() {
    return EMPTY;
  }

  /**
   * Returns the registry of all generated extensions, loading it once on first use.
   */
  public static ExtensionRegistry getGeneratedRegistry() {
    ExtensionRegistry result = globalInstance;
    if (result == null) {
      synchronized (ExtensionRegistry.class) {
        result = globalInstance;
        if (result == null) {
          globalInstance = result = ExtensionRegistryLoader.load(ExtensionRegistry.class);
        }
      }
    }
    return result;
  }

  public final RegisteredExtension findExtensionByNumber(BaseMessage containingType, int fieldNumber) {
    return (RegisteredExtension)
        extensionsByKey.get(new TypeNumberKey(containingType, fieldNumber));
  }

  /**
   * Construct an empty, unmodifiable registry.
   */
  public ExtensionRegistry(boolean empty) {
    this.extensionsByKey = Collections.emptyMap();
  }

  public static final ExtensionRegistry EMPTY;

  static {
    EMPTY = new ExtensionRegistry(true);
  }

  /**
   * A map of extensions.
   */
  public final Map extensionsByKey;

  public static volatile ExtensionRegistry globalInstance;

}
