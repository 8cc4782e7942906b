/*
 * Builds a Polyline from the delegate received by zzb and reports it as a click to the listener in
 * zza.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.zzbi;
import com.google.android.gms.maps.model.Polyline;

final class zzp extends zzbi {
   public GoogleMap.OnPolylineClickListener zza;

   @Override
   public final void zzb(com.google.android.gms.internal.maps.zzap delegate) {
      Polyline polyline = new Polyline(delegate);
      this.zza.onPolylineClick(polyline);
   }
}
