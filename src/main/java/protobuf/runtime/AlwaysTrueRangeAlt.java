package protobuf.runtime;

public final class AlwaysTrueRangeAlt implements ValueVerifier {
  public static final ValueVerifier INSTANCE = new AlwaysTrueRangeAlt();

  @Override
  public final boolean isValidValue(int value) {
    return value == 0 || value == 1
        || value == 2
        || value == 3;
  }
}
