/*
 * Delivers a map snapshot to the SnapshotReadyCallback in zza. zzb passes its Bitmap on directly,
 * while zzc unwraps an IObjectWrapper and casts the result to Bitmap first.
 */
package com.google.android.gms.maps;

import android.graphics.Bitmap;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.internal.zzbv;

final class zzq extends zzbv {
   public GoogleMap.SnapshotReadyCallback zza;

   @Override
   public final void zzb(Bitmap bitmap) {
      this.zza.onSnapshotReady(bitmap);
   }

   @Override
   public final void zzc(IObjectWrapper wrapper) {
      Bitmap bitmap = (Bitmap)ObjectWrapper.unwrap(wrapper);
      this.zza.onSnapshotReady(bitmap);
   }
}
