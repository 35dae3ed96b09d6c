package com.quadelio.app.lock
