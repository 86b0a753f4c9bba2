package protobuf.runtime;

public final class ListingMessageBuilder extends LiteMessageBuilder implements LiteMessageOrBuilder {

public ListingMessageBuilder(ListingBuilderMarker builder) {super(ListingMessage.getDefaultInstance());}

}
