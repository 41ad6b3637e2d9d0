/*
 * Holds one purpose id's publisher restrictions as a list of restriction-type entries, each
 * carrying a per-vendor digit string. The string constructor splits a combined string into one
 * entry per type 1 to 3 that it contains. getVendorsAsNSUSerDefaultsString merges the entries back
 * into one string, and hasVendor checks whether any entry lists a vendor.
 */
package de.evlator.cmp.tcfstringdecoderv2

import java.util.LinkedList

class PublisherRestriction {

    var purposeId: Int
    var restrictionTypes: MutableList<PublisherRestrictionTypeValue>
        private set

    constructor(pId: Int, rtype: PublisherRestrictionTypeValue) {
        purposeId = pId
        restrictionTypes = LinkedList<PublisherRestrictionTypeValue>()
        restrictionTypes.add(rtype)
    }

    /**
     * For each type i present, every other type digit is masked to "0". For example, "1203" yields
     * entries (1,"1000"), (2,"0200") and (3,"0003"). Types absent from the string produce no
     * entry, so an empty string leaves the list empty.
     */
    constructor(pId: Int, rTypes: String) {
        purposeId = pId
        restrictionTypes = LinkedList<PublisherRestrictionTypeValue>()

        for (i in 1..3) {

            if (rTypes.contains("" + i)) {

                var tmpRTypeStr = rTypes

                for (j in 1..3) {
                    if (j != i) {
                        tmpRTypeStr = tmpRTypeStr.replace("" + j, "0")
                    }
                }

                val resttype = PublisherRestrictionTypeValue(i, tmpRTypeStr)
                restrictionTypes.add(resttype)
            }
        }
    }

    fun addRestrictionType(rType: PublisherRestrictionTypeValue) {
        restrictionTypes.add(rType)
    }

    /**
     * Position n (1-based) holds the type of the first entry listing vendor n, or "0" if none
     * does. The length is the longest vendorIds string, so the entries from "1203" merge back to
     * "1203".
     */
    fun getVendorsAsNSUSerDefaultsString(): String {

        var retval = ""
        var maxVId = 0

        for (i in restrictionTypes.indices)
            if (restrictionTypes[i].vendorIds.length > maxVId) maxVId = restrictionTypes[i].vendorIds.length

        for (vId in 1..maxVId) {

            var set = false

            for (i in restrictionTypes.indices) {
                if (restrictionTypes[i].hasVendorId(vId)) {
                    retval += restrictionTypes[i].restrictionType.toString()
                    set = true
                    // List order decides overlaps: an earlier entry wins over later ones for the
                    // same vendor.
                    break
                }
            }

            if (!set) {
                retval += "0"
            }
        }

        return retval
    }

    fun hasVendor(vendorId: Int): Boolean {
        for (i in restrictionTypes.indices)
            if (restrictionTypes[i].hasVendorId(vendorId))
                return true
        return false
    }
}
