package se.brisatra.quizkampen.helpers.facebook;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.Currency;

public abstract class AbstractFacebookLoggerDelegate {

   /**
    * Function: logEvent
    * <p/>
    * This is a function that handles events without any
    * valueToSum or parameters passed.
    */
   abstract public void logEvent(@NonNull final String event);

   /**
    * Function: logEvent
    * <p/>
    * This is a function that handles events so that you may add any
    * arbitrary parameters to the event. This is useful if you want
    * to categorize the events you are logging.
    */
   abstract public void logEvent(final String event, @NonNull final Bundle params);

   /**
    * Function: logPurchase
    * <p/>
    * This is a specific event that handles app purchases. Amount will be passed
    * along to Facebook so that the appropriate measurements of conversion to purchase can calculated.
    * ID will be given to Facebook so that you may see reach on your ad campaign.
    * <p/>
    * currency is the Currency the purchase amount is given in.
    */
   abstract public void logPurchase(float amount, @NonNull String productId, @NonNull final Currency currency);

   /**
    * Function: logInstall
    * <p/>
    * Log when the app starts. This is used to get new user installs for your ad campaign.
    */
   abstract public void logInstall();

   abstract public void logFlagScreenShown();

   abstract public void logFlagSelected(@NonNull String flagName);

   abstract public void logFalseFlagEventReport();

}
