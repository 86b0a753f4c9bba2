package protobuf.runtime;

public final class StateMessageBuilder extends LiteMessageBuilder implements LiteMessageOrBuilder {

public StateMessageBuilder(StateBuilderMarker builder) {super(StateMessage.getDefaultInstance());}

}
