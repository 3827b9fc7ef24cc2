/*
 * Robolectric tests that call public classes of the app packages directly, outside any screen:
 * extras copying, an enum entry list, a suppressed-exception lookup, carousel helpers, a zip
 * extra-field reader, a flow transformer and small runnable and function objects. Most tests build
 * inputs by hand, make one call and collect several results in a list, so one assertEquals checks
 * them together. The le and readZipExtra helpers build little-endian extra blocks and read the
 * reader's outputs back through Kotlin Ref boxes.
 */
package yt.xem.cyveto

import android.app.Activity
import android.content.pm.ApplicationInfo.FLAG_SUPPORTS_RTL
import android.graphics.*
import android.os.Looper
import android.util.DisplayMetrics
import android.view.View
import android.view.View.MeasureSpec.*
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.*
import app.carousel.*
import app.chat.data.*
import app.chat.flow.*
import app.cyveto.async.*
import app.enums.EnumEntriesList
import app.extras.MutableExtras
import app.fragment.FragmentException
import app.parser.MessageParser
import app.reflect.SuppressedMethodLookup
import app.voice.DeferredAction
import com.google.android.material.carousel.CarouselLayoutManager
import com.google.android.material.carousel.MaskableFrameLayout
import java.io.IOException
import kotlin.coroutines.intrinsics.*
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.FlowCollector
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The public calls of the other packages. */
@RunWith(RobolectricTestRunner::class)
class PublicCallsTest {
    /**
     * Three constants, so the list has a valid middle index and a last one for lastIndexOf.
     */
    private enum class Abc { A, B, C }
    /**
     * A second enum type, used to look up a value that cannot be in the Abc list.
     */
    private enum class Xy { X, Y }

    /** MutableExtras copies a CreationExtras; equality, hash and text go by entries. */
    @Test
    fun extrasCopyByEntries() {
        val source = MutableExtras().apply { extras["k"] = 1 }
        val copy = MutableExtras(source)
        assertEquals(listOf(source, source.hashCode(), "CreationExtras(extras={k=1})"), listOf(copy, copy.hashCode(), "$copy"))
        // Adding to the copy's map leaves the source unchanged, so the copy holds its own map
        // rather than sharing it.
        copy.extras["j"] = 2
        assertEquals(mapOf<Any?, Any?>("k" to 1), source.extras)
        assertNotEquals(source, copy)
    }

    /** EnumEntriesList get (with its own error), contains, indexOf, lastIndexOf by identity. */
    @Test
    fun enumEntriesList() {
        val list = EnumEntriesList(Abc.values())
        assertEquals(Abc.B, list[1])
        // Index 5 against size 3 throws with the list's own message wording.
        assertEquals("index: 5, size: 3", assertThrows(IndexOutOfBoundsException::class.java) { list[5] }.message)
        assertEquals(listOf(true, 2, 2), listOf(Abc.C in list, list.indexOf(Abc.C), list.lastIndexOf(Abc.C)))
        // Built from an array of A and B only, so C is absent and lastIndexOf gives -1.
        val partial = EnumEntriesList(arrayOf(Abc.A, Abc.B))
        assertEquals(listOf(false, -1), listOf(Abc.C in partial, partial.lastIndexOf(Abc.C)))
        @Suppress("UNCHECKED_CAST")
        val other = list as List<Any>
        assertEquals(listOf(false, -1), listOf(Xy.Y in other, other.indexOf(Xy.Y)))
    }

    /** The method found adds a suppressed exception. FragmentException keeps its fragment. */
    @Test
    fun suppressedLookupAndFragmentException() {
        val main = Exception()
        val other = IllegalStateException()
        // addSuppressedMethod is nullable; !! asserts the lookup found the method, which is then
        // invoked reflectively.
        SuppressedMethodLookup.addSuppressedMethod!!.invoke(main, other)
        assertSame(other, main.suppressed.single())
        val f = Fragment()
        FragmentException(f, "boom").let { assertEquals(listOf(f, "boom"), listOf(it.fragment, it.message)) }
    }

    /** The parent start by mode and direction, the scroller modes, the size listener, the empty overlay. */
    @Test
    fun carousel() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var requests = 0
        val manager = object : CarouselLayoutManager() { override fun requestLayout() { requests++; super.requestLayout() } }
        val rv = RecyclerView(activity).apply { layoutManager = manager; adapter = Items() }
        // The view is measured and laid out by hand at 400×200, so the carousel has placed
        // children before the checks.
        activity.setContentView(rv, ViewGroup.LayoutParams(400, 200))
        rv.measure(makeMeasureSpec(400, EXACTLY), makeMeasureSpec(200, EXACTLY))
        rv.layout(0, 0, 400, 200)
        // Reads parentStart for the two modes, 0 and 1.
        val offsets = { listOf(0, 1).map { CarouselKeyline(manager, it).parentStart } }
        assertEquals(listOf(0, 0), offsets())
        // A layout direction resolves to RTL only when the application declares RTL support, so
        // the flag is set before switching.
        activity.applicationInfo.flags = activity.applicationInfo.flags or FLAG_SUPPORTS_RTL
        rv.layoutDirection = View.LAYOUT_DIRECTION_RTL
        // In RTL, mode 1 starts at the right edge (400, the width), while mode 0 still starts at
        // 0.
        assertEquals(listOf(0, 400), offsets())

