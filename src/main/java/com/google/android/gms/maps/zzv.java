/*
 * Forwards the int reason given to zzb to the camera move started listener in zza.
 */
package com.google.android.gms.maps;

final class zzv extends com.google.android.gms.maps.internal.zzu {
   public GoogleMap.OnCameraMoveStartedListener zza;

   @Override
   public final void zzb(int reason) {
      this.zza.onCameraMoveStarted(reason);
   }
}
