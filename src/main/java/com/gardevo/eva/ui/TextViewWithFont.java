/*
 * Auto-linking text view base class that forces a typeface loaded from app assets and can turn on
 * clickable links. setAutoLinkMode underlines phone numbers, e-mail addresses, URLs and a custom
 * dial pattern in light blue. Taps on these links open a dialer, a mail chooser or a browser
 * intent. setTypeface replaces the given face with the subclass's per-style asset, which
 * TypeFaceAssetCache caches.
 */
package com.gardevo.eva.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.utils.LogWrapper;
import com.luseen.autolinklibrary.AutoLinkMode;
import com.luseen.autolinklibrary.AutoLinkOnClickListener;
import com.luseen.autolinklibrary.AutoLinkTextView;

public abstract class TextViewWithFont extends AutoLinkTextView {

  public TextViewWithFont(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public TextViewWithFont(Context context) {
    super(context);
  }

  /**
   * The click listener keeps the given context and uses it to start each intent, and any exception
   * from that start is caught and logged.
   */
  public void setAutoLinkMode(Context context) {
    // The custom pattern is optional plus signs, digits, two commas, more digits and a closing
    // hash, for example "+12,,34#".
    setCustomRegex("\\+*\\d+,,\\d+\\#");
    addAutoLinkMode(
        AutoLinkMode.MODE_CUSTOM, AutoLinkMode.MODE_PHONE, AutoLinkMode.MODE_EMAIL, AutoLinkMode.MODE_URL);
    enableUnderLine();
    setPhoneModeColor(ContextCompat.getColor(context,R.color.light_blue));
    setEmailModeColor(ContextCompat.getColor(context,R.color.light_blue));
    setUrlModeColor(ContextCompat.getColor(context,R.color.light_blue));
    setCustomModeColor(ContextCompat.getColor(context,R.color.light_blue));

    setAutoLinkOnClickListener(
        new AutoLinkOnClickListener() {
          @Override
          public void onAutoLinkTextClick(AutoLinkMode mode, String link) {
            String url;
            // Trimmed first so that surrounding whitespace does not end up in the URI that is
            // built.
            link = link.trim();
            try {
              switch (mode) {
                case MODE_URL:
                  if (!link.startsWith("http://") && !link.startsWith("https://")) {
                    url = "http://" + link;
                  } else {
                    url = link;
                  }
                  Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                  context.startActivity(openUrlIntent);
                  break;
                case MODE_PHONE:
                  Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + link));
                  context.startActivity(callIntent);
                  break;
                case MODE_EMAIL:
                  Intent i = new Intent(Intent.ACTION_SENDTO);
                  i.setData(Uri.parse("mailto:" + link));
                  // Wrapped in a chooser titled with the info_alarm_apply string, so the user
                  // picks which mail app handles the address.
                  Intent shareIntent =
                      Intent.createChooser(i, context.getString(R.string.info_alarm_apply));
                  context.startActivity(shareIntent);
                  break;
                case MODE_CUSTOM:
                  // Each '#' becomes "%23" so the URI does not read it as a fragment marker; for
                  // example, "+12,,34#" is dialled as "tel:+12,,34%23".
                  String number = link.replaceAll("#", Uri.encode("#"));
                  Intent callIntentCustom = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
                  context.startActivity(callIntentCustom);
                  break;
                default:
                  break;
              }
            } catch (Throwable e) {
              // Logs the error under the context's simple class name, and the tap then has no
              // further effect.
              LogWrapper.e(context.getClass().getSimpleName(), "onAutoLinkTextClick", e);
            }
          }
        });
  }

  @Override
  public void setTypeface(Typeface tf, int style) {
    if (!isInEditMode()) {
      Typeface t = getTypefaceByStyle(style);
      if (t != null) {
        tf = t;
      }
    }

    super.setTypeface(tf, style);
  }

  public final Typeface getTypefaceByStyle(int style) {
    String typefaceAssetPathByStyle = getTypefaceAssetPathByStyle(style);
    if (typefaceAssetPathByStyle != null) {
      return TypeFaceAssetCache.getTypeface(getContext(), typefaceAssetPathByStyle);
    }
    return null;
  }

  public abstract String getTypefaceAssetPathByStyle(int style);
}
