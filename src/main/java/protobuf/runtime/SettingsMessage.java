package protobuf.runtime;

public final class SettingsMessage extends LiteMessage implements LiteMessageOrBuilder {
private int bitField0;
private int name_ ;
private int mode_ ;
private int size_ ;
private int width_ ;
private float tag_ ;
private NestedSettings depth_;private static final SettingsMessage DEFAULT_INSTANCE = new SettingsMessage();
static {LiteMessage.registerDefaultInstance(SettingsMessage.class, DEFAULT_INSTANCE);}
@Override
public final Object dynamicMethod(int methodToInvoke, Object arg0, Object arg1) {
byte p0 ;
switch (methodToInvoke - 1) {case 0: return memoizedIsInitialized;case 2: Object[] objects = {"", "", "", "", "", "", ""};return LiteMessage.newMessageInfo(DEFAULT_INSTANCE, "", objects);case 3: return new SettingsMessage();case 4: return new SettingsMessageBuilder(null);case 5: return DEFAULT_INSTANCE;default: p0 = arg0 == null ? (byte) 0 : (byte) 1; this.memoizedIsInitialized = p0; return null;} } private byte memoizedIsInitialized = 2;
public static SettingsMessage getDefaultInstance(){return DEFAULT_INSTANCE;}
}
