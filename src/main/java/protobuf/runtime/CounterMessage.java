package protobuf.runtime;

public final class CounterMessage extends LiteMessage implements LiteMessageOrBuilder {
private int bitField0;
private int status_ ;
private long timestamp_ ;
@Override
public final Object dynamicMethod(int methodToInvoke, Object arg0, Object arg1) {switch (methodToInvoke - 1) {case 0: return (byte) 1;case 2: Object[] objects = {"", "", CounterStatus.verifier, ""};return LiteMessage.newMessageInfo(DEFAULT_INSTANCE, "", objects);case 3: return new CounterMessage();case 4: return new CounterMessageBuilder(null);case 5: return DEFAULT_INSTANCE;default: return null;}}private static final CounterMessage DEFAULT_INSTANCE = new CounterMessage();static{ LiteMessage.registerDefaultInstance(CounterMessage.class, DEFAULT_INSTANCE);}
public static CounterMessage getDefaultInstance(){return DEFAULT_INSTANCE;}
}
