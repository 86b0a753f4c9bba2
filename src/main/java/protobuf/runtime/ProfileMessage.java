package protobuf.runtime;

public final class ProfileMessage extends LiteMessage implements LiteMessageOrBuilder {
private int bitField0;
private int id_ ;
private float ratio_ ;
private boolean enabled_ ;
private boolean visible_ ;
private String name_ = "";
private String title_ = "";
@Override
public final Object dynamicMethod(int methodToInvoke, Object arg0, Object arg1) {switch (methodToInvoke - 1) {case 0: return (byte) 1;case 2: Object[] objects = {"", "", "", "", "", "", ""};return LiteMessage.newMessageInfo(DEFAULT_INSTANCE, "", objects);case 3: return new ProfileMessage();case 4: return new ProfileMessageBuilder(null);case 5: return DEFAULT_INSTANCE;default: return null;}}private static final ProfileMessage DEFAULT_INSTANCE = new ProfileMessage();static{ LiteMessage.registerDefaultInstance(ProfileMessage.class, DEFAULT_INSTANCE);}
public static ProfileMessage getDefaultInstance(){return DEFAULT_INSTANCE;}
}
