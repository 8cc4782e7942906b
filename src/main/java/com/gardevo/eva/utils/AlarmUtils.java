/*
 * Turns alarm data into what the screens show: it cleans up message text, maps an icon key to a
 * drawable, maps an alarm status or notification kind to an action-bar color, and picks a status
 * title. Every method is static and keeps no state, so calls can happen in any order and from
 * anywhere. The four icon methods use the same set of string keys and differ only in which
 * drawable family they return; each falls back to a standard drawable when the key is null, empty
 * or unknown. getAlarmIconActionBar and getAlarmIconIdActionBar hold the same table: the first
 * resolves a Drawable through a Context, the second returns only the resource id. Colors and
 * titles are resolved through the Context's resources, so the returned values are ready to use and
 * are not resource ids.
 */
package com.gardevo.eva.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbPushNotification;

/**
 * Declared abstract with only static members, so it is used without creating an instance; nothing
 * stops a subclass from being written, but there is no reason to make one.
 */
public abstract class AlarmUtils {

    /**
     * Makes a message fit on one line by collapsing runs of spaces to a single space and then
     * turning each newline into a space. A null message gives an empty string, so callers can pass
     * a missing message straight to a text view without checking it first.
     */
    public static String convertAlarmMessage(String message) {

        // Returning "" here instead of letting toCharArray throw means null and empty input give
        // the same result.
        if (message == null) {
            return "";
        }

        // Only this exact character is collapsed; tabs, non-breaking spaces and other whitespace
        // pass through unchanged, however many repeat.
        char c_space = " ".toCharArray()[0];
        StringBuilder pre = new StringBuilder();
        // Holds the last character actually appended, or null before the first one; because of the
        // null case the first character is always kept, even when it is a space, so a leading
        // space survives once.
        Character last = null;
        for (Character c : message.toCharArray()) {
            // A character is dropped only when it is a space and also equal to the previous
            // appended character; any other character, or a space after a non-space, is kept.
            // Example: "a   b" keeps 'a', the first ' ', drops the next two spaces, keeps 'b',
            // giving "a b". Comparing the toString forms gives the same answer as comparing the
            // chars.
            if (last == null
                    || (
                    !c.toString().equals(last.toString())
                            || !c.toString().equals(c_space + ""))) {
                pre.append(c);
                // last moves forward only when a character is appended; a skipped character is
                // always a space equal to last, so leaving last unchanged keeps the run detection
                // correct for the rest of the run.
                last = c;
            }
        }

        // The newline replacement runs after the collapsing loop, so spaces created here are not
        // collapsed again. Example: "a \n b" keeps all five characters in the loop because '\n'
        // differs from ' ', and then becomes "a   b" with three spaces. Carriage returns are left
        // as they are, and nothing is trimmed from the ends.
        return pre.toString().replaceAll("\n", " ");
    }

