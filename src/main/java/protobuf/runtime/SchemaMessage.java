package protobuf.runtime;

public final class SchemaMessage extends LiteMessage implements LiteMessageOrBuilder {
private int bitField0;
private InnerMessage inner_;
private int count_ ;

@Override
public final Object dynamicMethod(int methodToInvoke, Object arg0, Object arg1) {switch (methodToInvoke - 1) {case 0: return (byte) 1;case 2: Object[] objects = {"", "", ""};return LiteMessage.newMessageInfo(DEFAULT_INSTANCE, "", objects);case 3: return new SchemaMessage();case 4: return new SchemaMessageBuilder(null);case 5: return DEFAULT_INSTANCE;default: return null;}}private static final SchemaMessage DEFAULT_INSTANCE = new SchemaMessage();static{ LiteMessage.registerDefaultInstance(SchemaMessage.class, DEFAULT_INSTANCE);}
public static SchemaMessage getDefaultInstance(){return DEFAULT_INSTANCE;}
}
