/*
 * Turns the delegate received by zzb into a Polygon and reports it to the polygon click listener
 * in zza.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.zzbg;
import com.google.android.gms.maps.model.Polygon;

final class zzo extends zzbg {
   public GoogleMap.OnPolygonClickListener zza;

   @Override
   public final void zzb(com.google.android.gms.internal.maps.zzam delegate) {
      Polygon polygon = new Polygon(delegate);
      this.zza.onPolygonClick(polygon);
   }
}