    /**
     * Maps an icon key to a drawable from the family whose names end in "_normal" (plus a few
     * unsuffixed ones), falling back to btn_standard_normal. The key set matches getAlarmIcon and
     * the action-bar lookups, so a new key has to be added to all four methods or the ones that
     * lack it will quietly show the fallback.
     */
    public static Drawable getBlueAlarmIcon(Context context, String iconName) {
        // Fallback used for a null, empty or unrecognised key, because no branch below has a final
        // else.
        int resourceId = R.drawable.btn_standard_normal;
        // TextUtils.isEmpty is true for both null and "", so both skip the lookup and keep the
        // fallback.
        if (!TextUtils.isEmpty(iconName)) {
            // Keys are matched with exact, case-sensitive equals on the literal, so "Fire" or "
            // fire" fall through to the fallback.
            if ("fire".equals(iconName)) {
                resourceId = R.drawable.btn_fire_normal;
            } else if ("first-aid".equals(iconName)) {
                resourceId = R.drawable.btn_first_aid_normal;
            } else if ("hazardous-substances".equals(iconName)) {
                resourceId = R.drawable.btn_chemical_normal;
            } else if ("amok".equals(iconName)) {
                resourceId = R.drawable.btn_pistol_normal;
            } else if ("bomb-threat".equals(iconName)) {
                resourceId = R.drawable.btn_explosion_normal;
            } else if ("biological-safety".equals(iconName)) {
                resourceId = R.drawable.btn_hazardous_substances_normal;
            } else if ("radiation-protection".equals(iconName)) {
                resourceId = R.drawable.btn_radioactivity_normal;
            } else if ("building-evacuation".equals(iconName)) {
                resourceId = R.drawable.btn_evacuation_normal;
            } else if ("sos".equals(iconName)) {
                resourceId = R.drawable.sos_icon_red;
            } else if ("building-damage".equals(iconName)) {
                resourceId = R.drawable.btn_buildingdamage_normal;
            } else if ("burglary".equals(iconName)) {
                resourceId = R.drawable.btn_burglary_normal;
            } else if ("theft".equals(iconName)) {
                resourceId = R.drawable.btn_burglary_1_normal;
            } else if ("nh".equals(iconName)) {
                resourceId = R.drawable.btn_nh3_normal;
            } else if ("robbery".equals(iconName)) {
                resourceId = R.drawable.btn_raid_normal;
            } else if ("elevator".equals(iconName)) {
                resourceId = R.drawable.btn_elevator_alarm_normal;
            } else if ("vandalism".equals(iconName)) {
                resourceId = R.drawable.vandalismus;
            } else if ("vehicle-disfunction".equals(iconName)) {
                resourceId = R.drawable.fahrzeug;
            } else if ("gear".equals(iconName) || "technical-fault".equals(iconName)) {
                resourceId = R.drawable.settings;
            } else if ("house".equals(iconName)) {
                resourceId = R.drawable.haustechnik;
            } else if ("construction".equals(iconName)) {
                resourceId = R.drawable.baustelle;
            } else if ("burglary2".equals(iconName)) {
                resourceId = R.drawable.btn_burglary_2_normal;
            } else if ("maintenance".equals(iconName)) {
                resourceId = R.drawable.btn_maintanence_normal;
            } else if ("it-disfunction".equals(iconName)) {
                resourceId = R.drawable.btn_it_normal;
            } else if ("support".equals(iconName)) {
                resourceId = R.drawable.btn_support_normal;
            } else if ("fight".equals(iconName)) {
                resourceId = R.drawable.btn_fight_normal;
            } else if ("caesarean".equals(iconName)) {
                resourceId = R.drawable.btn_caesarean_operation_normal;
            } else if ("heart".equals(iconName)) {
                resourceId = R.drawable.btn_heart_alarm_normal;
            } else if ("co2".equals(iconName)) {
                resourceId = R.drawable.btn_co2_normal;
            } else if ("gas".equals(iconName)) {
                resourceId = R.drawable.btn_gas_normal;
            } else if ("snow".equals(iconName)) {
                resourceId = R.drawable.btn_snow_normal;
            } else if ("flooding".equals(iconName)) {
                resourceId = R.drawable.btn_flooding_normal;
            } else if ("parking".equals(iconName)) {
                resourceId = R.drawable.btn_parking_normal;
            } else if ("alert".equals(iconName)) {
                resourceId = R.drawable.alert;
            } else if ("bag".equals(iconName)) {
                resourceId = R.drawable.bag;
            } else if ("cashbox".equals(iconName)) {
                resourceId = R.drawable.kasse;
            } else if ("money".equals(iconName)) {
                resourceId = R.drawable.money;
            } else if ("phone".equals(iconName)) {
                resourceId = R.drawable.phone;
            } else if ("police".equals(iconName)) {
                resourceId = R.drawable.police;
            } else if ("thunder".equals(iconName)) {
                resourceId = R.drawable.thunder;
            } else if ("info".equals(iconName)) {
                resourceId = R.drawable.btn_info_normal;
            } else if ("co".equals(iconName)) {
                resourceId = R.drawable.co_blue;
            } else if ("oel".equals(iconName)) {
                resourceId = R.drawable.oel;
            } else if ("plane".equals(iconName)) {
                resourceId = R.drawable.plane_blue;
            } else if ("camera".equals(iconName)) {
                resourceId = R.drawable.camera_blue;
            } else if ("check_list".equals(iconName)) {
                resourceId = R.drawable.check_list_blue;
            } else if ("book".equals(iconName)) {
                resourceId = R.drawable.book_blue;
            } else if ("key".equals(iconName)) {
                resourceId = R.drawable.key_blue;
            } else if ("bomb".equals(iconName)) {
                resourceId = R.drawable.bomb_normal;
            } else if ("it".equals(iconName)) {
                resourceId = R.drawable.it_blue;
            } else if ("panic".equals(iconName)) {
                resourceId = R.drawable.panic_blue;
            } else if ("test".equals(iconName)) {
                resourceId = R.drawable.test_blue;
            } else if ("train".equals(iconName)) {
                resourceId = R.drawable.train_blue;
            } else if ("firetruck".equals(iconName)) {
                resourceId = R.drawable.firetruck_blue;
            } else if ("calendar".equals(iconName)) {
                resourceId = R.drawable.calendar_blue;
            } else if ("deal".equals(iconName)) {
                resourceId = R.drawable.deal_blue;
            } else if ("discount".equals(iconName)) {
                resourceId = R.drawable.discount_blue;
            } else if ("document".equals(iconName)) {
                resourceId = R.drawable.document_blue;
            } else if ("gift".equals(iconName)) {
                resourceId = R.drawable.gift_blue;
            } else if ("letter".equals(iconName)) {
                resourceId = R.drawable.letter_blue;
            } else if ("megaphone".equals(iconName)) {
                resourceId = R.drawable.megaphone_blue;
            } else if ("question".equals(iconName)) {
                resourceId = R.drawable.question_blue;
            } else if ("shop".equals(iconName)) {
                resourceId = R.drawable.shop_blue;
            }

        }
        // ContextCompat.getDrawable resolves the id against the given Context, including its
        // theme. Drawables loaded from the same resource can share state, so call mutate() on the
        // result before changing it if other users of that resource must not be affected.
        return ContextCompat.getDrawable(context, resourceId);
    }

