package com.quadelio.app.lock

/** Which face the lock is showing. */
internal enum class Panel { HOME, UNLOCK }
