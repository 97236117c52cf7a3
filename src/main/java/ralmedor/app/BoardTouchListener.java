package ralmedor.app;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch on the remote screen works like a touchpad: one finger moves the pointer by its own
 * movement (updateViewport pans the enlarged picture near the edges), a tap clicks the left
 * button at the pointer, a finger held still for the tap time (TapTimer) presses the left button
 * so that the moves that follow drag, and two fingers zoom.
 */
class BoardTouchListener implements View.OnTouchListener {
   final Ralmedor owner;
   /** Movement in pixels below which a touch still counts as a tap. */
   static final float TAP_SLOP = 8f;
   /** Change of finger spacing in pixels that makes one zoom step. */
   static final float ZOOM_STEP = 10f;

   BoardTouchListener(Ralmedor a) {
      this.owner=a ;
   }

   @Override
   public boolean onTouch(View view, MotionEvent event) {
      switch(event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
         owner.touchMode = owner.touchDrag;
         owner.touchActive = false;
         owner.touchStart.set(event.getX(), event.getY());
         owner.touchLast.set(event.getX(), event.getY());
         owner.longPressTimer.cancel();
         owner.longPressTimer.start();
         break;
      case MotionEvent.ACTION_POINTER_DOWN:
         owner.longPressTimer.cancel();
         owner.pinchSpacing = owner.calcTouchSpacing(event);
         owner.touchMode = owner.touchZoom;
         break;
      case MotionEvent.ACTION_MOVE:
         if(owner.touchMode == owner.touchDrag) {
            owner.touchEnd.set(event.getX(), event.getY());
            if(Math.abs(owner.touchEnd.x - owner.touchStart.x) > TAP_SLOP || Math.abs(owner.touchEnd.y - owner.touchStart.y) > TAP_SLOP) {
               owner.touchActive = true;
            }
            owner.panDx = (int)(owner.touchEnd.x - owner.touchLast.x);
            owner.panDy = (int)(owner.touchEnd.y - owner.touchLast.y);
            if(owner.touchActive && (owner.panDx != 0 || owner.panDy != 0)) {
               owner.touchLast.set(owner.touchEnd);
               owner.updateViewport();
            }
         } else if(owner.touchMode == owner.touchZoom && event.getPointerCount() > 1) {
            float spacing = owner.calcTouchSpacing(event);
            if(spacing > owner.pinchSpacing + ZOOM_STEP) {
               owner.zoomInStep();
               owner.pinchSpacing = spacing;
            } else if(spacing < owner.pinchSpacing - ZOOM_STEP) {
               owner.zoomOutStep();
               owner.pinchSpacing = spacing;
            }
         }
         break;
      case MotionEvent.ACTION_UP:
         owner.longPressTimer.cancel();
         if(owner.mouseLeftDown) {
            owner.mouseLeftDown = false;
            owner.sendMouseButton((byte)0, owner.mouseLeft, owner.remoteX, owner.remoteY);
         } else if(owner.touchMode == owner.touchDrag && !owner.touchActive) {
            owner.sendMouseButton(owner.mouseActive, owner.mouseLeft, owner.remoteX, owner.remoteY);
            owner.sendMouseButton((byte)0, owner.mouseLeft, owner.remoteX, owner.remoteY);
         }
         owner.touchMode = owner.touchNone;
         break;
      case MotionEvent.ACTION_POINTER_UP:
         owner.touchMode = owner.touchNone;
         break;
      }
      return true;
   }
}
