/*
 * Holds one shared composable lambda instance for each fixed piece of UI in the app screens, so
 * every composition reuses the same object and the runtime can tell nothing changed. Each property
 * is built once when the object initializes, using composableLambdaInstance with its own integer
 * key. Each body follows the same pattern: record source info, ask the composer whether it must
 * run, and either skip to the group end or emit one child (a page, an icon, a section title, a
 * card or a text) between optional trace markers. The Function2 ones take only the Composer and
 * change flags, while the Function3 ones also receive a LazyItemScope or ColumnScope receiver that
 * their bodies never read.
 */
package com.syvofen.galvolia.ui2

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvofen.galvolia.tr
import com.syvofen.galvolia.update.MirrorPage
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.SmallTitle
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Back
import top.yukonga.miuix.kmp.icon.extended.Refresh
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Only holds vals; nothing here is mutated after initialization, so callers can pass these lambdas
 * straight into composable slots without building new ones on each recomposition.
 */
object `ComposableSingletons$V2AppKt` {
    /**
     * The first argument to composableLambdaInstance is the group key and is reused as the trace
     * id below. The false argument marks the lambda as not tracked, which suits a body that
     * captures no state and so never needs invalidation from outside.
     */
    internal val `lambda$-570335157`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -570335157,
            false,
            { composer: Composer?, `$changed`: Int ->
                var composer = composer
                // Rebinding the parameters as vars lets this body use the same shape as the others
                // in this object, even though neither one is reassigned here.
                var `$changed` = `$changed`
                // Attaches source-location data to the current group for tooling; it has no effect
                // on what gets drawn.
                sourceInformation(composer, "C244@12682L16:V2App.kt#z1ebak")
                // For example, with change flags of 2 the mask gives 2 and 3 = 2, so the first
                // argument is false and bit 1 is 0, and the composer may skip. With flags of 3 the
                // first argument is true, so the body must run.
                if (!composer!!.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
                    // Skipping keeps the output already in the slot table from the last
                    // composition, which is correct because this body reads no inputs that could
                    // have changed.
                    composer.skipToGroupEnd()
                } else {
                    // Tracing calls are made only while a trace is being recorded, so normal
                    // frames pay just this check. Start and end stay paired because both sit under
                    // the same condition around one child call.
                    if (isTraceInProgress()) {
                        traceEventStart(
                            -570335157,
                            `$changed`,
                            -1,
                            "com.syvofen.galvolia.ui2.ComposableSingletons\$V2AppKt.lambda\$-570335157.<anonymous> (V2App.kt:244)",
                        )
                    }
                    // Passes the same composer and 0 as DisclaimerPage's change flags, so the page
                    // decides for itself whether to skip.
                    DisclaimerPage(composer, 0)
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
            },
        ) as Function2<Composer, Int, Unit>

    internal val `lambda$-706362454`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -706362454,
            false,
            { composer: Composer?, `$changed`: Int ->
                var composer = composer
                var `$changed` = `$changed`
                sourceInformation(composer, "C245@12772L10:V2App.kt#z1ebak")
                if (!composer!!.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
                    composer.skipToGroupEnd()
                } else {
                    if (isTraceInProgress()) {
                        traceEventStart(
                            -706362454,
                            `$changed`,
                            -1,
                            "com.syvofen.galvolia.ui2.ComposableSingletons\$V2AppKt.lambda\$-706362454.<anonymous> (V2App.kt:245)",
                        )
                    }
                    // This has the same shape as the other page lambdas, except that it emits
                    // RefsPage and uses its own key.
                    RefsPage(composer, 0)
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
            },
        ) as Function2<Composer, Int, Unit>

    internal val `lambda$-842389751`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -842389751,
            false,
            { composer: Composer?, `$changed`: Int ->
                var composer = composer
                var `$changed` = `$changed`
                sourceInformation(composer, "C246@12886L12:V2App.kt#z1ebak")
                if (!composer!!.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
                    composer.skipToGroupEnd()
                } else {
                    if (isTraceInProgress()) {
                        traceEventStart(
                            -842389751,
                            `$changed`,
                            -1,
                            "com.syvofen.galvolia.ui2.ComposableSingletons\$V2AppKt.lambda\$-842389751.<anonymous> (V2App.kt:246)",
                        )
                    }
                    // MirrorPage comes from the update package rather than ui2, which is why the
                    // object imports it on its own.
                    MirrorPage(composer, 0)
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
            },
        ) as Function2<Composer, Int, Unit>

