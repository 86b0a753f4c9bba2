package protobuf.runtime;

public final class EmptyMessage extends LiteMessage implements LiteMessageOrBuilder {
@Override
public final Object dynamicMethod(int methodToInvoke, Object arg0, Object arg1) {switch (methodToInvoke - 1) {case 0: return (byte) 1;case 2: return LiteMessage.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0000", null);case 3: return new EmptyMessage();case 4: return new EmptyMessageBuilder(null);case 5: return DEFAULT_INSTANCE;default: return null;}}private static final EmptyMessage DEFAULT_INSTANCE = new EmptyMessage();static{ LiteMessage.registerDefaultInstance(EmptyMessage.class, DEFAULT_INSTANCE);}
public static EmptyMessage getDefaultInstance(){return DEFAULT_INSTANCE;}
}
