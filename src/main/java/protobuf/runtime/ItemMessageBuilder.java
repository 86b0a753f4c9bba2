package protobuf.runtime;

public final class ItemMessageBuilder extends LiteMessageBuilder implements LiteMessageOrBuilder {

public ItemMessageBuilder(ItemBuilderMarker builder) {super(ItemMessage.getDefaultInstance());}

}
