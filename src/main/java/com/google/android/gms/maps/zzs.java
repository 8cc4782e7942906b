/*
 * Wraps the delegate passed to zzb in a MapCapabilities object and reports it to the capabilities
 * listener stored in zza.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MapCapabilities;

final class zzs extends com.google.android.gms.maps.internal.zzak {
   public GoogleMap.OnMapCapabilitiesChangedListener zza;

   @Override
   public final void zzb(com.google.android.gms.internal.maps.zzae delegate) {
      MapCapabilities capabilities = new MapCapabilities(delegate);
      this.zza.onMapCapabilitiesChanged(capabilities);
   }
}
