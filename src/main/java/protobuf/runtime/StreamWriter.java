package protobuf.runtime;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface StreamWriter {
   void writeSInt32(int fieldNum, int value) throws IOException;

   void writeFixed32(int fieldNum, int value) throws IOException;

   void writeSFixed32(int fieldNum, int value) throws IOException;

   void writeInt64(int fieldNum, long value) throws IOException;

   void writeUInt64(int fieldNum, long value) throws IOException;

   void writeSInt64(int fieldNum, long value) throws IOException;

   void writeFixed64(int fieldNum, long value) throws IOException;

   void writeSFixed64(int fieldNum, long value) throws IOException;

   void writeFloat(int fieldNum, float value) throws IOException;

   void writeDouble(int fieldNum, double value) throws IOException;

   void writeEnum(int fieldNum, int value) throws IOException;

   void writeInt32(int fieldNum, int value) throws IOException;

   void writeUInt32(int fieldNum, int value) throws IOException;

   void writeBool(int fieldNum, boolean value) throws IOException;

   void writeString(int fieldNum, String value) throws IOException;

   void writeBytes(int fieldNum, ByteSequence value) throws IOException;

   void writeMessage(int fieldNum, Object value) throws IOException;

   void writeMessageWithSchema(int fieldNum, Object value, MessageSchema schema) throws IOException;

   @Deprecated
   void writeGroupWithSchema(int fieldNum, Object value, MessageSchema schema) throws IOException;

   @Deprecated
   void writeStartGroup(int fieldNum) throws IOException;

   @Deprecated
   void writeEndGroup(int fieldNum) throws IOException;

   void writeInt32List(int fieldNum, List value, boolean packed) throws IOException;

   void writeFixed32List(int fieldNum, List value, boolean packed) throws IOException;

   void writeInt64List(int fieldNum, List value, boolean packed) throws IOException;

   void writeUInt64List(int fieldNum, List value, boolean packed) throws IOException;

   void writeFixed64List(int fieldNum, List value, boolean packed) throws IOException;

   void writeFloatList(int fieldNum, List value, boolean packed) throws IOException;

   void writeDoubleList(int fieldNum, List value) throws IOException;

   void writeBoolList(int fieldNum, List value) throws IOException;

   void writeStringList(int fieldNum, List value, boolean packed) throws IOException;

   void writeBytesList(int fieldNum, List value, boolean packed) throws IOException;

   void writeUInt32List(int fieldNum, List value, boolean packed) throws IOException;

   void writeEnumList(int fieldNum, List value, boolean packed) throws IOException;

   void writeSFixed32List(int fieldNum, List value, boolean packed) throws IOException;

   void writeSFixed64List(int fieldNum, List value, boolean packed) throws IOException;

   void writeSInt32List(int fieldNum, List value, boolean packed) throws IOException;

   void writeSInt64List(int fieldNum, List value, boolean packed) throws IOException;

   void writeMap(int fieldNum, MapEntryMetadata metadata, Map map) throws IOException;
}
