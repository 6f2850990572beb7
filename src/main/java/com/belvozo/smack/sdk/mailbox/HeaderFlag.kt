package com.belvozo.smack.sdk.mailbox

/**
 * Flags of a mailbox header word: set by the SDK on a request, by the SmAcK on its response.
 */
enum class HeaderFlag(val value: UShort) {
    PAYLOAD_IS_ENCRYPTED(0x0001u),
    ERROR_INVALID_DATA(0x0100u),
    ERROR_DATA_POINT_NOT_DEFINED(0x0200u),
    RESPONSE(0x8000u);

    companion object {
        val ERRORS = listOf(ERROR_INVALID_DATA, ERROR_DATA_POINT_NOT_DEFINED)

        /**
         * Example: PAYLOAD_IS_ENCRYPTED and RESPONSE give 0x8001; no flags give 0.
         */
        fun bitwiseOr(vararg flags: HeaderFlag): UShort =
            flags.fold(0u) { result: UInt, flag -> result or flag.value.toUInt() }.toUShort()

        /**
         * Every flag whose bits are all set. For example, 0x0301 matches PAYLOAD_IS_ENCRYPTED and
         * both errors.
         */
        fun findMatching(flags: UShort): List<HeaderFlag> = values().filter { flags and it.value == it.value }
    }
}
