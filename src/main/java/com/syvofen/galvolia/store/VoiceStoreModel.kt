/*
 * Runs a voice store screen. It loads a remote catalog and tracks which voices are installed or
 * already have their archive downloaded. It queues voice downloads and runs them one at a time,
 * then installs a downloaded archive once the shared base model is ready. It also plays preview
 * samples. Compose state fields expose catalog, progress, membership and preview state to the UI,
 * and each catalog load starts a background pass that checks the on-disk cache and fetches
 * portraits. Installs are refused while live voice changing runs, and losing an active membership
 * cancels queued downloads and installs and stops the live services.
 */
package com.syvofen.galvolia.store

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.syvofen.galvolia.L
import com.syvofen.galvolia.LiveFloatService
import com.syvofen.galvolia.LiveService
import com.syvofen.galvolia.MainViewModel
import com.syvofen.galvolia.ModelStore
import com.syvofen.galvolia.VoicePreviewPlayer
import com.syvofen.galvolia.member.MemberDevice
import com.syvofen.galvolia.repo.DownloadService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class VoiceStoreModel(app: Application) : AndroidViewModel(app) {
    private val ctx = app
    internal val source = RemoteVoiceSource(app, "https://files.example/voice/")
    internal val cache = VoiceResourceCache(app)
    /**
     * Every archive fetch, for the base model and for voices, runs under this lock. Only one
     * download and one download-notification session is active at a time.
     */
    private val downloadSlot = Mutex()
    /**
     * Together with the readyBase check done before and after locking, this keeps two coroutines
     * from verifying or installing the same base at once.
     */
    private val baseLock = Mutex()
    /**
     * A newly launched cache pass waits here until the cancelled previous pass has released the
     * lock.
     */
    private val catalogCacheLock = Mutex()
    private var catalogCacheJob: Job? = null
    /**
     * Holds ids whose portrait file finished downloading. portrait() returns null for every other
     * id, so the UI never points at a file that is still missing.
     */
    private var cachedPortraits by mutableStateOf(setOf<String>())
    private val downloadQueue = mutableStateListOf<StoreVoice>()
    private var downloadJob: Job? = null
    private var installJob: Job? = null
    private var previewJob: Job? = null
    private var downloading by mutableStateOf<Preparation?>(null)
    private var installing by mutableStateOf<Preparation?>(null)
    var loadingCatalog by mutableStateOf(true); private set
    var catalog by mutableStateOf(VoiceCatalog(emptyList(), emptyList())); private set
    var installed by mutableStateOf(emptySet<String>()); private set
    /**
     * Keyed by archive hash, not voice id. If a catalog update gives a voice a new archive hash,
     * the voice counts as not downloaded.
     */
    private var downloadedArchives by mutableStateOf(emptySet<String>())
    var membership by mutableStateOf(VoiceAccess.state(app)); private set
    var validThrough by mutableStateOf(VoiceAccess.expiresOn(app)); private set
    val deviceNumber = MemberDevice.number(app)
    var playing by mutableStateOf<String?>(null); private set
    /**
     * Set only after ensureBase succeeds. A failed attempt leaves the old value, so the next call
     * retries.
     */
    private var readyBase: List<Payload>? = null
    private var catalogJob: Job? = null
    init { loadCatalog() }

    fun portrait(voice: StoreVoice) =
        voice.portrait?.takeIf { voice.id in cachedPortraits }?.let(cache::portrait)

    fun canPick(voice: StoreVoice) = preparationStatus(voice) == null

    /**
     * A voice whose archive is still missing can be queued at any time. A downloaded one, where
     * preparing means installing, is blocked while another install runs.
     */
    fun canPrepare(voice: StoreVoice) =
        canPick(voice) && (!isDownloaded(voice) || installing == null)

    /**
     * A null MainViewModel.current or a null state value counts as not live.
     */
    fun modelsInUse() = LiveService.running || LiveService.starting
            || MainViewModel.current?.state?.value?.liveOn == true

    internal fun requireModelsIdle() =
        check(!modelsInUse()) { "请先停止变声，再安装模型" }

    fun isDownloaded(voice: StoreVoice) = voice.archive?.hash in downloadedArchives

    /**
     * Checked in order: active download, then active install, then the queue. Null means nothing
     * is pending for the voice.
     */
    fun preparationStatus(voice: StoreVoice) = when {
        voice.id == downloading?.voiceId -> "下载中"
        voice.id == installing?.voiceId -> "安装中"
        downloadQueue.any { it.id == voice.id } -> "等待中"
        else -> null
    }

    private fun activePreparation(voice: StoreVoice) =
        downloading?.takeIf { it.voiceId == voice.id }
            ?: installing?.takeIf { it.voiceId == voice.id }

    fun isPreparing(voice: StoreVoice) = activePreparation(voice) != null

    /**
     * Queued voices have no Preparation yet, so they report 0.
     */
    fun preparationProgress(voice: StoreVoice) = activePreparation(voice)?.progress ?: 0f

    fun preparationLabel(voice: StoreVoice) =
        preparationStatus(voice) ?: if (isDownloaded(voice)) "安装音色" else "下载音色"

    /**
     * The early return stops repeated calls from starting parallel fetches. On failure the
     * previous catalog stays, and loadingCatalog is still cleared in finally.
     */
    fun loadCatalog() {
        if (catalogJob?.isActive == true) return
        loadingCatalog = true
        catalogJob = viewModelScope.launch {
            try {
                updateCatalog(withContext(Dispatchers.IO) { loadCatalogDirectory(this@VoiceStoreModel) })
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                L.e("读取音色目录失败", error)
            } finally {
                loadingCatalog = false
            }
        }
    }

    private fun updateCatalog(next: VoiceCatalog) {
        val current = catalog
        // An unchanged catalog reruns the cache pass only if the last pass has finished. Reloading
        // the same catalog during a running pass does nothing.
        if (next != current || catalogCacheJob?.isActive != true) {
            if (next != current) {
                // Portrait and install flags carry over only when a voice keeps the same portrait
                // or files. Example: voice "a" installed with files F1 but listed with F2 in next
                // is dropped from installed. A changed base clears installed entirely.
                val old = current.voices.associateBy { it.id }
                cachedPortraits = next.voices
                    .filter { it.id in cachedPortraits && it.portrait == old[it.id]?.portrait }
                    .mapTo(LinkedHashSet()) { it.id }
                installed = if (next.base != current.base) emptySet()
                else next.voices
                    .filter { it.id in installed && it.files == old[it.id]?.files }
                    .mapTo(LinkedHashSet()) { it.id }
                catalog = next
            }
            catalogCacheJob?.cancel()
            catalogCacheJob = viewModelScope.launch {
                try {
                    catalogCacheLock.withLock {
                        // coroutineScope makes both children finish before the lock is released. A
                        // failure in one cancels the other and reaches the catch below.
                        coroutineScope { cacheCatalog(this@VoiceStoreModel, next) }
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    L.e("准备基础模型或检查音色缓存失败", error)
                }
            }
        }
    }

    /**
     * Prepares the base only when the catalog has a base archive and nothing is live. It then adds
     * voices and archives found on disk to the state sets and never removes any. Each installed
     * voice with an engine id gets its alias registered again.
     */
    internal suspend fun checkModelCache(catalog: VoiceCatalog) {
        if (catalog.baseArchive != null && !modelsInUse()) ensureBase(catalog)
        val (installed, archives) = withContext(Dispatchers.IO) { ModelCacheCheck(this@VoiceStoreModel, catalog).run() }
        // The local installed shadows the property, hence this.
        this.installed = this.installed + installed
        downloadedArchives = downloadedArchives + archives
        for (voice in catalog.voices) {
            if (voice.id in installed) voice.engineId?.let { ModelStore.setVoiceAlias(ctx, it, voice.name) }
        }
    }

    internal suspend fun cacheArtwork(catalog: VoiceCatalog) {
        // Without an artwork archive each portrait is fetched in its own child coroutine.
        // cachePortraits catches ordinary errors, so one failed image does not cancel the others.
        coroutineScope { ArtworkCacher(catalog, this@VoiceStoreModel).run(this) }
    }

    // Marks the portraits as cached only after the load succeeded.
    internal suspend fun cachePortraits(ids: List<String>, load: suspend () -> Unit) {
        try {
            withContext(Dispatchers.IO) { load() }
            cachedPortraits = cachedPortraits + ids
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            L.w("音色图片加载失败：${error.localizedMessage}")
        }
    }

    /**
     * The unlocked check skips the lock on the common path, and the check under the lock catches a
     * base finished while waiting. Any failed check or missing baseArchive throws to the caller's
     * catch.
     */
    private suspend fun ensureBase(catalog: VoiceCatalog) {
        if (readyBase == catalog.base) return
        baseLock.withLock {
            if (readyBase == catalog.base) return
            val needsDownload = withContext(Dispatchers.IO) { !cache.modelsVerified(catalog.base) }
            if (needsDownload) {
                requireModelsIdle()
                val archive = requireNotNull(catalog.baseArchive)
                // takeUnless yields non-null only when the archive is not verified on disk, so a
                // verified archive is never fetched again.
                withContext(Dispatchers.IO) { cache.archiveVerified(archive) }.takeUnless { it }?.let {
                    downloadSlot.withLock { fetchArchive(archive, "基础模型") }
                }
                withContext(Dispatchers.IO) {
                    // Checked again right before installing, because a live session may have
                    // started during the download.
                    requireModelsIdle()
                    cache.installModels(archive, catalog.base, ::requireModelsIdle) {}
                }
            }
            readyBase = catalog.base
        }
    }

    fun changeTestMembership(value: Membership, plan: MemberPlan = MemberPlan.Month) {
        VoiceAccess.setTestState(ctx, value, plan)
        refreshMembership()
    }

    fun refreshMembership() {
        val previous = membership
        membership = VoiceAccess.state(ctx)
        validThrough = VoiceAccess.expiresOn(ctx)
        // Only a change from Active to another state acts. The queue is cleared before cancelling,
        // so the download runner's finally block does not start the queue again.
        if (previous == Membership.Active && membership != Membership.Active) {
            downloadQueue.clear()
            downloadJob?.cancel()
            installJob?.cancel()
            if (LiveService.running || LiveService.starting) MainViewModel.current?.stopAll()
            if (LiveFloatService.running) LiveFloatService.toggle(ctx, false)
        }
    }

    /**
     * Voices that have no archive, lack access, are already installed or are busy are ignored. A
     * downloaded voice is installed directly, or skipped with a warning while live. Otherwise the
     * voice is queued, and finishing its download does not install it.
     */
    fun prepareVoice(voice: StoreVoice) {
        voice.archive ?: return
        if (!VoiceAccess.allowed(ctx) || voice.id in installed || !canPrepare(voice)) return
        if (isDownloaded(voice)) {
            if (modelsInUse()) {
                L.w("「${voice.name}」安装已跳过：正在变声")
                return
            }
            installVoice(voice, voice.archive)
        } else {
            downloadQueue += voice
            startDownloads()
        }
    }

    private fun startDownloads() {
        // While a runner exists, the voice just queued is picked up by its loop.
        if (downloadJob != null) return
        // The job is stored before it starts, so a run that ends at once can still reset it.
        downloadJob = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                while (downloadQueue.isNotEmpty() && VoiceAccess.allowed(ctx)) {
                    // Voices installed or downloaded since they were queued are dropped without
                    // fetching.
                    downloadQueue.removeAt(0).takeIf { it.id !in installed && !isDownloaded(it) }
                        ?.let { downloadVoice(it) }
                }
            } finally {
                downloadJob = null
                // Restarts for voices added after the loop ended. If access was lost, leftover
                // entries are discarded.
                if (VoiceAccess.allowed(ctx)) {
                    if (downloadQueue.isNotEmpty()) startDownloads()
                } else {
                    downloadQueue.clear()
                }
            }
        }
        downloadJob?.start()
    }

    private suspend fun downloadVoice(voice: StoreVoice) {
        val archive = requireNotNull(voice.archive)
        val task = Preparation(voice.id)
        // Set before waiting for the slot, so the voice already shows as downloading while a base
        // fetch holds it.
        downloading = task
        try {
            downloadSlot.withLock {
                // Access is checked again because membership may have lapsed while waiting. A
                // failure is only logged, and the hash is not recorded.
                check(VoiceAccess.allowed(ctx)) { "会员已过期" }
                fetchArchive(archive, voice.name) { task.progress = it }
                downloadedArchives = downloadedArchives + archive.hash
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            L.e("「${voice.name}」下载失败", error)
        } finally {
            downloading = null
        }
    }

    private suspend fun fetchArchive(
        archive: Payload,
        name: String,
        progress: (Float) -> Unit = {}
    ) {
        // The notification service is stopped in finally, so a failed or cancelled fetch does not
        // leave it running.
        DownloadService.start(ctx, name, "正在下载 · $name")
        try {
            withContext(Dispatchers.IO) {
                cache.downloadArchive(archive) {
                    progress(it)
                    DownloadService.progress(ctx, it, name)
                }
            }
        } finally {
            DownloadService.stop(ctx)
        }
    }

    private fun installVoice(voice: StoreVoice, archive: Payload) {
        val task = Preparation(voice.id)
        // The catalog is captured here so the guard, and the check after installing, can detect a
        // catalog change during the install.
        val expected = catalog
        installing = task
        installJob = viewModelScope.launch {
            try {
                val guard = { requireVoiceInstallAllowed(voice, expected) }
                ensureBase(expected)
                withContext(Dispatchers.IO) { installVoiceWork(guard, this@VoiceStoreModel, archive, voice, task) }
                // If the catalog changed meanwhile, the installed files are not marked or
                // registered.
                if (isCurrentModel(voice, expected)) {
                    ModelStore.setVoiceAlias(ctx, requireNotNull(voice.engineId), voice.name)
                    installed = installed + voice.id
                    MainViewModel.current?.refreshModels()
                }
            } catch (error: CancellationException) { throw error }
            catch (error: Exception) {
                // Dropping the hash makes the voice offer a fresh download instead of another
                // install.
                if (error is VoiceArchiveUnavailable) downloadedArchives = downloadedArchives - archive.hash
                L.e("「${voice.name}」安装失败", error)
            } finally {
                installing = null
            }
        }
    }

    /**
     * Matches only when the base is the same and a voice with this id and identical files is still
     * listed.
     */
    private fun isCurrentModel(voice: StoreVoice, expected: VoiceCatalog) =
        catalog.run { base == expected.base && voices.any { it.id == voice.id && it.files == voice.files } }

    private fun requireVoiceInstallAllowed(voice: StoreVoice, catalog: VoiceCatalog) {
        check(VoiceAccess.allowed(ctx)) { "会员已过期" }
        check(isCurrentModel(voice, catalog)) { "模型目录已更新" }
        requireModelsIdle()
    }

    fun stopPreview() {
        previewJob?.cancel()
        VoicePreviewPlayer.stop()
        playing = null
    }

    /**
     * Tapping the voice that is playing only stops it. Any other voice stops the current preview
     * first. playing is set before the sample loads, and both player callbacks clear it.
     */
    fun preview(v: StoreVoice) {
        val wasPlaying = playing == v.id
        stopPreview()
        if (wasPlaying) return
        playing = v.id
        previewJob = viewModelScope.launch {
            try {
                val file = withContext(Dispatchers.IO) { previewDestination(this@VoiceStoreModel, v) }
                VoicePreviewPlayer.play(
                    file,
                    { playing = null },
                    { playing = null; L.w("「${v.name}」试听失败：$it") }
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                playing = null
                L.e("「${v.name}」试听失败", error)
            }
        }
    }

    /**
     * VoicePreviewPlayer is called outside viewModelScope, so cancelling the scope alone would not
     * stop playback.
     */
    override fun onCleared() { stopPreview(); super.onCleared() }

    /**
     * Progress is Compose state, so install and download callbacks redraw the UI as they update
     * it.
     */
    internal class Preparation(val voiceId: String) {
        var progress by mutableFloatStateOf(0f)
    }
}
