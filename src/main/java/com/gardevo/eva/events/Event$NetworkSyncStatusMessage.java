package com.gardevo.eva.events;

import android.content.Context;
import android.content.res.Resources;

public abstract class Event$NetworkSyncStatusMessage extends EVABaseEvent {

        public final int iconResourceId;
        public final int title;
        public final CharSequence details;

        public Event$NetworkSyncStatusMessage(int iconResourceId, int title, CharSequence details) {
            this.iconResourceId = iconResourceId;
            this.title = title;
            this.details = details;
        }

        /**
         * Builds a debug string; with a Context, resource ids show as entry names instead of
         * numbers.
         */
        @SuppressWarnings("StringBufferReplaceableByString")
        public String toString(Context ctx) {
            final StringBuilder sb = new StringBuilder(getClass().getSimpleName());
            sb.append('{');
            if (ctx != null) {
                final Resources r = ctx.getResources();
                // Ids of 0 or less are skipped, as getResourceEntryName throws for them; with icon
                // 0 the output starts "{, title=".
                if (iconResourceId > 0) sb.append("iconResourceId=").append(r.getResourceEntryName(iconResourceId));
                if (title > 0) sb.append(", title=").append(r.getResourceEntryName(title));
            } else {
                sb.append("iconResourceId=").append(iconResourceId);
                sb.append(", title=").append(title);
            }
            sb.append(", details=").append(details);
            sb.append('}');
            return sb.toString();
        }
    }
