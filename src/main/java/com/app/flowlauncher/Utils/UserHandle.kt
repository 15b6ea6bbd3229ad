package com.app.flowlauncher.Utils

import android.os.Process

/**
 * The user profile an app belongs to; the launcher's own user unless another is given.
 */
class UserHandle(val handle: android.os.UserHandle = Process.myUserHandle())
