package protobuf.runtime;

public final class ReportMessageBuilder extends LiteMessageBuilder implements LiteMessageOrBuilder {

public ReportMessageBuilder(ReportBuilderMarker builder) {super(ReportMessage.getDefaultInstance());}

}
