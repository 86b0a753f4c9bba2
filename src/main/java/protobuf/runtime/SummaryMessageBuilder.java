package protobuf.runtime;

public final class SummaryMessageBuilder extends LiteMessageBuilder implements LiteMessageOrBuilder {

public SummaryMessageBuilder(SummaryBuilderMarker builder) {super(SummaryMessage.getDefaultInstance());}

}
