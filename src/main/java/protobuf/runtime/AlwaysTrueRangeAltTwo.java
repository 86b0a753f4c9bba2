package protobuf.runtime;

public final class AlwaysTrueRangeAltTwo implements ValueVerifier {
  public static final ValueVerifier INSTANCE = new AlwaysTrueRangeAltTwo();

  @Override
  public final boolean isValidValue(int value) {
    return value == 0
        || value == 1
        || value == 2
        || value == 3;
  }
}
