package com.quadelio.app.core

/**
 * The single state machine that ties the whole app together.
 *
 * IDLE       - Not driving.
 * CONFIRMING - Something triggered; GPS is confirming whether we are driving.
 * DRIVING    - In lockdown.
 * SUSPENDED  - Driving detected, but the user unlocked the device as a passenger.
 *
 * The state is persisted so that on reboot we know whether we were mid-lockdown.
 */
enum class LockState {
    /**
     * BootReceiver maps each of these states to a boot action, so a new state needs one.
     */
    IDLE,
    CONFIRMING,
    DRIVING,
    SUSPENDED,
}