    /**
     * Same key set and fallback rule as getBlueAlarmIcon, but it returns drawables from the
     * "btn_at_" family, with btn_at_standard as the fallback.
     */
    public static Drawable getAlarmIcon(Context context, String iconName) {
        int resourceId = R.drawable.btn_at_standard;
        // Null and empty keys skip the chain and keep btn_at_standard.
        if (!TextUtils.isEmpty(iconName)) {
            if ("fire".equals(iconName)) {
                resourceId = R.drawable.btn_at_fire;
            } else if ("first-aid".equals(iconName)) {
                resourceId = R.drawable.btn_at_first_aid;
            } else if ("hazardous-substances".equals(iconName)) {
                resourceId = R.drawable.btn_at_chemical;
            } else if ("amok".equals(iconName)) {
                resourceId = R.drawable.btn_at_pistol;
            } else if ("bomb-threat".equals(iconName)) {
                resourceId = R.drawable.btn_at_explosion;
            } else if ("biological-safety".equals(iconName)) {
                resourceId = R.drawable.btn_at_hazardous_substances;
            } else if ("radiation-protection".equals(iconName)) {
                resourceId = R.drawable.btn_at_radioactivity;
            } else if ("building-evacuation".equals(iconName)) {
                resourceId = R.drawable.btn_at_evacuation;
            } else if ("sos".equals(iconName)) {
                resourceId = R.drawable.btn_at_sos;
            } else if ("building-damage".equals(iconName)) {
                // A few keys here (building-damage, burglary, nh, robbery) point to drawables
                // without the btn_at_ prefix, so the naming pattern cannot be used to work out an
                // entry; each mapping has to be read as written.
                resourceId = R.drawable.btn_buildingdamage;
            } else if ("burglary".equals(iconName)) {
                resourceId = R.drawable.btn_burglary;
            } else if ("theft".equals(iconName)) {
                resourceId = R.drawable.btn_at_burglary_1;
            } else if ("nh".equals(iconName)) {
                resourceId = R.drawable.btn_nh3;
            } else if ("robbery".equals(iconName)) {
                resourceId = R.drawable.btn_raid;
            } else if ("elevator".equals(iconName)) {
                resourceId = R.drawable.btn_at_elevator_alarm;
            } else if ("vandalism".equals(iconName)) {
                resourceId = R.drawable.btn_at_vandalismus;
            } else if ("vehicle-disfunction".equals(iconName)) {
                resourceId = R.drawable.btn_at_fahrzeug;
            } else if ("gear".equals(iconName) || "technical-fault".equals(iconName)) {
                resourceId = R.drawable.btn_at_settings;
            } else if ("house".equals(iconName)) {
                resourceId = R.drawable.btn_at_haustechnik;
            } else if ("construction".equals(iconName)) {
                resourceId = R.drawable.btn_at_baustelle;
            } else if ("burglary2".equals(iconName)) {
                resourceId = R.drawable.btn_at_burglary_2;
            } else if ("maintenance".equals(iconName)) {
                resourceId = R.drawable.btn_at_maintanence;
            } else if ("it-disfunction".equals(iconName)) {
                resourceId = R.drawable.btn_at_it;
            } else if ("support".equals(iconName)) {
                resourceId = R.drawable.btn_at_support;
            } else if ("fight".equals(iconName)) {
                resourceId = R.drawable.btn_at_fight;
            } else if ("caesarean".equals(iconName)) {
                resourceId = R.drawable.btn_at_caesarean_operation;
            } else if ("heart".equals(iconName)) {
                resourceId = R.drawable.btn_at_heart_alarm;
            } else if ("co2".equals(iconName)) {
                resourceId = R.drawable.btn_at_co2;
            } else if ("gas".equals(iconName)) {
                resourceId = R.drawable.btn_at_gas;
            } else if ("snow".equals(iconName)) {
                resourceId = R.drawable.btn_at_snow;
            } else if ("flooding".equals(iconName)) {
                resourceId = R.drawable.btn_at_flooding;
            } else if ("parking".equals(iconName)) {
                resourceId = R.drawable.btn_at_parking;
            } else if ("alert".equals(iconName)) {
                resourceId = R.drawable.btn_at_alert;
            } else if ("bag".equals(iconName)) {
                resourceId = R.drawable.btn_at_bag;
            } else if ("cashbox".equals(iconName)) {
                resourceId = R.drawable.btn_at_kasse;
            } else if ("money".equals(iconName)) {
                resourceId = R.drawable.btn_at_money;
            } else if ("phone".equals(iconName)) {
                resourceId = R.drawable.btn_at_phone;
            } else if ("police".equals(iconName)) {
                resourceId = R.drawable.btn_at_police;
            } else if ("thunder".equals(iconName)) {
                resourceId = R.drawable.btn_at_thunder;
            } else if ("info".equals(iconName)) {
                resourceId = R.drawable.btn_at_info;
            } else if ("co".equals(iconName)) {
                resourceId = R.drawable.btn_at_co;
            } else if ("oel".equals(iconName)) {
                resourceId = R.drawable.btn_at_oel;
            } else if ("plane".equals(iconName)) {
                resourceId = R.drawable.btn_at_plane;
            } else if ("camera".equals(iconName)) {
                resourceId = R.drawable.btn_at_camera;
            } else if ("check_list".equals(iconName)) {
                resourceId = R.drawable.btn_at_check_list;
            } else if ("book".equals(iconName)) {
                resourceId = R.drawable.btn_at_book;
            } else if ("key".equals(iconName)) {
                resourceId = R.drawable.btn_at_key;
            } else if ("bomb".equals(iconName)) {
                resourceId = R.drawable.btn_at_bomb;
            } else if ("it".equals(iconName)) {
                // "it" maps to btn_at_it_new, while "it-disfunction" above maps to btn_at_it; the
                // two keys must not be swapped.
                resourceId = R.drawable.btn_at_it_new;
            } else if ("panic".equals(iconName)) {
                resourceId = R.drawable.btn_at_panic;
            } else if ("test".equals(iconName)) {
                resourceId = R.drawable.btn_at_test;
            } else if ("train".equals(iconName)) {
                resourceId = R.drawable.btn_at_train;
            } else if ("firetruck".equals(iconName)) {
                resourceId = R.drawable.btn_at_firetruck;
            } else if ("calendar".equals(iconName)) {
                resourceId = R.drawable.btn_at_calendar;
            } else if ("deal".equals(iconName)) {
                resourceId = R.drawable.btn_at_deal;
            } else if ("discount".equals(iconName)) {
                resourceId = R.drawable.btn_at_discount;
            } else if ("document".equals(iconName)) {
                resourceId = R.drawable.btn_at_document;
            } else if ("gift".equals(iconName)) {
                resourceId = R.drawable.btn_at_gift;
            } else if ("letter".equals(iconName)) {
                resourceId = R.drawable.btn_at_letter;
            } else if ("megaphone".equals(iconName)) {
                resourceId = R.drawable.btn_at_megaphone;
            } else if ("question".equals(iconName)) {
                resourceId = R.drawable.btn_at_question;
            } else if ("shop".equals(iconName)) {
                resourceId = R.drawable.btn_at_shop;
            }
        }
        // Resolved through ContextCompat for the same theme-aware loading as the other icon
        // methods.
        return ContextCompat.getDrawable(context, resourceId);
    }

