package com.gardevo.eva.events;

import com.gardevo.eva.network.events.EVABaseNetEvent;

public class Event$DisplayRotation extends EVABaseNetEvent {
      /**
       * Orientation value stored unchecked; no range of valid values is enforced here.
       */
      public int orientation;

      public Event$DisplayRotation(int orientation) {
        this.orientation = orientation;
      }
    }
