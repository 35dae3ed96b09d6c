package com.quadelio.app.lock

/** Which face the lock is showing. */
private enum class Panel { HOME, UNLOCK }
