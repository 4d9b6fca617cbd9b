/*
 * Holds the choice of how a bonus code is shown: not yet selected, as a QR code or as a barcode.
 */
package settings

object BonusSettings {
    enum class CodeType { NOT_SELECTED, QR_CODE, BAR_CODE }
}
