/*
 * Gson model of a visitor, with check-in state, card and number plate, Date fields for briefing,
 * NDA and start time, and a nested PlannedEndTime. isPermanentVisitor derives the visitor kind
 * from the type string.
 */
package com.gardevo.eva.network.model.response.user;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

import java.io.Serializable;
import java.util.Date;

public class NetVisitor extends EvaNetBaseObject {

    public String id;

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    @SerializedName("ext_id")
    public String externalId;

    public String title;

    public String phone;

    @SerializedName("checked_in")
    public boolean checkedIn;

    public String company;

    public String cell;

    @SerializedName("building_sector")
    public String visitBuildingSectorID;

    @SerializedName("briefing_at")
    public Date briefingAt;

    @SerializedName("nda_at")
    public Date ndaAt;

    @SerializedName("card_number")
    public String cardNumber;

    @SerializedName("number_plate")
    public String numberPlate;

    @SerializedName("additional_information")
    public String additionalInformation;

    @SerializedName("company_contact")
    public String companyContact;

    @SerializedName("start_time")
    public Date startTime;

    @SerializedName("planned_end_time")
    public PlannedEndTime planedEndTime;

    @SerializedName("type")
    public String type;

    /**
     * Null-safe and case-sensitive: a type of permanent gives true, while null or Permanent gives
     * false.
     */
    public boolean isPermanentVisitor() {
        return type != null && type.equals("permanent");
    }

    /**
     * Hour, minute and next_day flag, stored exactly as given with no range check; it is
     * Serializable on its own, and Gson uses the no-argument constructor when it builds one.
     */
    public static class PlannedEndTime implements Serializable {

        public int hh;
        public int mm;

        @SerializedName("next_day")
        public boolean nextDay;

        public PlannedEndTime() {
        }

        public PlannedEndTime(int hh, int mm, boolean nextDay) {
            this.hh = hh;
            this.mm = mm;
            this.nextDay = nextDay;
        }
    }
}