    internal val `lambda$112053677`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            112053677,
            false,
            { composer: Composer?, `$changed`: Int ->
                var composer = composer
                var `$changed` = `$changed`
                sourceInformation(composer, "C249@13166L13:V2App.kt#z1ebak")
                if (!composer!!.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
                    composer.skipToGroupEnd()
                } else {
                    if (isTraceInProgress()) {
                        traceEventStart(
                            112053677,
                            `$changed`,
                            -1,
                            "com.syvofen.galvolia.ui2.ComposableSingletons\$V2AppKt.lambda\$112053677.<anonymous> (V2App.kt:249)",
                        )
                    }
                    // This has the same skip and trace pattern as the other page lambdas, here
                    // wrapping PrivacyPage.
                    PrivacyPage(composer, 0)
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
            },
        ) as Function2<Composer, Int, Unit>

    /**
     * Used as icon content, since it emits nothing but a single Icon.
     */
    internal val `lambda$1635043961`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            1635043961,
            false,
            { composer: Composer?, `$changed`: Int ->
                var composer = composer
                var `$changed` = `$changed`
                sourceInformation(composer, "C483@29358L31:V2App.kt#z1ebak")
                if (!composer!!.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
                    composer.skipToGroupEnd()
                } else {
                    if (isTraceInProgress()) {
                        traceEventStart(
                            1635043961,
                            `$changed`,
                            -1,
                            "com.syvofen.galvolia.ui2.ComposableSingletons\$V2AppKt.lambda\$1635043961.<anonymous> (V2App.kt:483)",
                        )
                    }
                    // The description text goes through tr, so a screen reader gets the label in
                    // the current language. The null modifier and 0L color are defaults, and the
                    // last argument tells Icon which trailing parameters to fill with their own
                    // defaults.
                    Icon(
                        MiuixIcons.Back,
                        tr("返回"),
                        null as Modifier?,
                        0L,
                        composer,
                        0,
                        12,
                    )
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
            },
        ) as Function2<Composer, Int, Unit>

