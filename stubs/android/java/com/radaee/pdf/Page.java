/*
 * Stand-in for the PDF SDK's Page, written from the app's callers. It holds the text that the
 * page's content shows (strings of Tj, TJ, ' and "), one line per text line; each line but the
 * last ends with " \r\n", so a word at a line's end ends at a space as words inside lines do.
 * ObjsGetString reads a range of it.
 */
package com.radaee.pdf;

public class Page {

    /** A page annotation; this stand-in reads none, so no tap reports one. */
    public static final class Annotation {
        private Annotation() {
        }
    }

    private final String text;

    Page(String content) {
        text = textOf(content);
    }

    public int ObjsGetCharCount() {
        return text.length();
    }

    /** The text from index from up to (not including) to; null when the range leaves the text. */
    public String ObjsGetString(int from, int to) {
        return from < 0 || to > text.length() || from > to ? null : text.substring(from, to);
    }

    private static String textOf(String content) {
        StringBuilder text = new StringBuilder();
        StringBuilder shown = new StringBuilder();
        int lineStart = 0;
        String lastNumber = "0";
        int i = 0;
        int n = content.length();
        while (i < n) {
            char c = content.charAt(i);
            if (c == '(') {
                i = literal(content, i + 1, shown);
            } else if (c == '<' && content.startsWith("<<", i)) {
                i += 2;
            } else if (c == '<') {
                int end = content.indexOf('>', i);
                end = end < 0 ? n : end;
                String hex = content.substring(i + 1, end).replaceAll("\\s", "");
                for (int h = 0; h < hex.length(); h += 2) {
                    int high = Character.digit(hex.charAt(h), 16);
                    int low = h + 1 < hex.length() ? Character.digit(hex.charAt(h + 1), 16) : 0;
                    if (high >= 0 && low >= 0) {
                        shown.append((char) (high * 16 + low));
                    }
                }
                i = end + 1;
            } else if (c == '%') {
                while (i < n && content.charAt(i) != '\n' && content.charAt(i) != '\r') {
                    i++;
                }
            } else if (isDelimiter(c) || Character.isWhitespace(c)) {
                i++;
                if (c == '/') {
                    while (i < n && !isDelimiter(content.charAt(i)) && !Character.isWhitespace(content.charAt(i))) {
                        i++;
                    }
                }
            } else {
                int start = i;
                while (i < n && !isDelimiter(content.charAt(i)) && !Character.isWhitespace(content.charAt(i))) {
                    i++;
                }
                String token = content.substring(start, i);
                if ("+-.0123456789".indexOf(token.charAt(0)) >= 0) {
                    lastNumber = token;
                    continue;
                }
                // T*, ' and " start a new line; Td and TD do when they move down or up; Tm sets
                // a new position.
                boolean newLine = token.equals("T*") || token.equals("'") || token.equals("\"") || token.equals("Tm")
                        || ((token.equals("Td") || token.equals("TD")) && parse(lastNumber) != 0);
                if (newLine && text.length() > lineStart) {
                    text.append(" \r\n");
                    lineStart = text.length();
                }
                if (token.equals("Tj") || token.equals("TJ") || token.equals("'") || token.equals("\"")) {
                    text.append(shown);
                }
                shown.setLength(0);
            }
        }
        return text.toString();
    }

    /** Reads a literal string that starts at i into out; returns the index after it. */
    private static int literal(String s, int i, StringBuilder out) {
        int depth = 1;
        while (i < s.length()) {
            char c = s.charAt(i++);
            if (c == '\\' && i < s.length()) {
                char e = s.charAt(i++);
                int octal = 0;
                int digits = 0;
                while (digits < 3 && e >= '0' && e <= '7') {
                    octal = octal * 8 + (e - '0');
                    digits++;
                    e = digits < 3 && i < s.length() ? s.charAt(i++) : 0;
                }
                if (digits > 0) {
                    out.append((char) (octal & 0xff));
                    if (e != 0) {
                        i--;
                    }
                    continue;
                }
                int k = "nrtbf".indexOf(e);
                if (k >= 0) {
                    out.append("\n\r\t\b\f".charAt(k));
                } else if (e == '\r' || e == '\n') {
                    if (e == '\r' && i < s.length() && s.charAt(i) == '\n') {
                        i++;
                    }
                } else {
                    out.append(e);
                }
            } else if (c == '(') {
                depth++;
                out.append(c);
            } else if (c == ')' && --depth == 0) {
                return i;
            } else {
                out.append(c);
            }
        }
        return i;
    }

    private static boolean isDelimiter(char c) {
        return "()<>[]{}/%".indexOf(c) >= 0;
    }

    private static float parse(String number) {
        try {
            return Float.parseFloat(number);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
