/*
 * Forwards indoor events to the listener in zza: zzb reports a focused building, and zzc wraps its
 * delegate in an IndoorBuilding as the activated level.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.IndoorBuilding;

final class zzk extends com.google.android.gms.maps.internal.zzaa {
   public GoogleMap.OnIndoorStateChangeListener zza;

   @Override
   public final void zzb() {
      this.zza.onIndoorBuildingFocused();
   }

   @Override
   public final void zzc(com.google.android.gms.internal.maps.zzy delegate) {
      IndoorBuilding building = new IndoorBuilding(delegate);
      this.zza.onIndoorLevelActivated(building);
   }
}
