/*
 * Wraps the delegate passed to zzb in a GroundOverlay and hands it to the ground overlay click
 * listener in zza.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.GroundOverlay;

final class zzm extends com.google.android.gms.maps.internal.zzy {
   public GoogleMap.OnGroundOverlayClickListener zza;

   @Override
   public final void zzb(com.google.android.gms.internal.maps.zzv delegate) {
      GroundOverlay overlay = new GroundOverlay(delegate);
      this.zza.onGroundOverlayClick(overlay);
   }
}
