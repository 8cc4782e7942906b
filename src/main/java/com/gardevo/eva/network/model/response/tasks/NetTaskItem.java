/*
 * Task item that Gson builds from snake_case members, including two enums whose constants are
 * matched against the strings "0" to "2" through @SerializedName. Primitive ints such as sortKey
 * read as 0 when their member is absent.
 */
package com.gardevo.eva.network.model.response.tasks;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;
import com.gardevo.eva.network.model.i18n.I18nString;

/**
 * Task item, which could be a reminder, real task or guard tour point.
 * Link to a location possible.
 */
public class NetTaskItem extends EvaNetBaseObject {

    public String id;

    public NetTaskItem.Type type;

    @SerializedName("scan_type")
    public NetTaskItem.ScanType scanType;

    @SerializedName("scan_required")
    public boolean scanRequired;

    @SerializedName("scan_id")
    public String scanID;

    public String location;

    public I18nString  title;

    @SerializedName("descr")
    public I18nString description;

    @SerializedName("document_ids")
    public String[] documentIds;

    @SerializedName("sort_key")
    public int sortKey;

    @SerializedName("task_lists_count")
    public int taskListsCount;

    /**
     * Type enum
     *
     */
     public enum Type {

        /**
         * Gson picks the constant whose serialized name equals the JSON value, and a value not
         * listed here leaves the field null.
         */
        @SerializedName("0")
        REMINDER(0),
        @SerializedName("1")
        TASK(1),
        @SerializedName("2")
        GUARD_TOUR(2);

         /**
          * getValue returns the same number as the serialized name, e.g. GUARD_TOUR gives 2.
          */
         private final int value;

         public int getValue() {
             return value;
         }
        Type(int value) {
            this.value = value;
        }
    }

    /**
     * Scan type enum
     *
     */
    public enum ScanType {

        /**
         * Uses the same numbering scheme as Type: "0", "1" and "2" select NFC, BARCODE and
         * QR_CODE, and getValue returns the matching int.
         */
        @SerializedName("0")
        NFC(0),
        @SerializedName("1")
        BARCODE(1),
        @SerializedName("2")
        QR_CODE(2);

        private final int value;

        public int getValue() {
            return value;
        }
        ScanType(int value) {
            this.value = value;
        }
    }
}
