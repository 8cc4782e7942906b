/*
 * Passes each CameraPosition received by zzb to the camera change listener in zza.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

final class zzu extends com.google.android.gms.maps.internal.zzm {
   public GoogleMap.OnCameraChangeListener zza;

   @Override
   public final void zzb(CameraPosition position) {
      this.zza.onCameraChange(position);
   }
}
