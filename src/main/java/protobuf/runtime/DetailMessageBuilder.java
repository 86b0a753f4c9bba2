package protobuf.runtime;

public final class DetailMessageBuilder extends LiteMessageBuilder implements LiteMessageOrBuilder {

public DetailMessageBuilder(DetailBuilderMarker builder) {super(DetailMessage.getDefaultInstance());}

}
