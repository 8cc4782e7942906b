/*
 * Stand-in for the autolink library's AutoLinkTextView, written from the app's callers. Its
 * setAutoLinkText finds the links of the added modes (URLs and e-mails with org.nibor.autolink,
 * phone numbers and the custom regex by pattern; URL, e-mail and phone when no mode was added),
 * colours them with the mode colours (else the link colour) and hands a click to the listener.
 * Without a listener the view opens the link itself: browser, dialer, or an e-mail chooser titled
 * with setAutoLinkText's second argument.
 */
package com.luseen.autolinklibrary;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import org.nibor.autolink.LinkExtractor;
import org.nibor.autolink.LinkSpan;
import org.nibor.autolink.LinkType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AutoLinkTextView extends TextView {

    private static final Pattern PHONE = Pattern.compile("(?<![\\w+/.@=])\\+?\\d[\\d /()-]{4,}\\d(?!\\w)");

    private final Set<AutoLinkMode> modes = EnumSet.noneOf(AutoLinkMode.class);
    private final Map<AutoLinkMode, Integer> colors = new EnumMap<>(AutoLinkMode.class);
    private Pattern customRegex;
    private boolean underline;
    private AutoLinkOnClickListener listener;

    public AutoLinkTextView(Context context) {
        super(context);
    }

    public AutoLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addAutoLinkMode(AutoLinkMode... modes) {
        Collections.addAll(this.modes, modes);
    }

    public void setCustomRegex(String regex) {
        customRegex = Pattern.compile(regex);
    }

    public void enableUnderLine() {
        underline = true;
    }

    public void setUrlModeColor(int color) {
        colors.put(AutoLinkMode.MODE_URL, color);
    }

    public void setEmailModeColor(int color) {
        colors.put(AutoLinkMode.MODE_EMAIL, color);
    }

    public void setPhoneModeColor(int color) {
        colors.put(AutoLinkMode.MODE_PHONE, color);
    }

    public void setCustomModeColor(int color) {
        colors.put(AutoLinkMode.MODE_CUSTOM, color);
    }

    public void setAutoLinkOnClickListener(AutoLinkOnClickListener listener) {
        this.listener = listener;
    }

    public void setAutoLinkText(String text, String chooserTitle) {
        String plain = text == null ? "" : text;
        SpannableString spannable = new SpannableString(plain);
        boolean[] taken = new boolean[plain.length()];
        boolean found = false;
        // Enum order sets the priority where links overlap: URL, e-mail, custom, phone.
        for (AutoLinkMode mode : modes.isEmpty() ? EnumSet.of(AutoLinkMode.MODE_URL, AutoLinkMode.MODE_EMAIL, AutoLinkMode.MODE_PHONE) : modes) {
            for (int[] range : find(mode, plain)) {
                boolean free = range[1] > range[0];
                for (int i = range[0]; i < range[1] && free; i++) {
                    free = !taken[i];
                }
                if (free) {
                    Arrays.fill(taken, range[0], range[1], true);
                    spannable.setSpan(new Link(mode, plain.substring(range[0], range[1]), chooserTitle),
                            range[0], range[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    found = true;
                }
            }
        }
        setText(spannable);
        if (found) {
            setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private Iterable<int[]> find(AutoLinkMode mode, String text) {
        List<int[]> ranges = new ArrayList<>();
        if (mode == AutoLinkMode.MODE_URL || mode == AutoLinkMode.MODE_EMAIL) {
            Set<LinkType> types = mode == AutoLinkMode.MODE_URL ? EnumSet.of(LinkType.URL, LinkType.WWW) : EnumSet.of(LinkType.EMAIL);
            for (LinkSpan link : LinkExtractor.builder().linkTypes(types).build().extractLinks(text)) {
                ranges.add(new int[] {link.getBeginIndex(), link.getEndIndex()});
            }
            return ranges;
        }
        Pattern pattern = mode == AutoLinkMode.MODE_PHONE ? PHONE : customRegex;
        if (pattern != null) {
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                ranges.add(new int[] {matcher.start(), matcher.end()});
            }
        }
        return ranges;
    }

    private final class Link extends ClickableSpan {
        private final AutoLinkMode mode;
        private final String link;
        private final String chooserTitle;

        Link(AutoLinkMode mode, String link, String chooserTitle) {
            this.mode = mode;
            this.link = link;
            this.chooserTitle = chooserTitle;
        }

        @Override
        public void onClick(View widget) {
            if (listener != null) {
                listener.onAutoLinkTextClick(mode, link);
                return;
            }
            Intent intent;
            if (mode == AutoLinkMode.MODE_URL) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.contains("://") ? link : "http://" + link));
            } else if (mode == AutoLinkMode.MODE_EMAIL) {
                intent = Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + link)), chooserTitle);
            } else {
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(link)));
            }
            try {
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No app on the device handles this kind of link.
            }
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            Integer color = colors.get(mode);
            paint.setColor(color != null ? color : paint.linkColor);
            paint.setUnderlineText(underline);
        }
    }
}