    /**
     * Returns the drawable shown in the action bar for an alarm, taken from the "_selected" and
     * "_white" families, with btn_standard_selected as the fallback. Its table has to match
     * getAlarmIconIdActionBar entry by entry, since the two are meant to give the same icon for
     * the same key.
     */
    public static Drawable getAlarmIconActionBar(Context context, String iconName) {
        // Fallback for null, empty and unknown keys, the same one getAlarmIconIdActionBar uses.
        int resourceId = R.drawable.btn_standard_selected;
        if (!TextUtils.isEmpty(iconName)) {
            if ("fire".equals(iconName)) {
                resourceId = R.drawable.btn_fire_selected;
            } else if ("first-aid".equals(iconName)) {
                resourceId = R.drawable.btn_first_aid_selected;
            } else if ("hazardous-substances".equals(iconName)) {
                resourceId = R.drawable.btn_chemical_selected;
            } else if ("amok".equals(iconName)) {
                resourceId = R.drawable.btn_pistol_selected;
            } else if ("bomb-threat".equals(iconName)) {
                resourceId = R.drawable.btn_explosion_selected;
            } else if ("biological-safety".equals(iconName)) {
                resourceId = R.drawable.btn_hazardous_substances_selected;
            } else if ("radiation-protection".equals(iconName)) {
                resourceId = R.drawable.btn_radioactivity_selected;
            } else if ("building-evacuation".equals(iconName)) {
                resourceId = R.drawable.btn_evacuation_selected;
            } else if ("sos".equals(iconName)) {
                resourceId = R.drawable.btn_sos_selected;
            } else if ("building-damage".equals(iconName)) {
                resourceId = R.drawable.btn_buildingdamage_selected;
            } else if ("burglary".equals(iconName)) {
                resourceId = R.drawable.btn_burglary_selected;
            } else if ("nh".equals(iconName)) {
                resourceId = R.drawable.btn_nh3_selected;
            } else if ("robbery".equals(iconName)) {
                resourceId = R.drawable.btn_raid_selected;
            } else if ("vandalism".equals(iconName)) {
                // From here on, several keys use drawables with a "_white" suffix instead of
                // "_selected"; both are valid results of this lookup.
                resourceId = R.drawable.vandalismus_white;
            } else if ("vehicle-disfunction".equals(iconName)) {
                resourceId = R.drawable.fahrzeug_white;
            } else if ("gear".equals(iconName) || "technical-fault".equals(iconName)) {
                resourceId = R.drawable.settings_white;
            } else if ("house".equals(iconName)) {
                resourceId = R.drawable.haustechnik_white;
            } else if ("construction".equals(iconName)) {
                resourceId = R.drawable.baustelle_white;
            } else if ("burglary2".equals(iconName)) {
                resourceId = R.drawable.btn_burglary_2_selected;
            } else if ("theft".equals(iconName)) {
                resourceId = R.drawable.btn_burglary_1_selected;
            } else if ("it-disfunction".equals(iconName)) {
                resourceId = R.drawable.btn_it_selected;
            } else if ("support".equals(iconName)) {
                resourceId = R.drawable.btn_support_selected;
            } else if ("fight".equals(iconName)) {
                resourceId = R.drawable.btn_fight_selected;
            } else if ("caesarean".equals(iconName)) {
                resourceId = R.drawable.btn_caesarean_operation_selected;
            } else if ("heart".equals(iconName)) {
                resourceId = R.drawable.btn_heart_alarm_selected;
            } else if ("elevator".equals(iconName)) {
                resourceId = R.drawable.btn_elevator_alarm_selected;
            } else if ("co2".equals(iconName)) {
                resourceId = R.drawable.btn_co2_selected;
            } else if ("maintenance".equals(iconName)) {
                resourceId = R.drawable.btn_maintanence_selected;
            } else if ("gas".equals(iconName)) {
                resourceId = R.drawable.btn_gas_selected;
            } else if ("info".equals(iconName)) {
                resourceId = R.drawable.btn_info_selected;
            } else if ("snow".equals(iconName)) {
                resourceId = R.drawable.btn_snow_selected;
            } else if ("flooding".equals(iconName)) {
                resourceId = R.drawable.btn_flooding_selected;
            } else if ("parking".equals(iconName)) {
                resourceId = R.drawable.btn_parking_selected;
            } else if ("alert".equals(iconName)) {
                resourceId = R.drawable.alert_white;
            } else if ("bag".equals(iconName)) {
                resourceId = R.drawable.bag_white;
            } else if ("cashbox".equals(iconName)) {
                resourceId = R.drawable.kasse_white;
            } else if ("money".equals(iconName)) {
                resourceId = R.drawable.money_white;
            } else if ("phone".equals(iconName)) {
                resourceId = R.drawable.phone_white;
            } else if ("police".equals(iconName)) {
                resourceId = R.drawable.police_white;
            } else if ("thunder".equals(iconName)) {
                resourceId = R.drawable.thunder_white;
            } else if ("co".equals(iconName)) {
                resourceId = R.drawable.co_white;
            } else if ("oel".equals(iconName)) {
                resourceId = R.drawable.oel_white;
            } else if ("plane".equals(iconName)) {
                resourceId = R.drawable.plane_white;
            } else if ("camera".equals(iconName)) {
                resourceId = R.drawable.camera_white;
            } else if ("check_list".equals(iconName)) {
                resourceId = R.drawable.check_list_white;
            } else if ("book".equals(iconName)) {
                resourceId = R.drawable.book_white;
            } else if ("key".equals(iconName)) {
                resourceId = R.drawable.key_white;
            } else if ("bomb".equals(iconName)) {
                // "bomb" uses bomb_selected while its neighbours use "_white" names; keep this
                // entry the same in getAlarmIconIdActionBar.
                resourceId = R.drawable.bomb_selected;
            } else if ("it".equals(iconName)) {
                resourceId = R.drawable.it_white;
            } else if ("panic".equals(iconName)) {
                resourceId = R.drawable.panic_white;
            } else if ("test".equals(iconName)) {
                resourceId = R.drawable.test_white;
            } else if ("train".equals(iconName)) {
                resourceId = R.drawable.train_white;
            } else if ("firetruck".equals(iconName)) {
                resourceId = R.drawable.firetruck_white;
            } else if ("calendar".equals(iconName)) {
                resourceId = R.drawable.calendar_white;
            } else if ("deal".equals(iconName)) {
                resourceId = R.drawable.deal_white;
            } else if ("discount".equals(iconName)) {
                resourceId = R.drawable.discount_white;
            } else if ("document".equals(iconName)) {
                resourceId = R.drawable.document_white;
            } else if ("gift".equals(iconName)) {
                resourceId = R.drawable.gift_white;
            } else if ("letter".equals(iconName)) {
                resourceId = R.drawable.letter_white;
            } else if ("megaphone".equals(iconName)) {
                resourceId = R.drawable.megaphone_white;
            } else if ("question".equals(iconName)) {
                resourceId = R.drawable.question_white;
            } else if ("shop".equals(iconName)) {
                resourceId = R.drawable.shop_white;
            }
        }
        // Same ContextCompat resolution as the other drawable lookups.
        return ContextCompat.getDrawable(context, resourceId);
    }