        val child = rv.getChildAt(1)
        val dpi = DisplayMetrics().apply { densityDpi = 400 }
        // The scroller is given target 4 and started on the manager; it returns no scroll vector
        // and a zero dx and dy for snap -1.
        val fixed = CarouselScroller(manager, activity).apply { targetPosition = 4; manager.startSmoothScroll(this) }
        assertNull(fixed.computeScrollVectorForPosition(4))
        assertEquals(listOf(0, 0), listOf(fixed.calculateDxToMakeVisible(child, -1), fixed.calculateDyToMakeVisible(child, -1)))
        // With densityDpi 400, the manager-backed scroller gives 25f / 400 = 0.0625 per pixel; the
        // context-only one gives 0.25 whatever the dpi.
        assertEquals(listOf(25f / 400, 0.25f), listOf(fixed, CarouselScroller(activity)).map { it.calculateSpeedPerPixel(dpi) })
        // Stops the smooth scroll started above, so it does not run during the idles below.
        rv.stopScroll()

        val listener = CarouselLayoutListener(manager)
        // idle runs pending main-thread tasks, then returns the requestLayout count.
        val idle = { shadowOf(Looper.getMainLooper()).idle(); requests }
        val before = idle()
        // The bounds move but keep 400×200, so no layout is requested.
        listener.onLayoutChange(rv, 10, 10, 410, 210, 0, 0, 400, 200)
        assertEquals(before, idle())
        // The width shrinks from 400 to 300; the count rises by one only after idling, so the
        // request is posted rather than made at once.
        listener.onLayoutChange(rv, 0, 0, 300, 200, 0, 0, 400, 200)
        assertEquals(listOf(before, before + 1), listOf(requests, idle()))

