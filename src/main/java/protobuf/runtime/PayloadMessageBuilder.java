package protobuf.runtime;

public final class PayloadMessageBuilder extends LiteMessageBuilder implements LiteMessageOrBuilder {

public PayloadMessageBuilder(PayloadBuilderMarker builder) {super(PayloadMessage.getDefaultInstance());}

}
