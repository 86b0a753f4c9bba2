package protobuf.runtime;

public final class PairMessage extends LiteMessage implements LiteMessageOrBuilder {
private PairElement left_;
private PairElement right_;
@Override
public final Object dynamicMethod(int methodToInvoke, Object arg0, Object arg1) {switch (methodToInvoke - 1) {case 0: return (byte) 1;case 2: Object[] objects = {"", ""};return LiteMessage.newMessageInfo(DEFAULT_INSTANCE, "", objects);case 3: return new PairMessage();case 4: return new PairMessageBuilder(null);case 5: return DEFAULT_INSTANCE;default: return null;}}private static final PairMessage DEFAULT_INSTANCE = new PairMessage();static{ LiteMessage.registerDefaultInstance(PairMessage.class, DEFAULT_INSTANCE);}
public static PairMessage getDefaultInstance(){return DEFAULT_INSTANCE;}
}
