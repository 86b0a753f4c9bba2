/*
 * Stand-in for ML Kit's Chinese recogniser options (ML Kit's text recognition is not served):
 * chooses the language the recogniser reads.
 */
package com.google.mlkit.vision.text.chinese;

public class ChineseTextRecognizerOptions {
    /** Tesseract's name of simplified Chinese, the language the replacement recogniser reads. */
    public final String language = "chi_sim";

    public static class Builder {
        public ChineseTextRecognizerOptions build() {
            return new ChineseTextRecognizerOptions();
        }
    }
}
