package de.evlator.cmp.tcfstringdecoderv2

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.HandlerThread
import android.preference.PreferenceManager
import android.util.Log
import android.util.Pair
import java.lang.ref.SoftReference

/**
 * IAB TCF v2.0 compliant consent string decoder.
 */
object DecoderV2 {
    private const val TAG = "DecoderV2"

    /**
     * Log tag.
     */
    private val logTag: String = "PIT_CMP.DECODER_V2"

    /**
     * Log level. By default, messages are logged on warning level ([Log.WARN]) and above.
     */
    var logLevel: Int = Log.WARN

    /**
     * True to log all messages regardless of [logLevel], false otherwise.
     *
     * Default value is false.
     */
    var DEBUG: Boolean = false

    //region Logging Wrappers

    /**
     * Logs on [Log.VERBOSE] level.
     *
     * @param msg Message to log.
     */
    internal inline fun logV(msg: () -> String) {
        // Logs when logLevel is at or below the message level, when Log.isLoggable allows the tag
        // at that level, or when DEBUG is set. The lambda runs only in that case, and because the
        // function is inline no function object is allocated.
        if (logLevel <= Log.VERBOSE || Log.isLoggable(logTag, Log.VERBOSE) || DEBUG) {
            Log.println(Log.VERBOSE, this.logTag, msg())
        }
    }

