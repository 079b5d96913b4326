/*
 * String constants for two supported language codes, US English and Brazilian Portuguese.
 */
package net.elsaza.live.model;

public class Language {
    public static final String EN_US = "en_us";
    public static final String PT_BR = "pt_br";
}
