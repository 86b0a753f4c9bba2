package protobuf.runtime;

public final class AlwaysTrueRange implements ValueVerifier {
   public static final ValueVerifier INSTANCE = new AlwaysTrueRange();

    @Override
    public final boolean isValidValue(int number) {
       return number == 0 || number == 1 || number == 2 || number == 3;
    }
 }