    /**
     * Logs on [Log.DEBUG] level.
     *
     * @param msg Message to log.
     */
    internal inline fun logD(msg: () -> String) {
        if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG) || DEBUG) {
            Log.println(Log.DEBUG, this.logTag, msg())
        }
    }

    /**
     * Logs on [Log.INFO] level.
     *
     * @param msg Message to log.
     */
    internal inline fun logI(msg: () -> String) {
        if (logLevel <= Log.INFO || Log.isLoggable(logTag, Log.INFO) || DEBUG) {
            Log.println(Log.INFO, this.logTag, msg())
        }
    }

    /**
     * Logs on [Log.WARN] level.
     *
     * @param msg Message to log.
     */
    internal inline fun logW(msg: () -> String) {
        if (logLevel <= Log.WARN || Log.isLoggable(logTag, Log.WARN) || DEBUG) {
            Log.println(Log.WARN, this.logTag, msg())
        }
    }

    /**
     * Logs on [Log.ERROR] level.
     *
     * @param msg Message to log.
     */
    internal inline fun logE(msg: () -> String) {
        if (logLevel <= Log.ERROR || Log.isLoggable(logTag, Log.ERROR) || DEBUG) {
            Log.println(Log.ERROR, this.logTag, msg())
        }
    }

    /**
     * Logs message with given log level.
     *
     * @param priority Level to log message with.
     * @param msg Message to log.
     */
    internal inline fun log(priority: Int, msg: () -> String) {
        // Android priorities rise from VERBOSE to ERROR, so the default logLevel of Log.WARN
        // passes only WARN and ERROR unless the tag or DEBUG enables more.
        if (logLevel <= priority || Log.isLoggable(logTag, priority) || DEBUG) {
            Log.println(priority, this.logTag, msg())
        }
    }

    /**
     * Logs given [message][msg] on [Log.DEBUG] level if it is non-null.
     *
     * @param msg The message to log.
     */
    private fun logMe(msg: String?) {
        // Unlike the inline wrappers, the message string is built by the caller even when nothing
        // is logged.
        if (msg != null) {
            if (logLevel <= Log.DEBUG || Log.isLoggable(
                    logTag,
                    Log.DEBUG
                ) || DEBUG
            ) Log.println(Log.DEBUG, logTag, "[$TAG] $msg")
        }
    }

    //endregion
    //region Class Variables
    /**
     * Soft handle on default `SharedPreferences` Editor instance, so that the
     * Editor can be freed under memory pressure.
     */
    private var editorRef: SoftReference<SharedPreferences.Editor>? = null

    /**
     * Handler for background processing.
     */
    private var handler: Handler? = null

    //endregion
    //region Public API methods
    /**
     * Imports the CMP gdpr TCF 2.0 string (parse and store).
     *
     * @param cmpString cmp string
     */
    fun handleCMPString(ctx: Context, cmpString: String?) {
        logMe("handle cmpString, string = $cmpString")
        // Decoding runs later on the handler thread, so this catch only sees failures while
        // posting, not errors thrown while parsing or saving.
        try {
            // Null or blank input clears all stored TCF keys instead of decoding.
            if (!cmpString.isNullOrBlank()) processAndSaveCMPString(ctx, cmpString)
            else clearTCFData(ctx)
        } catch (throwable: Throwable) {
            log(Log.ERROR) { "[$TAG] error handling cmpString, error = ${throwable.message}" }
            throwable.printStackTrace()
        }
    }

    /**
     * Decodes and saves transparency and consent format (TCF) gdpr consent v
     * 2.0 string. This function should be used with caution, prefer
     * [handleCMPString] for CMP compliant import.
     *
     * @param cmpString Cmp string to extract information from
     */
    private fun processAndSaveCMPString(
        ctx: Context,
        cmpString: String,
    ) {
        // All reads and writes are posted to the same single-thread handler, so they run one at a
        // time in call order. A clearTCFData issued after handleCMPString is applied after the
        // decoded values.
        getHandler().post {
            logMe("process cmpString, string = $cmpString")

            var disclosedVendors: String? = null
            var allowedVendors: String? = null
            var publisherTC: String? = null

            // The first dot-separated part is always the core string. Later parts are optional
            // segments identified by a leading 3-bit type, so the loop below starts at 1.
            val split = cmpString.split(".")
            val numSegments = split.size

            for (i in 1 until numSegments) {
                val binaryConsent = Util.binaryConsentFrom(split[i])
                // Segments that decode to nothing are skipped. A later segment of the same type
                // replaces an earlier one, and unknown types are ignored.
                if (binaryConsent.isNullOrBlank()) continue

                // The first 3 bits give the segment type: 1 for disclosed vendors, 2 for allowed
                // vendors and 3 for publisher TC.
                val type = Util.binaryToDecimalLength(binaryConsent, 0, 3)
                when (type) {
                    1 -> {
                        disclosedVendors = split[i]
                        continue
                    }

                    2 -> {
                        allowedVendors = split[i]
                        continue
                    }

                    3 -> {
                        publisherTC = split[i]
                        continue
                    }

                    else -> continue
                }
            }

            logMe("disclosedVendors = $disclosedVendors")
            logMe("allowedVendors = $allowedVendors")
            logMe("publisherTC = $publisherTC")



            /* Core Fields segment */

            val binaryCoreString = Util.binaryConsentFrom(split[0])

            // Core fields are read at fixed bit offsets: version is 6 bits at 0, created is 36 at
            // 6, lastUpdated is 36 at 42, cmpId is 12 at 78 and cmpVersion is 12 at 90. The
            // variable part therefore starts at 6 + 36 + 36 + 12 + 12 = 102.
            val version = Util.binaryToDecimalLength(binaryCoreString, 0, 6)
            logMe("version = $version")

            logMe("created = ${Util.binaryToLong(binaryCoreString, 6, 36)}")

            logMe("lastUpdated = ${Util.binaryToLong(binaryCoreString, 42, 36)}")

            // cmpVersion is read before cmpId. This ordering does not matter because both reads
            // use absolute offsets rather than startIndex.
            val cmpVersion = Util.binaryToDecimalLength(binaryCoreString, 90, 12)
            logMe("cmpVersion = $cmpVersion")

            val cmpId = Util.binaryToDecimalLength(binaryCoreString, 78, 12)
            logMe("cmpId = $cmpId")

            // From here each read advances startIndex by its own width. Inserting or dropping a
            // field without its increment shifts every later field.
            var startIndex = 102

            val consentScreen = Util.binaryToDecimalLength(binaryCoreString, startIndex, 6)
            logMe("consentScreen = $consentScreen")
            startIndex += 6

            val consentLanguage = Util.binaryToLanguage(binaryCoreString, startIndex, 12)
            logMe("consentLanguage = $consentLanguage")
            startIndex += 12

            val vendorListVersion = Util.binaryToDecimalLength(binaryCoreString, startIndex, 12)
            logMe("vendorListVersion = $vendorListVersion")
            startIndex += 12

            val policyVersion = Util.binaryToDecimalLength(binaryCoreString, startIndex, 6)
            logMe("policyVersion = $policyVersion")
            startIndex += 6

            val isServiceSpecific = Util.binaryToDecimalLength(binaryCoreString, startIndex, 1)
            logMe("isServiceSpecific = $isServiceSpecific")
            startIndex += 1

            val useNonStandardTexts = Util.binaryToDecimalLength(binaryCoreString, startIndex, 1)
            logMe("useNonStandardTexts = $useNonStandardTexts")
            startIndex += 1

            val specialFeatureOptIns = Util.binaryToString(binaryCoreString, startIndex, 12)
            logMe("specialFeatureOptIns = $specialFeatureOptIns")
            startIndex += 12

            val purposeConsent = Util.binaryToString(binaryCoreString, startIndex, 24)
            logMe("purposeConsent = $purposeConsent")
            startIndex += 24

            val purposeLegitimateInterests = Util.binaryToString(binaryCoreString, startIndex, 24)
            logMe("purposeLegitimateInterests = $purposeLegitimateInterests")
            startIndex += 24

            val purposeOnTreatment = Util.binaryToDecimalLength(binaryCoreString, startIndex, 1)
            logMe("purposeOnTreatment = $purposeOnTreatment")
            startIndex += 1

            val publisherCC =
                Util.binaryToLanguage(binaryCoreString, startIndex, 12)
            logMe("publisherCC = $publisherCC")
            startIndex += 12


            /* Vendor Consents segment */

            val maxVendorConsentId = Util.binaryToDecimalLength(binaryCoreString, startIndex, 16)
            startIndex += 16

            // The vendor consent section is a 16-bit max vendor id followed by a 1-bit encoding
            // flag. A flag of 0 means a plain bit field of exactly maxVendorConsentId bits. A flag
            // of 1 means a range section, whose end index comes back from
            // extractRangeFieldSection.
            val vc = run {
                // The post-increment reads the flag at the current index and then moves past it.
                val bVendorConsents = Util.binaryToDecimalLength(binaryCoreString, startIndex++, 1)
                val vendorConsents: String?

                if (bVendorConsents == 0) {
                    vendorConsents = Util.binaryToString(
                        binaryCoreString,
                        startIndex,
                        maxVendorConsentId
                    )
                    // A bit field takes exactly maxVendorConsentId bits, so a max id of 0 advances
                    // nothing.
                    startIndex += maxVendorConsentId

                } else {
                    val range = extractRangeFieldSection(binaryCoreString, startIndex)
                    vendorConsents = range.first
                    startIndex = range.second
                }

                vendorConsents
            }
            logMe("vendorConsents = $vc")


            /* Vendor Legitimate Interests segment */

            val maxVendorInterestsId =
                Util.binaryToDecimalLength(binaryCoreString, startIndex, 16)
            startIndex += 16

            // Same layout as vendor consents, continuing from where that section ended.
            val vli = run {
                val bVendorLegitimateInterests =
                    Util.binaryToDecimalLength(binaryCoreString, startIndex++, 1)

                val vendorLegitimateInterests: String?
                if (bVendorLegitimateInterests == 0) {
                    vendorLegitimateInterests =
                        Util.binaryToString(
                            binaryCoreString,
                            startIndex,
                            maxVendorInterestsId
                        )
                    startIndex += maxVendorInterestsId
                } else {
                    val range = extractRangeFieldSection(binaryCoreString, startIndex)
                    vendorLegitimateInterests = range.first
                    startIndex = range.second
                }
                vendorLegitimateInterests
            }
            logMe("vendorLegitimateInterests = $vli")


            /* Publisher Restrictions segment */

            val prCount = Util.binaryToDecimalLength(binaryCoreString, startIndex, 12)
            startIndex += 12

            // prCount is a 12-bit count. Each entry is a 6-bit purpose id, a 2-bit restriction
            // type and a range section. A count of zero leaves the list empty, and no restriction
            // keys are written.
            val prArray: MutableList<PublisherRestriction> = ArrayList()
            for (i in 0 until prCount) {
                val purposeId = Util.binaryToDecimalLength(binaryCoreString, startIndex, 6)
                startIndex += 6

                val restrictionType = Util.binaryToDecimalLength(binaryCoreString, startIndex, 2)
                startIndex += 2

                val range = extractRangeFieldSection(binaryCoreString, startIndex)
                val vendorsList = range.first
                startIndex = range.second

                // Entries sharing a purpose id are merged into the first restriction for that id
                // instead of being added again, so prArray holds at most one element per purpose.
                val currentIdx = indexOfPurpose(purposeId, prArray)

                val prt = PublisherRestrictionTypeValue(restrictionType, vendorsList)

                if (currentIdx < 0) prArray.add(PublisherRestriction(purposeId, prt))
                else prArray[currentIdx].addRestrictionType(prt)
            }

            logMe("publisherRestrictionsCount = ${prArray.size}")

            /* Allowed Vendors PublisherTC segment */
            var allowedVendorsString: String? = null

            if (allowedVendors != null) {
                val allowedVendorsSB = Util.binaryConsentFrom(allowedVendors)

                // Offsets skip the 3-bit segment type: max vendor id is 16 bits at 3, the encoding
                // flag is bit 19 and the vendor data begins at 20. Only the bit string is kept
                // from a range section, since nothing is read after it.
                val maxVendorId = Util.binaryToDecimalLength(allowedVendorsSB, 3, 16)
                val bVendor = Util.binaryToDecimalLength(allowedVendorsSB, 19, 1)

                allowedVendorsString = if (bVendor == 0) {
                    Util.binaryToString(allowedVendorsSB, 20, maxVendorId)
                } else {
                    extractRangeFieldSection(allowedVendorsSB, 20).first
                }
            }

            logMe("allowedVendors = $allowedVendorsString")

            /* Disclosed Vendors PublisherTC segment */

            var disclosedVendorsString: String? = null

            if (disclosedVendors != null) {
                val disclosedVendorsSB = Util.binaryConsentFrom(disclosedVendors)

                val maxVendorId = Util.binaryToDecimalLength(disclosedVendorsSB, 3, 16)
                val bVendor = Util.binaryToDecimalLength(disclosedVendorsSB, 19, 1)

                disclosedVendorsString = if (bVendor == 0) {
                    Util.binaryToString(disclosedVendorsSB, 20, maxVendorId)
                } else {
                    extractRangeFieldSection(disclosedVendorsSB, 20).first
                }
            }

            logMe("disclosedVendors = $disclosedVendorsString")

            /* Publisher TC segment */

            var publisherConsent: String? = null
            var publisherLegitimateInterests: String? = null
            var publisherCustomPurposesConsents: String? = null
            var publisherCustomPurposesLegitimateInterests: String? = null

            if (publisherTC != null) {
                val pubTcSB = Util.binaryConsentFrom(publisherTC)

                // Starts after the 3-bit segment type. Publisher consent and legitimate interests
                // are 24 bits each, so the 6-bit custom purpose count sits at 3 + 24 + 24 = 51.
                // Its two bit fields follow, each numCustomPurposes bits long. Example: with 4
                // custom purposes, consents occupy bits 57..60 and legitimate interests occupy
                // bits 61..64.
                var i = 3
                publisherConsent = Util.binaryToString(pubTcSB, i, 24)
                i += 24

                publisherLegitimateInterests = Util.binaryToString(pubTcSB, i, 24)
                i += 24

                val numCustomPurposes = Util.binaryToDecimalLength(pubTcSB, i, 6)
                i += 6
                publisherCustomPurposesConsents = Util.binaryToString(pubTcSB, i, numCustomPurposes)

                i += numCustomPurposes;
                publisherCustomPurposesLegitimateInterests =
                    Util.binaryToString(pubTcSB, i, numCustomPurposes)
            }

            logMe("publisherConsent = $publisherConsent")
            logMe("publisherLegitimateInterests = $publisherLegitimateInterests")
            logMe("publisherCustomPurposesConsents = $publisherCustomPurposesConsents")
            logMe("publisherCustomPurposesLegitimateInterests = $publisherCustomPurposesLegitimateInterests")

            logMe("gdprApplies = 1")

            logMe("processing done, start saving to preferences")

            /* Save data to shared preferences */

            val editor = getEditor(ctx)

            // All values go into one editor and are written by a single apply, so the new TC
            // string and its decoded fields are stored together.
            editor.putString("IABTCF_TCString", cmpString)

            editor.putString("IABTCF_PublisherCC", publisherCC)
            editor.putInt("IABTCF_PolicyVersion", policyVersion)
            editor.putInt("IABTCF_CmpSdkVersion", cmpVersion)
            editor.putInt("IABTCF_CmpSdkID", cmpId)

            editor.putString("IABTCF_VendorConsents", vc)
            editor.putString("IABTCF_VendorLegitimateInterests", vli)

            editor.putString("IABTCF_PurposeConsents", purposeConsent)
            editor.putString("IABTCF_PurposeLegitimateInterests", purposeLegitimateInterests)
            editor.putString("IABTCF_SpecialFeaturesOptIns", specialFeatureOptIns)

            val sp = PreferenceManager.getDefaultSharedPreferences(ctx)
            for (k in sp.all.keys) if (isPublisherRestrictionKey(k)) editor.remove(k)
            for (pr in prArray) addPublisherRestrictionToEditor(editor, pr, pr.purposeId)

            // A null value here, as for an absent publisher TC segment, removes the key rather
            // than storing an empty string.
            editor.putString("IABTCF_PublisherConsent", publisherConsent);
            editor.putString("IABTCF_PublisherLegitimateInterests", publisherLegitimateInterests);
            editor.putString(
                "IABTCF_PublisherCustomPurposesConsents",
                publisherCustomPurposesConsents
            );
            editor.putString(
                "IABTCF_PublisherCustomPurposesLegitimateInterests",
                publisherCustomPurposesLegitimateInterests
            );

            editor.putInt("IABTCF_UseNonStandardTexts", useNonStandardTexts)
            editor.putInt("IABTCF_PurposeOneTreatment", purposeOnTreatment)
            // gdprApplies is always written as 1 after a decode; only saveGDPRApplies can store 0.
            editor.putInt("IABTCF_gdprApplies", 1)

            editor.apply()

            logMe("saving done")
        }
    }

    /**
     * Saves or removes given tc string in [SharedPreferences]. If String is `null` or blank,
     * then the corresponding entry in map is removed instead.
     *
     * @param ctx Context; prefer application context
     * @param tcString Value to save
     */
    fun saveTCString(ctx: Context, tcString: String?) {
        getHandler().post {
            logMe("save tcString, string = $tcString")
            // A null or blank string removes the key, so an empty value is never stored.
            if (!tcString.isNullOrBlank()) getEditor(ctx).putString("IABTCF_TCString", tcString).apply()
            else getEditor(ctx).remove("IABTCF_TCString").apply()
        }
    }

    /**
     * Saves or removes given publisher cc in [SharedPreferences].
     * If String is `null` or blank, then the corresponding entry in map is removed instead.
     *
     * @param ctx Context; prefer application context
     * @param s Value to save
     */
    fun savePublisherCC(ctx: Context, s: String?) {
        getHandler().post {
            getEditor(ctx).apply {
                if (!s.isNullOrBlank()) putString("IABTCF_PublisherCC", s)
                else remove("IABTCF_PublisherCC")
            }.apply()
        }
    }

    /**
     * Saves or removes policy version in [SharedPreferences]. If value is `null`,
     * then the corresponding entry in map is removed instead.
     *
     * @param ctx Context; prefer application context
     * @param tcfPolicyVersion TCF policy version
     */
    fun savePublisherCC(ctx: Context, tcfPolicyVersion: Int?) {
        getHandler().post {
            getEditor(ctx).apply {
                if (tcfPolicyVersion == null) remove("IABTCF_PolicyVersion")
                else putInt("IABTCF_PolicyVersion", tcfPolicyVersion)
            }.apply()
        }
    }

    /**
     * Saves or removes given cmp sdk version in [SharedPreferences]. If value is `null`,
     * then the corresponding entry in map is removed instead.
     *
     * @param ctx Context; prefer application context
     * @param cmpVersion CMP sdk version
     */
    fun saveSDKVersion(ctx: Context, cmpVersion: Int?) {
        getHandler().post {
            getEditor(ctx).apply {
                if (cmpVersion == null) remove("IABTCF_CmpSdkVersion")
                else putInt("IABTCF_CmpSdkVersion", cmpVersion)
            }.apply()
        }
    }

    /**
     * Saves or removes given cmp sdk id in [SharedPreferences]. If value is `null`,
     * then the corresponding entry in map is removed instead.
     *
     * @param ctx Context; prefer application context
     * @param cmpId CMP sdk id
     */
    fun saveSDKID(ctx: Context, cmpId: Int?) {
        getHandler().post {
            getEditor(ctx).apply {
                if (cmpId == null) remove("IABTCF_CmpSdkID")
                else putInt("IABTCF_CmpSdkID", cmpId)
            }.apply()
        }
    }

    /**
     * Saves or removes given vendor consent in [SharedPreferences]. If String is `null` or blank,
     * then the corresponding entry in map is removed instead.
     *
     * @param ctx Context; prefer application context
     * @param s Value to save
     */
    fun saveVendorConsent(ctx: Context, s: String?) {
        getHandler().post {
            getEditor(ctx).apply {
                if (!s.isNullOrBlank()) putString("IABTCF_VendorConsents", s)
                else remove("IABTCF_VendorConsents")
            }.apply()
        }
    }

    /**
     * Saves or removes given vendor legitimate interests in [SharedPreferences]. If String is `null` or blank,
     * then the corresponding entry in map is removed instead.
     *
     * @param ctx Context; prefer application context
     * @param s Value to save
     */
    fun saveVendorLegitimateInterests(ctx: Context, s: String?) {
        getHandler().post {
            getEditor(ctx).apply {
                if (!s.isNullOrBlank()) putString("IABTCF_VendorLegitimateInterests", s)
                else remove("IABTCF_VendorLegitimateInterests")
            }.apply()
        }
    }

    /**
     * Saves or removes given purpose consents in [SharedPreferences]. If String is `null` or blank,
     * then the corresponding entry in map is removed instead.
     *
     * @param ctx Context; prefer application context
     * @param s Value to save
     */
    fun savePurposeConsents(ctx: Context, s: String?) {
        getHandler().post {
            getEditor(ctx).apply {
                if (!s.isNullOrBlank()) putString("IABTCF_PurposeConsents", s)
                else remove("IABTCF_PurposeConsents")
            }.apply()
        }
    }

    /**
     * Saves or removes given purpose legitimate interests in [SharedPreferences]. If String is `null` or blank,
     * then the corresponding entry in map is removed instead.
     *
     * @param ctx Context; prefer application context
     * @param s Value to save
     */
    fun savePurposeLegitimateInterests(ctx: Context, s: String?) {
        getHandler().post {
            getEditor(ctx).apply {
                if (!s.isNullOrBlank()) putString("IABTCF_PurposeLegitimateInterests", s)
                else remove("IABTCF_PurposeLegitimateInterests")
            }.apply()
        }
    }

    /**
     * Saves or removes gdpr special features opt-in in [SharedPreferences]. If String is `null` or blank,
     * then the corresponding entry in map is removed instead.
     *
     * @param ctx Context; prefer application context
     * @param s Value to save
     */
    fun saveSpecialFeaturesOptIns(ctx: Context, s: String?) {
        getHandler().post {
            getEditor(ctx).apply {
                if (!s.isNullOrBlank()) putString("IABTCF_SpecialFeaturesOptIns", s)
                else remove("IABTCF_SpecialFeaturesOptIns")
            }.apply()
        }
    }

    /**
     * Saves publisher restrictions in [SharedPreferences]. Consults
     * [PublisherRestriction.purposeId] for determining which entries to save.
     *
     * @param ctx Context; prefer application context
     * @param list Restrictions to save
     */
    fun savePublisherRestrictions(
        ctx: Context,
        list: List<PublisherRestriction>
    ) {
        getHandler().post {
            getEditor(ctx).let { editor ->
                list.forEach {
                    addPublisherRestrictionToEditor(
                        editor,
                        it,
                        it.purposeId
                    )
                }
                editor.apply()
            }
        }
    }

    /**
     * Puts the publisher restriction of given purpose id into [editor], or removes it if `null`.
     *
     * @param publisherRestriction Value to set
     * @param purposeId Purpose id of entry to modify
     */
    private fun addPublisherRestrictionToEditor(
        editor: SharedPreferences.Editor,
        publisherRestriction: PublisherRestriction?,
        purposeId: Int
    ) {
        // The key is the prefix plus the decimal purpose id, so purpose 3 becomes
        // "IABTCF_PublisherRestrictions3". A null restriction removes the key instead.
        String.format("IABTCF_PublisherRestrictions%d", purposeId).let { k ->
            if (publisherRestriction == null) editor.remove(k)
            else editor.putString(k, publisherRestriction.getVendorsAsNSUSerDefaultsString())
        }
    }

    /**
     * Saves or removes publisher restrictions in [SharedPreferences]. If a restriction is `null`,
     * then the corresponding entry in map is removed instead.
     *
     * @param ctx Context; prefer application context
     * @param publisherRestriction Restriction to save
     * @param purposeId Purpose id of restriction
     */
    fun savePublisherRestriction(
        ctx: Context,
        publisherRestriction: PublisherRestriction?,
        purposeId: Int
    ) {
        getHandler().post {
            getEditor(ctx).apply {
                String.format("IABTCF_PublisherRestrictions%d", purposeId).let { k ->
                    if (publisherRestriction == null) remove(k)
                    else putString(k, publisherRestriction.getVendorsAsNSUSerDefaultsString())
                }
            }.apply()
        }
    }

    /**
     * Saves or removes given publisher restriction in [SharedPreferences]. If vendor ids are `null` or blank,
     * then the corresponding entry in map is removed instead.
     *
     * @param ctx Context; prefer application context
     * @param purposeId Publisher Restriction purpose id
     * @param vendorIds Restricted vendor ids
     */
    fun savePublisherRestriction(ctx: Context, purposeId: Int, vendorIds: String?) {
        getHandler().post {
            getEditor(ctx).apply {
                String.format("IABTCF_PublisherRestrictions%d", purposeId).let { k ->
                    if (!vendorIds.isNullOrBlank()) putString(k, vendorIds)
                    else remove(k)
                }
            }.apply()
        }
    }

    /**
     * Saves or removes given publisher consent in [SharedPreferences]. If String is `null` or blank,
     * then the corresponding entry in map is removed instead.
     *
     * @param ctx Context; prefer application context
     * @param s Value to save
     */
    fun savePublisherConsent(ctx: Context, s: String?) {
        getHandler().post {
            getEditor(ctx).apply {
                if (!s.isNullOrBlank()) putString("IABTCF_PublisherConsent", s)
                else remove("IABTCF_PublisherConsent")
            }.apply()
        }
    }

    /**
     * Saves or removes given publisher legitimate interests in [SharedPreferences]. If String is `null` or blank,
     * then the corresponding entry in map is removed instead.
     *
     * @param ctx Context; prefer application context
     * @param s Value to save
     */
    fun savePublisherLegitimateInterests(ctx: Context, s: String?) {
        getHandler().post {
            getEditor(ctx).apply {
                if (!s.isNullOrBlank()) putString("IABTCF_PublisherLegitimateInterests", s)
                else remove("IABTCF_PublisherLegitimateInterests")
            }.apply()
        }
    }

    /**
     * Saves or removes given publisher custom purposes consents in [SharedPreferences]. If String is `null` or blank,
     * then the corresponding entry in map is removed instead.
     *
     * @param ctx Context; prefer application context
     * @param s Value to save
     */
    fun savePublisherCustomPurposeConsents(ctx: Context, s: String?) {
        getHandler().post {
            getEditor(ctx).apply {
                if (!s.isNullOrBlank()) putString("IABTCF_PublisherCustomPurposesConsents", s)
                else remove("IABTCF_PublisherCustomPurposesConsents")
            }.apply()
        }
    }

    /**
     * Saves or removes given publisher custom purposes legitimate interests in [SharedPreferences]. If String is `null` or blank,
     * then the corresponding entry in map is removed instead.
     *
     * @param ctx Context; prefer application context
     * @param s Value to save
     */
    fun savePublisherCustomPurposeLegitimateInterests(ctx: Context, s: String?) {
        getHandler().post {
            getEditor(ctx).apply {
                if (!s.isNullOrBlank()) putString(
                    "IABTCF_PublisherCustomPurposesLegitimateInterests",
                    s
                )
                else remove("IABTCF_PublisherCustomPurposesLegitimateInterests")
            }.apply()
        }
    }

    /**
     * Saves the use non-standard texts flag in [SharedPreferences] as 1 or 0.
     *
     * @param ctx Context; prefer application context
     * @param use True if non-standard texts are used, false otherwise.
     */
    fun saveUseNonStandardStacks(ctx: Context, use: Boolean) {
        getHandler().post {
            // Flags are stored as the ints 1 or 0, the same type the decoder writes for this key.
            getEditor(ctx).apply { putInt("IABTCF_UseNonStandardTexts", if (use) 1 else 0) }.apply()
        }
    }

    /**
     * Saves the purpose one treatment flag in [SharedPreferences] as 1 or 0.
     *
     * @param ctx Context; prefer application context
     * @param use True if purpose one treatment applies, false otherwise.
     */
    fun savePurposeOnTreatment(ctx: Context, use: Boolean) {
        getHandler().post {
            getEditor(ctx).apply { putInt("IABTCF_PurposeOneTreatment", if (use) 1 else 0) }.apply()
        }
    }

    /**
     * Saves the gdpr applies flag in [SharedPreferences] as 1 or 0.
     *
     * @param ctx Context; prefer application context
     * @param use True if gdpr applies, false otherwise
     */
    fun saveGDPRApplies(ctx: Context, use: Boolean) {
        getHandler().post {
            getEditor(ctx).apply { putInt("IABTCF_gdprApplies", if (use) 1 else 0) }.apply()
        }
    }

    /**
     * Removes entries with keys "IABTCF_XYZ" from [SharedPreferences].
     * <br></br>
     * All keys of format "IABTCF_PublisherRestrictionsN" with an integer `N` that exist in
     * [SharedPreferences] are removed as well.
     *
     * @param ctx Context; prefer application context
     */
    fun clearTCFData(ctx: Context) {
        getHandler().post {
            getEditor(ctx).let { editor ->
                logMe("clearTCFData")

                // Remove publisher restrictions for every stored purpose id
                val sp = PreferenceManager.getDefaultSharedPreferences(ctx)
                for (k in sp.all.keys) if (isPublisherRestrictionKey(k)) editor.remove(k)

                editor.remove("IABTCF_TCString")
                    .remove("IABTCF_PublisherCC")
                    .remove("IABTCF_PolicyVersion")
                    .remove("IABTCF_CmpSdkVersion")
                    .remove("IABTCF_CmpSdkID")

                    .remove("IABTCF_VendorConsents")
                    .remove("IABTCF_VendorLegitimateInterests")

                    .remove("IABTCF_PurposeConsents")
                    .remove("IABTCF_PurposeLegitimateInterests")
                    .remove("IABTCF_SpecialFeaturesOptIns")

                    .remove("IABTCF_PublisherConsent")
                    .remove("IABTCF_PublisherLegitimateInterests")
                    .remove("IABTCF_PublisherCustomPurposesConsents")
                    .remove("IABTCF_PublisherCustomPurposesLegitimateInterests")

                    .remove("IABTCF_UseNonStandardTexts")
                    .remove("IABTCF_PurposeOneTreatment")
                    .remove("IABTCF_gdprApplies")

                    .apply()
            }
        }
    }

    //endregion
    //region Private helpers

    /**
     * Returns the cached editor of the default SharedPreferences, creating it if
     * the soft reference is empty.
     *
     * @param ctx Context; prefer application context
     *
     * @return Editor instance
     */
    private fun getEditor(ctx: Context): SharedPreferences.Editor =
        editorRef?.get()
            ?: SoftReference(PreferenceManager.getDefaultSharedPreferences(ctx).edit()).also {
                // The new editor is cached, so later tasks reuse it until the soft reference is
                // cleared.
                editorRef = it
            }.get()!!

    /**
     * Returns a [Handler] bound to a [HandlerThread] for background processing,
     * creating and caching it on first use.
     */
    private fun getHandler(): Handler =
        handler ?: run {
            // One HandlerThread is started on first use and is never quit here. Every posted task
            // shares its looper.
            val th = HandlerThread("${TAG}Thread")
            th.start()
            Handler(th.looper)
        }.also {
            handler = it
        }

    /**
     * Returns true if given key is of format "IABTCF_PublisherRestrictionsN" with an integer `N`.
     */
    private fun isPublisherRestrictionKey(key: String): Boolean =
        key.startsWith("IABTCF_PublisherRestrictions") &&
            key.removePrefix("IABTCF_PublisherRestrictions").toIntOrNull() != null

    // endregion
    // region Private functions
    /**
     * Extracts a range field section from given consent.
     *
     * @param consent A binary string
     * @param startIndex Index at which to start extraction
     *
     * @return Bit field built from the ranges and the index following the section
     */
    private fun extractRangeFieldSection(
        consent: String,
        startIndex: Int
    ): Pair<String, Int> {
        // Range section layout: a 12-bit entry count, then per entry a 1-bit range flag, a 16-bit
        // start id and, only when the flag is 1, a 16-bit end id. The result pairs the built bit
        // string with the bit index just past the section.
        var stID = startIndex
        val purposeIDCount = Util.binaryToDecimalLength(consent, stID, 12)
        stID += 12

        val sb = StringBuilder()

        // Zero entries give an empty string and an end index of startIndex + 12.
        for (i in 0 until purposeIDCount) {
            val bRangeField = Util.binaryToDecimalLength(consent, stID, 1)
            stID += 1

            val startOrOnly = Util.binaryToDecimalLength(consent, stID, 16)
            stID += 16

            if (bRangeField == 1) {
                val endVendorID = Util.binaryToDecimalLength(consent, stID, 16)
                stID += 16

                sb.append(getBitRangeExtension(sb.toString(), startOrOnly, endVendorID))

            } else sb.append(getBitExtension(sb.toString(), startOrOnly))
        }

        return Pair(sb.toString(), stID)
    }


    /**
     * Returns zeros from the length of given string up to position `length - 1`,
     * followed by a single 1.
     *
     * @param consentString Bit string built so far
     * @param length Position of the bit to set
     *
     * @return Extension to append to the bit string
     */
    private fun getBitExtension(
        consentString: String, length: Int
    ): String {
        val bitExtension = StringBuilder()
        // Vendor id N maps to character N - 1. Example: with "1" built so far, id 4 yields "001",
        // giving "1001" for ids 1 and 4.
        for (i in consentString.length until length - 1) bitExtension.append("0")
        bitExtension.append("1")
        return bitExtension.toString()
    }

    /**
     * Returns a bit extension with 1 for every position in the interval [startId, endId].
     * If the input is not longer than `startId`, the extension is returned to be appended,
     * otherwise the ones are placed into the input at `startId`.
     *
     * @param consentString Bit string built so far
     * @param startId Number used as start for interval
     * @param endId Number used as end for interval
     *
     * @return Extension to append, or the input with the interval placed into it
     */
    private fun getBitRangeExtension(
        consentString: String,
        startId: Int,
        endId: Int
    ): String {
        val bitRangeExtension = StringBuilder()

        // When the input is no longer than startId, the gap up to startId is zero-filled before
        // the run of ones.
        if (!(consentString.length > startId)) bitRangeExtension.append(
            getBitExtension(
                consentString,
                startId
            )
        )

        // An end id below the start id adds no ones from this loop.
        if (startId <= endId) for (i in (if (consentString.length > startId) startId else startId + 1)..endId) bitRangeExtension.append("1")

        return if (consentString.length <= startId) bitRangeExtension.toString()
        else placeBitExtension(bitRangeExtension.toString(), consentString, startId)
    }

    /**
     * Places `i` into `j` upon given index `index`, padding `j` with zeros if needed.
     *
     * @param i String to place into another
     * @param j String to place into
     * @param index Target index at which to place input
     *
     * @return Replaced String `j` with `i`
     */
    private fun placeBitExtension(i: String, j: String, index: Int): String {
        val i1 = StringBuilder(j)
        // Example: for j "10", i "11" and index 3, j is padded to "10000" and positions 3 and 4
        // are replaced, giving "10011".
        for (k in i1.length until i.length + index) i1.append("0")
        return i1.replace(index, index + i.length, i).toString()
    }

    /**
     * Returns first index of given search condition.
     *
     * @param purposeId Publisher Restriction purpose id
     * @param prArray Publisher Restrictions list
     *
     * @return Index of first restriction with given purpose id, -1 otherwise
     */
    private fun indexOfPurpose(
        purposeId: Int, prArray: List<PublisherRestriction>
    ): Int {
        // Linear scan that returns the first match, or -1, which the caller uses to choose between
        // adding and merging.
        for (i in prArray.indices) if (prArray[i].purposeId == purposeId) return i
        return -1
    }

    // endregion
}
