/*
 * Holds a user's number, ID and age, and formats them for printing.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code.data.bpm

data class User(
    var no: Int? = null,
    var id: String? = null,
    var age: Int? = null
) {
    override fun toString(): String {
        var ID = id ?: ""
        // Strip trailing '0' characters from the ID
        for (i in ID.indices) {
            // Example: "A0B00" prints as "A0B", keeping inner zeros; "000" and a null ID both
            // print empty.
            if (ID.isNotEmpty() && ID[ID.length - 1].toString() == "0") {
                ID = ID.substring(0, ID.length - 1)
            } else {
                break
            }
        }
        return "User = User{NO=${no}, ID=${ID}, age=${age}}"
    }
}
