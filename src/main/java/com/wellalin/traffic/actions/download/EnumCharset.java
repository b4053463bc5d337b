/*
 * Two charsets whose toString() gives the standard charset name, for example UTF_8 gives "UTF-8".
 */
package com.wellalin.traffic.actions.download;

public enum EnumCharset {
    UTF_8("UTF-8"), ISO_8859_1("ISO-8859-1");

    private final String charset;

    EnumCharset(String charset) {
        this.charset = charset;
    }

    @Override
    public String toString() {
        return charset;
    }
}
