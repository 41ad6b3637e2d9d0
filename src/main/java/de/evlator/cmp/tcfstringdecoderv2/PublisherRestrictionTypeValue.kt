package de.evlator.cmp.tcfstringdecoderv2

class PublisherRestrictionTypeValue(var restrictionType: Int, var vendorIds: String) {

    // RETURNS TRUE IF THE VENDOR IS LISTED IN THE REST TYPE, FALSE IF NOT

    fun hasVendorId(vId: Int): Boolean {

        // Positions are 1-based. Ids outside 1..length are false, and any char but "0" counts as
        // listed.
        if (vendorIds.length >= vId && vId > 0) {

            val flag = vendorIds.substring(vId - 1, vId)

            if (flag != "0") return true
        }

        return false

    }

}
