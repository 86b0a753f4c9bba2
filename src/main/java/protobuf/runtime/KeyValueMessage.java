package protobuf.runtime;

public final class KeyValueMessage extends LiteMessage implements LiteMessageOrBuilder {
private int bitField0;
private boolean flag_ ;
private String key_ = "";
private String value_ = "";
@Override
public final Object dynamicMethod(int methodToInvoke, Object arg0, Object arg1) {switch (methodToInvoke - 1) {case 0: return (byte) 1;case 2: Object[] objects = {"", "", "", ""};return LiteMessage.newMessageInfo(DEFAULT_INSTANCE, "", objects);case 3: return new KeyValueMessage();case 4: return new KeyValueMessageBuilder(null);case 5: return DEFAULT_INSTANCE;default: return null;}}private static final KeyValueMessage DEFAULT_INSTANCE = new KeyValueMessage();static{ LiteMessage.registerDefaultInstance(KeyValueMessage.class, DEFAULT_INSTANCE);}
public static KeyValueMessage getDefaultInstance(){return DEFAULT_INSTANCE;}
}
