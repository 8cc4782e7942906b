/*
 * Hands each LatLng received by zzb to the map click listener stored in zza.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

final class zzz extends com.google.android.gms.maps.internal.zzam {
   public GoogleMap.OnMapClickListener zza;

   @Override
   public final void zzb(LatLng latLng) {
      this.zza.onMapClick(latLng);
   }
}
