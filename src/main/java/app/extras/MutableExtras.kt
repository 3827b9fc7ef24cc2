/*
 * Copies every entry of the given extras into its own map when built; the no-argument form starts
 * from Empty.
 */
package app.extras

/**
 * エクストラを値に格納する[CreationExtras]の実装。
 *
 * @param initialExtras 作成時にこの[CreationExtras]に直接挿入される追加オプション。
 */
public class MutableExtras(initialExtras: CreationExtras) : CreationExtras() {
    public constructor() : this(initialExtras = Empty)

    init {
        extras.putAll(initialExtras.extras)
    }
}
