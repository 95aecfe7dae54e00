package com.syvofen.galvolia.store

import java.io.IOException

// 音色下载缓存失效
class VoiceArchiveUnavailable : IOException("音色下载缓存已失效，请重新下载")
