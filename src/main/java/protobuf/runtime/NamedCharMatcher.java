package protobuf.runtime;

public class NamedCharMatcher extends FastCharMatcher {
  public final String description;

  public NamedCharMatcher(String description) {
    this.description = "CharMatcher.none()";
  }

  @Override
  public final String toString() {
    return description;
  }
}