    /**
     * Same table and fallback as getAlarmIconActionBar, but it returns the raw drawable resource
     * id and needs no Context. Use it where an id is required and resolve the id later; a change
     * to one of the two methods has to be repeated in the other.
     */
    public static int getAlarmIconIdActionBar(String iconName) {
        // Fallback for null, empty and unknown keys, the same as in getAlarmIconActionBar.
        int resourceId = R.drawable.btn_standard_selected;
        // Null and empty keys keep the fallback id, the same as in the drawable variant.
        if (!TextUtils.isEmpty(iconName)) {
            if ("fire".equals(iconName)) {
                resourceId = R.drawable.btn_fire_selected;
            } else if ("first-aid".equals(iconName)) {
                resourceId = R.drawable.btn_first_aid_selected;
            } else if ("hazardous-substances".equals(iconName)) {
                resourceId = R.drawable.btn_chemical_selected;
            } else if ("amok".equals(iconName)) {
                resourceId = R.drawable.btn_pistol_selected;
            } else if ("bomb-threat".equals(iconName)) {
                resourceId = R.drawable.btn_explosion_selected;
            } else if ("biological-safety".equals(iconName)) {
                resourceId = R.drawable.btn_hazardous_substances_selected;
            } else if ("radiation-protection".equals(iconName)) {
                resourceId = R.drawable.btn_radioactivity_selected;
            } else if ("building-evacuation".equals(iconName)) {
                resourceId = R.drawable.btn_evacuation_selected;
            } else if ("sos".equals(iconName)) {
                resourceId = R.drawable.btn_sos_selected;
            } else if ("building-damage".equals(iconName)) {
                resourceId = R.drawable.btn_buildingdamage_selected;
            } else if ("burglary".equals(iconName)) {
                resourceId = R.drawable.btn_burglary_selected;
            } else if ("nh".equals(iconName)) {
                resourceId = R.drawable.btn_nh3_selected;
            } else if ("robbery".equals(iconName)) {
                resourceId = R.drawable.btn_raid_selected;
            } else if ("vandalism".equals(iconName)) {
                resourceId = R.drawable.vandalismus_white;
            } else if ("vehicle-disfunction".equals(iconName)) {
                resourceId = R.drawable.fahrzeug_white;
            } else if ("gear".equals(iconName) || "technical-fault".equals(iconName)) {
                resourceId = R.drawable.settings_white;
            } else if ("house".equals(iconName)) {
                resourceId = R.drawable.haustechnik_white;
            } else if ("construction".equals(iconName)) {
                resourceId = R.drawable.baustelle_white;
            } else if ("burglary2".equals(iconName)) {
                resourceId = R.drawable.btn_burglary_2_selected;
            } else if ("theft".equals(iconName)) {
                resourceId = R.drawable.btn_burglary_1_selected;
            } else if ("it-disfunction".equals(iconName)) {
                resourceId = R.drawable.btn_it_selected;
            } else if ("support".equals(iconName)) {
                resourceId = R.drawable.btn_support_selected;
            } else if ("fight".equals(iconName)) {
                resourceId = R.drawable.btn_fight_selected;
            } else if ("caesarean".equals(iconName)) {
                resourceId = R.drawable.btn_caesarean_operation_selected;
            } else if ("heart".equals(iconName)) {
                resourceId = R.drawable.btn_heart_alarm_selected;
            } else if ("elevator".equals(iconName)) {
                resourceId = R.drawable.btn_elevator_alarm_selected;
            } else if ("co2".equals(iconName)) {
                resourceId = R.drawable.btn_co2_selected;
            } else if ("maintenance".equals(iconName)) {
                resourceId = R.drawable.btn_maintanence_selected;
            } else if ("gas".equals(iconName)) {
                resourceId = R.drawable.btn_gas_selected;
            } else if ("info".equals(iconName)) {
                resourceId = R.drawable.btn_info_selected;
            } else if ("snow".equals(iconName)) {
                resourceId = R.drawable.btn_snow_selected;
            } else if ("flooding".equals(iconName)) {
                resourceId = R.drawable.btn_flooding_selected;
            } else if ("parking".equals(iconName)) {
                resourceId = R.drawable.btn_parking_selected;
            } else if ("alert".equals(iconName)) {
                resourceId = R.drawable.alert_white;
            } else if ("bag".equals(iconName)) {
                resourceId = R.drawable.bag_white;
            } else if ("cashbox".equals(iconName)) {
                resourceId = R.drawable.kasse_white;
            } else if ("money".equals(iconName)) {
                resourceId = R.drawable.money_white;
            } else if ("phone".equals(iconName)) {
                resourceId = R.drawable.phone_white;
            } else if ("police".equals(iconName)) {
                resourceId = R.drawable.police_white;
            } else if ("thunder".equals(iconName)) {
                resourceId = R.drawable.thunder_white;
            } else if ("co".equals(iconName)) {
                resourceId = R.drawable.co_white;
            } else if ("oel".equals(iconName)) {
                resourceId = R.drawable.oel_white;
            } else if ("plane".equals(iconName)) {
                resourceId = R.drawable.plane_white;
            } else if ("camera".equals(iconName)) {
                resourceId = R.drawable.camera_white;
            } else if ("check_list".equals(iconName)) {
                resourceId = R.drawable.check_list_white;
            } else if ("book".equals(iconName)) {
                resourceId = R.drawable.book_white;
            } else if ("key".equals(iconName)) {
                resourceId = R.drawable.key_white;
            } else if ("bomb".equals(iconName)) {
                resourceId = R.drawable.bomb_selected;
            } else if ("it".equals(iconName)) {
                resourceId = R.drawable.it_white;
            } else if ("panic".equals(iconName)) {
                resourceId = R.drawable.panic_white;
            } else if ("test".equals(iconName)) {
                resourceId = R.drawable.test_white;
            } else if ("train".equals(iconName)) {
                resourceId = R.drawable.train_white;
            } else if ("firetruck".equals(iconName)) {
                resourceId = R.drawable.firetruck_white;
            } else if ("calendar".equals(iconName)) {
                resourceId = R.drawable.calendar_white;
            } else if ("deal".equals(iconName)) {
                resourceId = R.drawable.deal_white;
            } else if ("discount".equals(iconName)) {
                resourceId = R.drawable.discount_white;
            } else if ("document".equals(iconName)) {
                resourceId = R.drawable.document_white;
            } else if ("gift".equals(iconName)) {
                resourceId = R.drawable.gift_white;
            } else if ("letter".equals(iconName)) {
                resourceId = R.drawable.letter_white;
            } else if ("megaphone".equals(iconName)) {
                resourceId = R.drawable.megaphone_white;
            } else if ("question".equals(iconName)) {
                resourceId = R.drawable.question_white;
            } else if ("shop".equals(iconName)) {
                resourceId = R.drawable.shop_white;
            }
        }
        // This is a resource id, not a color or a Drawable; the caller has to resolve it against a
        // Context before use.
        return resourceId;
    }

