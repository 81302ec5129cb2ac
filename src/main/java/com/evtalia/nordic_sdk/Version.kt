/*
 * Holds the SDK version string as a companion value.
 */
package com.evtalia.nordic_sdk

class Version {
    companion object {
        val sdk_version = "3.0.4"
    }
}
