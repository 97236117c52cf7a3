/*
 * Logs an uncaught exception's stack trace and sends it, together with app.getDebugInfo(), as an
 * analytics event. It then passes the exception on to app.defaultHandler.
 */
package ralmedor.app;

import android.util.Log;

class CrashReportHandler implements Thread.UncaughtExceptionHandler {
   final RalmedorApp app;

   CrashReportHandler(RalmedorApp a) {
      this.app=a ;
   }
   @Override
   public void uncaughtException(Thread thread,Throwable ex) {
      // Any failure while logging or reporting is swallowed, so the chained handler below is still
      // reached.
      try {
         Log.e("RalmeDor",""+Log.getStackTraceString(ex));
                com.google.analytics.tracking.android.EasyTracker.getInstance(app.getApplicationContext())
                 .send(
                 com.google.analytics.tracking.android.MapBuilder.createEvent(
                  "ui_action",
                  "HATA",
                  "1501:"+Log.getStackTraceString(ex)+" -- "+app.getDebugInfo(),null).build());

      } catch(Exception e) {
      }

      app.defaultHandler
       .uncaughtException(thread,ex);
   }
}