        var lines = 0
        // Counts drawLine calls on a canvas that draws nothing.
        val canvas = object : Canvas() { override fun drawLine(x0: Float, y0: Float, x1: Float, y1: Float, p: Paint) { lines++ } }
        CarouselDebugDecoration().onDrawOver(canvas, rv, RecyclerView.State())
        assertEquals(0, lines)
    }

    /**
     * Five fixed 150×200 maskable items, with nothing to bind.
     */
    private class Items : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = 5
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(MaskableFrameLayout(parent.context).apply { layoutParams = RecyclerView.LayoutParams(150, 200) }) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
    }

    /**
     * Writes each long as eight little-endian bytes.
     */
    private fun le(vararg longs: Long) = Buffer().apply { longs.forEach { writeLongLe(it) } }.readByteArray()

    /** Runs (tag, data) fields through readExtra as a zip entry reader does; [header] sizes of 0xffffffff are in zip64. */
    private fun readZipExtra(vararg fields: Pair<Int, ByteArray>, header: List<Long> = List(3) { 0xffffffffL }): List<Long?> {
        // Each field is written as tag, then data length (both little-endian shorts), then the
        // data.
        val src = Buffer().apply { fields.forEach { (tag, data) -> writeShortLe(tag); writeShortLe(data.size); write(data) } }
        val seen = Ref.BooleanRef()
        val sizes = header.map { Ref.LongRef().apply { element = it } }
        val times = List(3) { Ref.ObjectRef<Long?>() }
        // The second argument is 8 bytes for each header value marked 0xffffffff, 24 by default;
        // the Ref boxes carry header sizes in and decoded values out.
        src.readExtra(src.size.toInt(), ZipExtraFieldReader(seen, 8L * header.count { it == 0xffffffffL }, sizes[0], src, sizes[1], sizes[2], times[0], times[1], times[2]))
        return sizes.map { it.element } + times.map { it.element }
    }

    /** Zip64 sizes/offset (only those the header marks) and NTFS FILETIMEs of an extra block, other tags skipped; the three errors. */
    @Test
    fun zipExtraFields() {
        // The zip64 field holds three longs (24 bytes); the NTFS field holds 4 reserved bytes,
        // attribute tag 1 of size 24, then three times.
        val zip64 = 1 to le(100, 101, 102)
        val ntfs = 10 to Buffer().writeIntLe(0).writeShortLe(1).writeShortLe(24).write(le(7, 8, 9)).readByteArray()
        // The middle tag's 5 bytes are skipped by their length, and decoding goes on with the NTFS
        // field.
        assertEquals(listOf<Long?>(100, 101, 102, 7, 8, 9), readZipExtra(zip64, 0x5455 to ByteArray(5), ntfs))
        // Only the first header value is marked, so one long (100) is read from zip64; 5000 and 64
        // stay as given, and without an NTFS field the times stay null.
        assertEquals(listOf<Long?>(100, 5000, 64, null, null, null), readZipExtra(1 to le(100), header = listOf(0xffffffffL, 5000, 64)))
        fun error(vararg fields: Pair<Int, ByteArray>) = assertThrows(IOException::class.java) { readZipExtra(*fields) }.message
        assertEquals("bad zip: zip64 extra repeated", error(zip64, zip64))
        assertEquals("bad zip: zip64 extra too short", error(1 to le(100, 101)))
        assertEquals("bad zip: NTFS extra too short", error(10 to ByteArray(2)))
    }

    /** ChatTransformer.transform emits mapped items in order via a suspending collector; a resume does not restart. */
    @Test
    fun transformResumes() = runBlocking {
        val got = mutableListOf<Any?>()
        var mapped = 0
        var suspended = false
        // The collector yields before it records, so every emit can suspend the transform.
        val collector = FlowCollector<Any?> { yield(); got += it }
        // The mapper counts its calls and prefixes "x".
        val store = ConfigStore { mapped++; "x$it" }
        // Passes the raw continuation as transform's last argument and notes when it returns
        // COROUTINE_SUSPENDED; runBlocking then resumes it, and the call still ends in Unit.
        suspend fun run(paused: Boolean, done: Boolean) = suspendCoroutineUninterceptedOrReturn<Any?> {
            ChatTransformer.transform(ChatRepository(listOf(1, 2, 3)), store, collector, null, paused, done, it)
                .also { r -> if (r === COROUTINE_SUSPENDED) suspended = true }
        }
        assertEquals(Unit, run(paused = false, done = false))
        assertTrue(suspended)
        assertEquals(listOf("x1", "x2", "x3"), got)
        // Together these two calls raise mapped from 3 to 6 while got stays at 3, so neither adds
        // anything to the collector.
        run(paused = false, done = true)
        run(paused = true, done = false)
        assertEquals(listOf(3, 6), listOf(got.size, mapped))
    }

    /** SocketEventHandler 0 scrolls to the last message, 2 hands a typeface, others resume; other kinds. */
    @Test
    fun otherKinds() {
        // A real MainActivity supplies messagesAdapter, whose size sets the scroll target.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var scrolled = -1
        val rv = RecyclerView(activity).apply {
            // The layout manager records the requested position instead of scrolling.
            layoutManager = object : LinearLayoutManager(activity) { override fun scrollToPosition(position: Int) { scrolled = position } }
        }
        SocketEventHandler(rv, 0, activity).run()
        // With no messages, the target is 0.
        assertEquals(0, scrolled)
        MessageParser.parse(JSONObject("""{"messages":[{"id":1},{"id":2},{"id":3}]}""")).forEach(activity.messagesAdapter::addMessage)
        SocketEventHandler(rv, 0, activity).run()
        // After three added messages, the target is 2, the last index.
        assertEquals(2, scrolled)

        var font: Typeface? = null
        val callback = object : ResourcesCompat.FontCallback() {
            override fun onFontRetrieved(typeface: Typeface) { font = typeface }
            override fun onFontRetrievalFailed(reason: Int) = Unit
        }
        // Kind 2 hands the given typeface to onFontRetrieved.
        SocketEventHandler(callback, 2, Typeface.MONOSPACE).run()
        assertSame(Typeface.MONOSPACE, font)
        // Kind 3 must resume the continuation; the 5 s timeout fails the test if it never does.
        runBlocking { withTimeout(5_000) { suspendCancellableCoroutine<Unit> { SocketEventHandler(it, 3, Dispatchers.Unconfined).run() } } }

        val finder = InteractionHandler(2, charArrayOf(',', ';'))
        // Searching "a,b;c" from 0 finds ',' and gives (1, 1); from 2 it finds ';' and gives (3,
        // 1); from 4 nothing is left, so null.
        assertEquals(listOf(1 to 1, 3 to 1, null), listOf(0, 2, 4).map { finder("a,b;c", it) })
        // With 'X' as the only delimiter, "x" gives null, so matching is not case-folded.
        assertNull(InteractionHandler(2, charArrayOf('X'))("x", 0))
        // The search starts at index 1 of "ab12cd" and finds "12" at 2..3.
        assertEquals(2..3, (DeferredAction(Regex("\\d+"), "ab12cd", 1)() as MatchResult).range)
        assertNull(DeferredAction(Regex("\\d+"), "abcd", 1)())
        assertEquals(Unit, ImageLoaderProvider(0)())
    }
}
