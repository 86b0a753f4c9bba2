package protobuf.runtime;

public final class AttributeMessage extends LiteMessage implements LiteMessageOrBuilder {
private static final AttributeMessage DEFAULT_INSTANCE = new AttributeMessage();static{ LiteMessage.registerDefaultInstance(AttributeMessage.class, DEFAULT_INSTANCE);}
private int bitField0;
private float priority_ ;
private String key_ = "";
private String value_ = "";
private ProtoList attr_ = LiteMessage.emptyProtoList();

@Override
public final Object dynamicMethod(int methodToInvoke, Object arg0, Object arg1) {byte p0 ;switch (methodToInvoke - 1) {case 0: return memoizedIsInitialized;case 2: Object[] objects = {"", "", "", "", AttributeEntry.class, ""};return LiteMessage.newMessageInfo(DEFAULT_INSTANCE, "", objects);case 3: return new AttributeMessage();case 4: return new AttributeMessageBuilder(null);case 5: return DEFAULT_INSTANCE;default: p0 = arg0 == null ? (byte) 0 : (byte) 1; this.memoizedIsInitialized = p0; return null;} } private byte memoizedIsInitialized = 2;
public static AttributeMessage getDefaultInstance(){return DEFAULT_INSTANCE;}
}
