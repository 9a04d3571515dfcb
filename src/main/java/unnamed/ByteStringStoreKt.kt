/*
 * Wraps a ByteStringStore builder in a protobuf Kotlin DSL: the data property reads and writes the
 * builder's field, and _build turns it into a message.
 */
package unnamed

public object ByteStringStoreKt {
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: ByteStringStoreOuterClass.ByteStringStore.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: ByteStringStoreOuterClass.ByteStringStore.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): ByteStringStoreOuterClass.ByteStringStore = _builder.build()

    /**
     * Reads and writes go straight to the wrapped builder, so any data set before _build ends up
     * in the built message.
     */
    public var data: com.google.protobuf.ByteString
      @JvmName("getData")
      get() = _builder.getData()
      @JvmName("setData")
      set(value) {
        _builder.setData(value)
      }
  }
}
