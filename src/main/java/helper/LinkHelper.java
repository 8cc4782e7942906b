/*
 * Turns a tap on PDF page text into a listener action. checkClickEvent widens the tap to
 * space-bounded words and opens the first URL, www or email link that contains the tapped
 * fragment. Otherwise it searches for a phone number: checkFullTappOn widens the tap over digits
 * and separators, the raw text is split into digit parts, and neighbouring parts are rejoined
 * until a plausible number remains. Results go out only through openURL, sendMailTo or callNumber.
 */
package helper;

import android.text.TextUtils;

import com.radaee.pdf.Page;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.nibor.autolink.LinkExtractor;
import org.nibor.autolink.LinkSpan;
import org.nibor.autolink.LinkType;

public abstract class LinkHelper {
    /**
     * subText is the tapped fragment that a found link or number must contain. y and x are the
     * start and end positions passed to page.ObjsGetString; they are moved in place, and the moved
     * values feed the number search.
     */
    public static void checkClickEvent(PDFClickListener mListener, String subText, String clickText, Page page, int y, int x) {
        // Turns line breaks and tabs into spaces and drops blanks after a slash or around a
        // hyphen, so "030 - 123" becomes "030-123".
        String clickedText = clickText.replaceAll("\\n", " ").replaceAll("\\t", " ").replaceAll("\\r", " ").replaceAll("/ ", "/").replaceAll("- ", "-").replaceAll(" - ", "-").replaceAll(" -", "-");
        if (!TextUtils.isEmpty(clickedText)) {
            boolean success = false;
            String clickedString = clickedText;
            try {
                // Moves the start back until the range text begins with a space or the start
                // reaches 0.
                while (!clickedString.startsWith(" ") && y != 0) {
                    clickedString = page.ObjsGetString(y, x);
                    y--;
                }
                // The loop decrements once more after reading the range that begins with a space,
                // so this step restores that position.
                if (y != 0) {
                    y++;
                }
                while (!clickedString.endsWith(" ")) {
                    clickedString = page.ObjsGetString(y, x);
                    x++;
                }
                //!iO Extrahiere einen Link:
                String input = clickedString.replaceAll("\\n", "").replaceAll("\\t", "").replaceAll("\\r", "").replaceAll("/ ", "/").replaceAll("- ", "-").replaceAll(" - ", "-").replaceAll(" -", "-");
                LinkExtractor linkExtractor = LinkExtractor.builder()
                        .linkTypes(EnumSet.of(LinkType.URL, LinkType.WWW, LinkType.EMAIL))
                        .build();
                Iterable<LinkSpan> links = linkExtractor.extractLinks(input);
                if (links != null && links.iterator().hasNext()) {
                    // Only the first link is used, and only when it contains the tapped fragment,
                    // so a tap beside a link does not open it.
                    LinkSpan linkSpan = links.iterator().next();
                    String link = input.substring(linkSpan.getBeginIndex(), linkSpan.getEndIndex());
                    if (link.contains(subText)) {
                        switch (linkSpan.getType()) {
                            case WWW:
                            case URL:
                                if (mListener != null) {
                                    // Scheme spellings with a missing "t" are rewritten before the
                                    // address is handed on.
                                    mListener.openURL(link.replaceAll("htps://", "https://").replaceAll("htp://", "http://"));
                                }
                                success = true;
                                break;
                            case EMAIL:
                                // An email span must also pass isEmailValid; if it fails, success
                                // stays false and the number search can still run.
                                if (isEmailValid(link)) {
                                    if (mListener != null) {
                                        mListener.sendMailTo(link);
                                    }
                                    success = true;
                                }
                                break;
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Checked whatever the link result. One or more plus signs, digits, two commas, digits
            // and a hash are passed to callNumber unchanged, and the number search is then
            // skipped.
            Pattern pattern = Pattern.compile("\\+*\\d+,,\\d+\\#");
            Matcher matcher = pattern.matcher(clickedText);
            if (matcher.find()) {
                mListener.callNumber(clickedText.substring(matcher.start(), matcher.end()));
            } else {
                // The number search runs only when no link was handled and the fragment holds at
                // least one digit.
                String searchString = subText.replaceAll("[^\\d]", "");
                if (!success && !searchString.isEmpty()) {
                    try {
                        String nummer = checkFullTappOn(subText, page, y, x);
                        //!io Entferne abgeschnittene Nummern den uninteressanten Teil
                        if (nummer.contains("/-")) {
                            nummer = nummer.split("/-")[0];
                        }
                        // From several words, the first one containing the fragment is kept; if
                        // none does, the whole text stays.
                        if (nummer.contains(" ")) {
                            String[] split = nummer.split(" ");
                            for (String s : split) {
                                if (s.contains(subText)) {
                                    nummer = s;
                                    break;
                                }
                            }
                        }
                        // Accepts a number that still has its separators when it starts with + or
                        // 0 and is 8 to 15 characters long, or when it is exactly 110 or 112. For
                        // example, "+4930123456" has 11 characters and is called directly.
                        if ((nummer.startsWith("+") || nummer.startsWith("0")) && (nummer.length() > 7 && nummer.length() < 16) || (nummer.equals("110") || nummer.equals("112"))) {
                            mListener.callNumber(nummer);
                            return;
                        } else {
                            boolean endsWithSlash;
                            // Strips separators, brackets and "(0)" so the number can be found
                            // inside the digit parts built below.
                            nummer = nummer.replaceAll("\\r\\n", "").replaceAll("\u00ad", "").replaceAll("-", "").replaceAll("\\(0\\)", "").replaceAll("\u2013", "").replaceAll("/", "").replaceAll(" ", "").replaceAll("\\(", "").replaceAll("\\)", "");
                            // Each line is scanned separately, but all lines share one parts list,
                            // so the first-part rule applies only once.
                            String[] allLines = clickText.replaceAll("\\(0\\)", "").split("\\r\\n");

                            List<String> parts = new ArrayList<>();
                            // Keyed by part text, so identical parts share one entry and the last
                            // write wins.
                            Map<String, Boolean> lastPartsEndsWithSlash = new HashMap<>();
                            // Stripping can turn "1-1-0" into 110, so the short values are checked
                            // again.
                            if (nummer.equals("110") || nummer.equals("112")) {
                                mListener.callNumber(nummer);
                                return;
                            }

                            for (String line : allLines) {
                                if (line.contains(" /-")) {
                                    line = line.split(" /-")[0];
                                }
                                // Spaces, slashes, hyphens and dashes are removed first, so "030 /
                                // 1234" yields the single part "0301234". Only other characters,
                                // such as letters, dots or commas, split parts; brackets, digits,
                                // plus and backslash count as number characters.
                                char[] chars = line.replaceAll(" ", "").replaceAll("/", "").replaceAll("\\-", "").replaceAll("\u00ad", "").replaceAll("\u2013", "").replaceAll("-", "").replaceAll("\\(0\\)", "").toCharArray();
                                StringBuilder currentNumber = new StringBuilder();
                                boolean containsCharacter = false;
                                endsWithSlash = false;
                                for (char c : chars) {
                                    boolean containsChar = "+\\(\\)0123456789".contains(String.valueOf(c));
                                    if (containsChar) {
                                        //!io Die erste Nummer muss mit 0 oder + beginnen
                                        if (currentNumber.toString().isEmpty() && parts.isEmpty()) {
                                            if (!parts.isEmpty())
                                                continue;
                                            if (!String.valueOf(c).equals("0") && !String.valueOf(c).equals("+"))
                                                continue;
                                        }
                                        containsCharacter = true;
                                        currentNumber.append(c);
                                    } else {
                                        // Becomes true at the first non-number character met while
                                        // a part already exists, and stays true for the rest of
                                        // the line.
                                        if (!endsWithSlash) {
                                            endsWithSlash = !parts.isEmpty();
                                        }
                                        if (!TextUtils.isEmpty(currentNumber.toString())) {
                                            parts.add(currentNumber.toString());
                                            lastPartsEndsWithSlash.put(currentNumber.toString(), endsWithSlash);
                                            containsCharacter = false;
                                        }
                                        currentNumber = new StringBuilder();
                                    }
                                }
                                // Flushes a run that reaches the end of the line.
                                if (containsCharacter && !currentNumber.toString().isEmpty()) {
                                    parts.add(currentNumber.toString());
                                    lastPartsEndsWithSlash.put(currentNumber.toString(), endsWithSlash);
                                }
                            }
                            for (int i = 0; i < parts.size(); i++) {
                                String currentPart = parts.get(i).replaceAll("\\(", "").replaceAll("\\)", "");
                                if (currentPart.contains(nummer)) {
                                    boolean theSame = currentPart.equals(nummer);
                                    if (theSame && (currentPart.equals("110") || currentPart.equals("112"))) {
                                        mListener.callNumber(currentPart);
                                        return;
                                    }
                                    // Prepends earlier parts, skipping any whose following part is
                                    // flagged, until the text passes isRightPhoneNumberStart or
                                    // the first part is reached. With parts "030" and "1234567"
                                    // from "Tel.030,1234567" and nummer "1234567", the result is
                                    // "0301234567", which is 10 characters long and is called.
                                    int index = i;
                                    while (!isRightPhoneNumberStart(currentPart) && index != 0) {
                                        index--;
                                        if (!lastPartsEndsWithSlash.get(parts.get(index + 1))) {
                                            currentPart = parts.get(index) + currentPart;
                                        }
                                    }
                                    // A short prefix-like part gets the next part appended once.
                                    // For example, parts "+49" and "301234567" become
                                    // "+49301234567".
                                    if ((currentPart.startsWith("+") || currentPart.startsWith("0")) && currentPart.length() <= 8) {
                                        if (parts.size() > i + 1) {
                                            //!io dann hängen wir noch einen weiteren Teil dran
                                            currentPart += parts.get(i + 1);
                                        }
                                    }
                                    // Same acceptance rule as the direct check; if no part passes,
                                    // nothing is called.
                                    if (((currentPart.startsWith("+") || currentPart.startsWith("0")) && (currentPart.length() > 7 && currentPart.length() < 16)) ||
                                            (currentPart.equals("110") || currentPart.equals("112"))) {
                                        mListener.callNumber(currentPart);
                                        return;
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Grows a range outward while each one-character read belongs to the separator-and-digit set:
     * backward from just before y, forward from x. It returns the text of that range, or
     * defaultString unchanged if any page call throws.
     */
    public static String checkFullTappOn(String defaultString, Page page, int y, int x) {
        try {
            String spliters = " \u00ad/-\\(\\)0123456789";
            int x1 = y - 1;
            String sign = page.ObjsGetString(x1, y);
            if (sign.equals("null")) {
                sign = "";
            }
            for (; sign != null && spliters.contains(sign); sign = page.ObjsGetString(x1, y)) {
                x1--;
                y--;
            }
            // Each loop stops one step past the last accepted character, so this step and the one
            // after the second loop move back inside the range.
            x1++;
            int end = x + 1;
            sign = page.ObjsGetString(x, end);
            while (sign != null && spliters.contains(sign)) {
                x++;
                end++;
                sign = page.ObjsGetString(x, end);
            }
            end--;
            defaultString = page.ObjsGetString(x1, end);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return defaultString;
    }

    //!io Prüft, ob der Teil mit + oder mit 0 und einer Ziffer 1-9 beginnt
    public static boolean isRightPhoneNumberStart(String currentPart) {
        // A double zero such as "0049" fails, so checkClickEvent keeps prepending earlier parts.
        return currentPart.startsWith("+") || currentPart.startsWith("01") || currentPart.startsWith("02") ||
                currentPart.startsWith("03") || currentPart.startsWith("04") || currentPart.startsWith("05") ||
                currentPart.startsWith("06") || currentPart.startsWith("07") || currentPart.startsWith("08") ||
                currentPart.startsWith("09");
    }

    public static boolean isEmailValid(String email) {
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }
}