    /**
     * Picks the action-bar color from the alarm's current status, with announcement alarms getting
     * their own shades in the stopped and default cases. Returns a resolved color value ready to
     * apply, not a resource id.
     */
    public static int getStatusColorActionBar(Context context, DbAlarm alarm) {
        // Every branch of the switch below, including default, assigns resourceId again, so this
        // starting value is never the one returned.
        int resourceId = R.color.alarm_state_new_action_bar;

        // Switching on an enum throws a NullPointerException when currentStatus is null, and the
        // call fails the same way for a null alarm, so callers must pass an alarm with a status
        // set.
        switch (alarm.currentStatus) {
            // AUTOCLOSED falls through to UNCONFIRMED, so both states get the same not-verified
            // color.
            case AUTOCLOSED:
            case UNCONFIRMED:
                resourceId = R.color.alarm_state_not_verified_action_bar;
                break;
            case STOPPED:
                // A stopped announcement alarm gets grey_hint; any other stopped alarm gets the
                // completed color.
                resourceId = alarm.isAnnouncementAlarm() ? R.color.grey_hint : R.color.alarm_state_completed_action_bar;
                break;
            case CANCELLED:
                // Cancelled alarms get one color whether or not they are announcements.
                resourceId = R.color.alarm_state_canceled_action_bar;
                break;
            // Covers every state not listed above; announcement alarms get light_blue and all
            // others the new-alarm color.
            default:
                resourceId = alarm.isAnnouncementAlarm() ? R.color.light_blue : R.color.alarm_state_new_action_bar;
                break;
        }

        // ContextCompat.getColor turns the resource id into the color value for this Context.
        return ContextCompat.getColor(context, resourceId);
    }

