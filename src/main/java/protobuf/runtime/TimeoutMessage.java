package protobuf.runtime;

public final class TimeoutMessage extends LiteMessage implements LiteMessageOrBuilder {
private int bitField0;
private float jitter_ ;
private float scale_ ;
private float offset_ ;
private int retries_ ;
private float factor_ ;
private int timeoutMillis_ = 15000;
@Override
public final Object dynamicMethod(int methodToInvoke, Object arg0, Object arg1) {switch (methodToInvoke - 1) {case 0: return (byte) 1;case 2: Object[] objects = {"", "", "", "", "", TimeoutKind.verifier, "", TimeoutStrategy.verifier, ""};return LiteMessage.newMessageInfo(DEFAULT_INSTANCE, "", objects);case 3: return new TimeoutMessage();case 4: return new TimeoutMessageBuilder(null);case 5: return DEFAULT_INSTANCE;default: return null;}}private static final TimeoutMessage DEFAULT_INSTANCE = new TimeoutMessage();static{ LiteMessage.registerDefaultInstance(TimeoutMessage.class, DEFAULT_INSTANCE);}
public static TimeoutMessage getDefaultInstance(){return DEFAULT_INSTANCE;}
}
