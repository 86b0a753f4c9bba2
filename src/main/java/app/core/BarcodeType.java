package app.core;

/**
 * The symbologies the barcode writers draw.
 */
public enum BarcodeType {
    UPC_A, UPC_E, EAN_13, EAN_8, ITF, ITF_14, CODE_39, ECODE_39, CODE_93, CODABAR, ISBN, CHINA_POST,
    MATRIX_25, INDUSTRIAL_25, CODE_128, QR_CODE
}
