package protobuf.runtime;

public final class GroupMessageBuilder extends LiteMessageBuilder implements LiteMessageOrBuilder {

public GroupMessageBuilder(GroupBuilderMarker builder) {super(GroupMessage.getDefaultInstance());}

}
