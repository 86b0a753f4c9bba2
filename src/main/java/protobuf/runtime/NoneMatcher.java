package protobuf.runtime;

public final class NoneMatcher extends NamedCharMatcher {
  public static final NoneMatcher INSTANCE = new NoneMatcher();

  public NoneMatcher() {
    super("CharMatcher.none()");
  }
}