    /**
     * Overload for push notifications that picks the color from the numeric kind field. A null
     * notification throws a NullPointerException when kind is read.
     */
    public static int getStatusColorActionBar(Context context, DbPushNotification notification) {
        // Same value as the default branch, so an unknown kind gives yellow by either path.
        int resourceId = R.color.yellow;

        // kind is a plain int code; only 1, 2 and 3 have their own colors here.
        switch (notification.kind) {
            // Kind 3 shares the completed color that stopped alarms use in the overload above.
            case 3:
                resourceId = R.color.alarm_state_completed_action_bar;
                break;
            // Kinds 1 and 2 fall through to the same new-alarm color.
            case 1:
            case 2:
                resourceId = R.color.alarm_state_new_action_bar;
                break;
            // Any other kind, for example 0, 4 or a negative number, shows yellow.
            default:
                resourceId = R.color.yellow;
                break;

        }

        // Resolved to a color value for this Context, as in the alarm overload.
        return ContextCompat.getColor(context, resourceId);
    }

    /**
     * Gives the status title for an alarm state, with only two possible results.
     */
    public static String getStatusTitle(Context context, DbAlarm.State state) {

        int resourceId;
        // A null state throws a NullPointerException at the switch.
        switch (state) {
            // Only STOPPED gets the completed title.
            case STOPPED:
                resourceId = R.string.alarm_state_completed;
                break;
            // Every other state, including CANCELLED, UNCONFIRMED and AUTOCLOSED, gets the
            // confirmed title, so the title makes fewer distinctions than the action-bar color
            // does for the same state.
            default:
                resourceId = R.string.alarm_state_confirmed;

        }

        // The string is looked up through the Context's resources, so it follows that Context's
        // current language setting.
        return context.getResources().getString(resourceId);
    }

}
