/*
 * Passes each PointOfInterest given to zzb straight to the POI click listener held in zza.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.zzbe;
import com.google.android.gms.maps.model.PointOfInterest;

final class zzr extends zzbe {
   public GoogleMap.OnPoiClickListener zza;

   @Override
   public final void zzb(PointOfInterest pointOfInterest) {
      this.zza.onPoiClick(pointOfInterest);
   }
}
