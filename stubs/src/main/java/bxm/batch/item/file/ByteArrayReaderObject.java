// Stand-in for the framework's item type of the byte-array reader.
package bxm.batch.item.file;

public class ByteArrayReaderObject {
}
