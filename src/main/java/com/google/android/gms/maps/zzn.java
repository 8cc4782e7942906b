/*
 * Wraps the delegate given to zzb in a Circle and hands it to the circle click listener in zza.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Circle;

final class zzn extends com.google.android.gms.maps.internal.zzw {
   public GoogleMap.OnCircleClickListener zza;

   @Override
   public final void zzb(com.google.android.gms.internal.maps.zzl delegate) {
      Circle circle = new Circle(delegate);
      this.zza.onCircleClick(circle);
   }
}
