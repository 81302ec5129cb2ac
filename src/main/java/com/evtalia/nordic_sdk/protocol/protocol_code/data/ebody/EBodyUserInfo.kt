/*
 * Holds one person's body-measurement inputs as mutable fields, with a two-line text form and a
 * field-by-field copy.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code.data.ebody

data class EBodyUserInfo(
    var userId: String = "00",
    var gender: Int,
    var height: Int,
    var roleType: Int,
    var age: Int,
    var weight: Double,
    var impedance: Int = 0
) : Cloneable {
    /**
     * Overrides the generated data-class text, and the newline breaks the output before roleType.
     */
    override fun toString(): String {
        return "EBodyUserInfo{" +
                "userId= " + userId +
                ", gender= " + gender + ", height= " + height +
                ", \nroleType= " + roleType + ", age= " + age + ", weight= " + weight + ", impedance= " + impedance + '}'
    }

    /**
     * Object.clone makes a shallow field copy, and it works only because the class implements
     * Cloneable.
     */
    override fun clone(): EBodyUserInfo {
        return super.clone() as EBodyUserInfo
    }
}
