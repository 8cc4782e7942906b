/*
 * Calls onCameraIdle on the listener held in zza each time zzb runs.
 */
package com.google.android.gms.maps;

final class zzy extends com.google.android.gms.maps.internal.zzo {
   public GoogleMap.OnCameraIdleListener zza;

   @Override
   public final void zzb() {
      this.zza.onCameraIdle();
   }
}
