package protobuf.runtime;

public final class RecordMessageBuilder extends LiteMessageBuilder implements LiteMessageOrBuilder {

public RecordMessageBuilder(RecordBuilderMarker builder) {super(RecordMessage.getDefaultInstance());}

}
