/*
 * Calls onCameraMove on the listener in zza whenever zzb runs.
 */
package com.google.android.gms.maps;

final class zzw extends com.google.android.gms.maps.internal.zzs {
   public GoogleMap.OnCameraMoveListener zza;

   @Override
   public final void zzb() {
      this.zza.onCameraMove();
   }
}
