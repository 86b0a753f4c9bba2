package protobuf.runtime;

public final class EntryMessageBuilder extends LiteMessageBuilder implements LiteMessageOrBuilder {

public EntryMessageBuilder(EntryBuilderMarker builder) {super(EntryMessage.getDefaultInstance());}

}
