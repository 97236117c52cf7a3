package ralmedor.app;

import android.util.Log;

/**
 * Logs and reports an uncaught exception, then passes it to the previous handler.
 */
class CrashReportHandler implements Thread.UncaughtExceptionHandler {
   final RalmedorApp app;

   CrashReportHandler(RalmedorApp a) {
      this.app=a ;
   }
   @Override
   public void uncaughtException(Thread thread,Throwable ex) {
      // Failures while logging or reporting are ignored so that defaultHandler still runs.
      try {
         Log.e("RalmeDor",""+Log.getStackTraceString(ex));
                com.google.a.a.a.p_2.a(app.getApplicationContext())
                 .a(
                 com.google.a.a.a.au.a(
                  "ui_action",
                  "HATA",
                  "1501:"+Log.getStackTraceString(ex)+" -- "+app.getDebugInfo(),null).a());

      } catch(Exception e) {
      }

      // Handing over to the previous handler keeps the platform's normal crash handling.
      app.defaultHandler
       .uncaughtException(thread,ex);
   }
}
