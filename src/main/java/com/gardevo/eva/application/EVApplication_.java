/*
 * Records the running application in INSTANCE_ when it is created, then runs init_ before the
 * parent onCreate.
 */
package com.gardevo.eva.application;

@SuppressWarnings("unused")
public final class EVApplication_
    extends EVApplication
{

    public static EVApplication INSTANCE_;

    @Override
    public void onCreate() {
        INSTANCE_ = this;
        this.init_();
        super.onCreate();
    }

    public final void init_() {
    }

}
