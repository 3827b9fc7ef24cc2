package app.chat.flow

import okio.BufferedSource
import java.io.IOException
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

/* Reads the zip64 and NTFS extra fields of an entry into the given refs. */
class ZipExtraFieldReader(
  @JvmField val hasZip64Extra: Ref.BooleanRef,
  @JvmField val minExtraLength: Long,
  @JvmField val uncompressedSize: Ref.LongRef,
  @JvmField val source: BufferedSource,
  @JvmField val compressedSize: Ref.LongRef,
  @JvmField val localHeaderOffset: Ref.LongRef,
  @JvmField val modifiedTime: Ref.ObjectRef<Long?>,
  @JvmField val accessTime: Ref.ObjectRef<Long?>,
  @JvmField val createTime: Ref.ObjectRef<Long?>,
) : Lambda<Unit>(2), Function2<Int, Long, Unit> {
  /**
   * Called once per extra field with its tag and data length. Only tag 1 (zip64) and tag 10 (NTFS)
   * are read.
   */
  override fun invoke(
    tag: Int,
    byteCount: Long,
  ) {
    when (tag) {
      1 -> {
        // The flag lives outside this call, so a second zip64 field on the same entry is rejected.
        if (hasZip64Extra.element) {
          throw IOException("bad zip: zip64 extra repeated")
        }
        hasZip64Extra.element = true
        // Too short a field fails before any value is read.
        if (byteCount < minExtraLength) throw IOException("bad zip: zip64 extra too short")

        // 0xffffffff marks a value that is stored in the zip64 extra field; the others keep their header value.
        uncompressedSize.element = if (uncompressedSize.element == 0xffffffffL) source.readLongLe() else uncompressedSize.element
        compressedSize.element = if (compressedSize.element == 0xffffffffL) source.readLongLe() else compressedSize.element
        localHeaderOffset.element = if (localHeaderOffset.element == 0xffffffffL) source.readLongLe() else localHeaderOffset.element
      }

      10 -> {
        // NTFS data starts with 4 reserved bytes. They are skipped, and the remaining byteCount -
        // 4 go to ZipTimestampReader.
        if (byteCount < 4L) throw IOException("bad zip: NTFS extra too short")
        source.skip(4L)
        source.readExtra(
          byteCount = (byteCount - 4).toInt(),
          read = ZipTimestampReader(modifiedTime, source, accessTime, createTime),
        )
      }

      else -> {
        // Ignore this tag and its data.
      }
    }
  }
}