    /**
     * The LazyItemScope receiver means this is meant for a lazy list item block; the body ignores
     * the receiver.
     */
    internal val `lambda$566880865`: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            566880865,
            false,
            { `$this$item`: LazyItemScope, composer: Composer?, `$changed`: Int ->
                var composer = composer
                var `$changed` = `$changed`
                sourceInformation(composer, "C651@40000L15:V2App.kt#z1ebak")
                // With a receiver, the mask 0x11 covers flag bits for both the receiver slot and
                // the low bit. For example, flags of 16 give 16 and 17 = 16, so the first argument
                // is false and skipping is allowed, while flags of 17 give 17 ≠ 16, so it must
                // run.
                if (!composer!!.shouldExecute(`$changed` and 0x11 != 16, `$changed` and 1)) {
                    composer.skipToGroupEnd()
                } else {
                    if (isTraceInProgress()) {
                        traceEventStart(
                            566880865,
                            `$changed`,
                            -1,
                            "com.syvofen.galvolia.ui2.ComposableSingletons\$V2AppKt.lambda\$566880865.<anonymous> (V2App.kt:651)",
                        )
                    }
                    // BeaconBanners takes no parameters beyond the composer, so 0 flags leave it
                    // to work out any skipping itself.
                    BeaconBanners(composer, 0)
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
            },
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Emits a section header inside a lazy list item.
     */
    internal val `lambda$-746681972`: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -746681972,
            false,
            { `$this$item`: LazyItemScope, composer: Composer?, `$changed`: Int ->
                var composer = composer
                var `$changed` = `$changed`
                sourceInformation(composer, "C1132@72299L22:V2App.kt#z1ebak")
                if (!composer!!.shouldExecute(`$changed` and 0x11 != 16, `$changed` and 1)) {
                    composer.skipToGroupEnd()
                } else {
                    if (isTraceInProgress()) {
                        traceEventStart(
                            -746681972,
                            `$changed`,
                            -1,
                            "com.syvofen.galvolia.ui2.ComposableSingletons\$V2AppKt.lambda\$-746681972.<anonymous> (V2App.kt:1132)",
                        )
                    }
                    // Only the title text is passed. The null modifier, 0L color and null
                    // placeholders are filled in by SmallTitle from the defaults mask in its last
                    // argument.
                    SmallTitle(tr("本地音色"), null as Modifier?, 0L, null, composer, 0, 14)
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
            },
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Wraps a full-width padded Card, and the card's content is another singleton declared further
     * down.
     */
    internal val `lambda$-1174340433`: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1174340433,
            false,
            { `$this$item`: LazyItemScope, composer: Composer?, `$changed`: Int ->
                var composer = composer
                var `$changed` = `$changed`
                sourceInformation(composer, "C1134@72372L149:V2App.kt#z1ebak")
                if (!composer!!.shouldExecute(`$changed` and 0x11 != 16, `$changed` and 1)) {
                    composer.skipToGroupEnd()
                } else {
                    if (isTraceInProgress()) {
                        traceEventStart(
                            -1174340433,
                            `$changed`,
                            -1,
                            "com.syvofen.galvolia.ui2.ComposableSingletons\$V2AppKt.lambda\$-1174340433.<anonymous> (V2App.kt:1134)",
                        )
                    }
                    // The Card content refers to the lambda at the next property. That property is
                    // initialized after this one, but the reference is read only when this body
                    // runs during composition, and by then the whole object is built, so it is
                    // never null. The modifier stretches the card to full width and applies
                    // PagePad on every side.
                    Card(
                        Modifier.Companion.fillMaxWidth()
                            .padding(PagePad),
                        0f,
                        null,
                        null,
                        `lambda$-666592480`,
                        composer,
                        24582,
                        14,
                    )
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
            },
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * The body of the Card above. It shows one Text with a fixed message.
     */
    internal val `lambda$-666592480`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -666592480,
            false,
            { `$this$Card`: ColumnScope, composer: Composer?, `$changed`: Int ->
                var composer = composer
                var `$changed` = `$changed`
                // Holds two source markers because the body makes two composable calls, getSummary
                // and Text.
                sourceInformation(composer, "C1135@72503L7,1135@72433L78:V2App.kt#z1ebak")
                if (!composer!!.shouldExecute(`$changed` and 0x11 != 16, `$changed` and 1)) {
                    composer.skipToGroupEnd()
                } else {
                    if (isTraceInProgress()) {
                        traceEventStart(
                            -666592480,
                            `$changed`,
                            -1,
                            "com.syvofen.galvolia.ui2.ComposableSingletons\$V2AppKt.lambda\$-666592480.<anonymous> (V2App.kt:1135)",
                        )
                    }
                    // The third argument, a color, comes from getSummary, called with the same
                    // composer. The large trailing number is the defaults mask for all the null
                    // and zero arguments after it, so Text uses its own values for those.
                    Text(
                        tr("还没有音色。从下方仓库下载，或导入模型 zip。"),
                        Modifier.Companion.padding(16.dp),
                        getSummary(composer, 0),
                        null,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        composer,
                        48,
                        0,
                        262136,
                    )
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
            },
        ) as Function3<ColumnScope, Composer, Int, Unit>

    // Warning card shown while the base models are missing.
    internal val `lambda$-402185550`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -402185550,
            false,
            { `$this$Card`: ColumnScope, composer: Composer?, `$changed`: Int ->
                var composer = composer
                // This warning card has the same receiver and skip pattern as the empty-state card
                // above.
                var `$changed` = `$changed`
                sourceInformation(composer, "C1142@72948L11,1141@72794L172:V2App.kt#z1ebak")
                // When the composer skips this body, the warning keeps its last drawn color and
                // text even if the theme read below would now return something else. Recomposition
                // of the caller is what refreshes it.
                if (!composer!!.shouldExecute(`$changed` and 0x11 != 16, `$changed` and 1)) {
                    composer.skipToGroupEnd()
                } else {
                    if (isTraceInProgress()) {
                        traceEventStart(
                            -402185550,
                            `$changed`,
                            -1,
                            "com.syvofen.galvolia.ui2.ComposableSingletons\$V2AppKt.lambda\$-402185550.<anonymous> (V2App.kt:1141)",
                        )
                    }
                    // The message is kept in a local so that the literal passed to tr is easy to
                    // find. tr looks up the shown text from this exact string, so editing it
                    // changes the lookup.
                    val msgZh = "还缺基础模型（HuBERT / RMVPE），音色暂时用不了：先在「设置 → 模型仓库」添加官方模型仓库，再下载任意一个音色。"
                    // This card sets its color and size directly instead of using the summary
                    // style: the theme's error color and 13.sp, with 16.dp padding on every side.
                    // The changed-flag value differs from the other Text call because a font size
                    // is now passed as well.
                    Text(
                        tr(msgZh),
                        Modifier.Companion.padding(16.dp),
                        MiuixTheme.getColorScheme(composer, 6).error,
                        null,
                        13.sp,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        composer,
                        24624,
                        0,
                        262120,
                    )
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
            },
        ) as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * A Function2 lambda, so it uses the two-bit mask check again. It is meant for an icon slot,
     * likely a toolbar button.
     */
    internal val `lambda$-1554859118`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -1554859118,
            false,
            { composer: Composer?, `$changed`: Int ->
                var composer = composer
                var `$changed` = `$changed`
                sourceInformation(composer, "C1167@74458L34:V2App.kt#z1ebak")
                if (!composer!!.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
                    composer.skipToGroupEnd()
                } else {
                    if (isTraceInProgress()) {
                        traceEventStart(
                            -1554859118,
                            `$changed`,
                            -1,
                            "com.syvofen.galvolia.ui2.ComposableSingletons\$V2AppKt.lambda\$-1554859118.<anonymous> (V2App.kt:1167)",
                        )
                    }
                    // The icon is MiuixIcons.Refresh, and its description goes through tr so it
                    // follows the current language.
                    Icon(
                        MiuixIcons.Refresh,
                        tr("刷新"),
                        null as Modifier?,
                        0L,
                        composer,
                        0,
                        12,
                    )
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
            },
        ) as Function2<Composer, Int, Unit>

    /**
     * Emits another section header for a lazy list. It differs from the one at the top only in key
     * and text.
     */
    internal val `lambda$-569019761`: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -569019761,
            false,
            { `$this$item`: LazyItemScope, composer: Composer?, `$changed`: Int ->
                var composer = composer
                var `$changed` = `$changed`
                sourceInformation(composer, "C1205@76408L20:V2App.kt#z1ebak")
                if (!composer!!.shouldExecute(`$changed` and 0x11 != 16, `$changed` and 1)) {
                    composer.skipToGroupEnd()
                } else {
                    if (isTraceInProgress()) {
                        traceEventStart(
                            -569019761,
                            `$changed`,
                            -1,
                            "com.syvofen.galvolia.ui2.ComposableSingletons\$V2AppKt.lambda\$-569019761.<anonymous> (V2App.kt:1205)",
                        )
                    }
                    // The header text is localized through tr each time this runs.
                    SmallTitle(tr("更多"), null as Modifier?, 0L, null, composer, 0, 14)
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
            },
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * This is the last header singleton. It follows the same skip, trace and emit steps as the
     * other section headers.
     */
    internal val `lambda$1887810291`: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1887810291,
            false,
            { `$this$item`: LazyItemScope, composer: Composer?, `$changed`: Int ->
                var composer = composer
                var `$changed` = `$changed`
                sourceInformation(composer, "C1697@108402L20:V2App.kt#z1ebak")
                if (!composer!!.shouldExecute(`$changed` and 0x11 != 16, `$changed` and 1)) {
                    composer.skipToGroupEnd()
                } else {
                    if (isTraceInProgress()) {
                        traceEventStart(
                            1887810291,
                            `$changed`,
                            -1,
                            "com.syvofen.galvolia.ui2.ComposableSingletons\$V2AppKt.lambda\$1887810291.<anonymous> (V2App.kt:1697)",
                        )
                    }
                    // As with the other SmallTitle calls, the trailing defaults mask lets
                    // SmallTitle choose the modifier, color and other styling.
                    SmallTitle(tr("其他"), null as Modifier?, 0L, null, composer, 0, 14)
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
            },
        ) as Function3<LazyItemScope, Composer, Int, Unit>
}
