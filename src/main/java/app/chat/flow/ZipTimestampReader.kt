package app.chat.flow

import java.io.IOException
import kotlin.jvm.internal.Ref
import okio.BufferedSource

/* Reads the attributes of an NTFS extra field; attribute 1 holds the three Windows FILETIMEs. */
class ZipTimestampReader(
  @JvmField val modifiedTime: Ref.ObjectRef<Long?>,
  @JvmField val source: BufferedSource,
  @JvmField val accessTime: Ref.ObjectRef<Long?>,
  @JvmField val createTime: Ref.ObjectRef<Long?>,
) : (Int, Long) -> Unit {
  override fun invoke(attributeId: Int, attributeSize: Long) {
    if (attributeId != 1) return
    if (modifiedTime.element != null) throw IOException("bad zip: NTFS extra attribute tag 0x0001 repeated")
    if (attributeSize != 24L) throw IOException("bad zip: NTFS extra attribute tag 0x0001 size != 24")
    modifiedTime.element = source.readLongLe()
    accessTime.element = source.readLongLe()
    createTime.element = source.readLongLe()
  }
}

/**
 * Walks the (tag, size, data) records of a zip extra block of byteCount bytes, calling read with
 * each tag and data size; data that read leaves unread is skipped.
 */
fun BufferedSource.readExtra(byteCount: Int, read: (Int, Long) -> Unit) {
  var remaining = byteCount.toLong()
  while (remaining != 0L) {
    if (remaining < 4) throw IOException("bad zip: truncated header in extra field")
    val tag = readShortLe().toInt() and 0xffff
    val size = readShortLe().toLong() and 0xffff
    remaining -= 4
    if (remaining < size) throw IOException("bad zip: truncated value in extra field")
    require(size)
    val before = buffer.size
    read(tag, size)
    val left = size + buffer.size - before
    if (left < 0) throw IOException("unsupported zip: too many bytes processed for $tag")
    if (left > 0) buffer.skip(left)
    remaining -= size
  }
}
