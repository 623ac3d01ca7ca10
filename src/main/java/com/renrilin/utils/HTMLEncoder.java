/*
 * Escapes the HTML-special characters <, >, &, " and ' into entities in one pass, and can turn
 * line breaks into br tags.
 */
package com.renrilin.utils;

/**
 * Escapes text for HTML.
 */
public class HTMLEncoder {

    public static String encode(String text) {
        return encode(text, false);
    }

    /**
     * @param replaceNewLines true to turn each line break into a &lt;br/&gt;
     */
    public static String encode(String text, boolean replaceNewLines) {
        // text must not be null. The builder starts at the input length because the output is
        // never shorter.
        final StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            // With replacement on, \r is dropped so a \r\n pair gives one break: "a\r\nb" becomes
            // "a<br/>b". With replacement off, \r passes through.
            case '\r': if (!replaceNewLines) sb.append(c); break;
            case '\n': sb.append(replaceNewLines ? "<br/>" : "\n"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
