/*
 * Calls onCameraMoveCanceled on the listener in zza each time zzb runs.
 */
package com.google.android.gms.maps;

final class zzx extends com.google.android.gms.maps.internal.zzq {
   public GoogleMap.OnCameraMoveCanceledListener zza;

   @Override
   public final void zzb() {
      this.zza.onCameraMoveCanceled();
   }
}
