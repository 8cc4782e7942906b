package com.gardevo.eva.ui;

import android.view.MotionEvent;
import android.view.View;

import com.gardevo.eva.utils.LogWrapper;

/**
 * Records the last horizontal swipe. The TB and BT actions are never set here.
 */
public class SwipeDetector implements View.OnTouchListener {

  public enum Action {
    LR, // Left to Right
    RL, // Right to Left
    TB, // Top to bottom
    BT, // Bottom to Top
    None // when no action was detected
  }

  public boolean swipeDetected() {
    return mSwipeDetected != Action.None;
  }

  public Action getAction() {
    return mSwipeDetected;
  }

  /**
   * Horizontal distance, in pixels, that the finger must travel before a move counts as a swipe.
   */
  private static final int MIN_DISTANCE = 300;
  public float downX, downY, upX, upY;
  public Action mSwipeDetected = Action.None;

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        {
          downX = event.getX();
          downY = event.getY();
          mSwipeDetected = Action.None;
          return false; // allow other events like Click to be processed
        }
      case MotionEvent.ACTION_MOVE:
        {
          upX = event.getX();
          upY = event.getY();

          // A positive value means the finger moved left. For example, downX 500 and upX 150 give
          // 350, which is above 300, so the action is RL.
          float deltaX = downX - upX;

          // horizontal swipe detection
          if (Math.abs(deltaX) > MIN_DISTANCE) {
            // left or right
            if (deltaX < 0) {
              LogWrapper.i("SwipeDetector", "Swipe Left to Right");
              mSwipeDetected = Action.LR;
              // Returning true consumes this move, so other handlers don't see it.
              return true;
            }
            if (deltaX > 0) {
              LogWrapper.i("SwipeDetector", "Swipe Right to Left");
              mSwipeDetected = Action.RL;
              return true;
            }
          }

          break;
        }
    }
    return false;
  }
}
