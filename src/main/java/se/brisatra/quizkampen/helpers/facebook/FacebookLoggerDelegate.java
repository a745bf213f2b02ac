/*
 * Implements the abstract logger by forwarding every call to one AppEventsLogger, which is built
 * from the Context given to the constructor. The two generic logEvent methods pass the name and
 * Bundle straight through. The purchase, install and flag methods build the event name, and a
 * parameter Bundle where one is needed, from the string constants declared below. The Event
 * annotation lists the allowed names for lint checks only, since it has source retention. The
 * static activateApp and deactivateApp wrap the SDK's app-level calls and need no instance.
 */
package se.brisatra.quizkampen.helpers.facebook;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringDef;

import com.facebook.appevents.AppEventsLogger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;
import java.util.Currency;
import java.util.Locale;

public final class FacebookLoggerDelegate extends AbstractFacebookLoggerDelegate {

   /**
    * The only SDK logger that the instance methods write to; it is set once in the constructor and
    * never replaced.
    */
   private final AppEventsLogger mDelegate;

   /**
    * The constructor is package-private, so instances can only be created by code in this package.
    */
   FacebookLoggerDelegate(@NonNull final Context context) {
      mDelegate = AppEventsLogger.newLogger(context);
   }

   @Override
   public void logEvent(@NonNull String event) {
      mDelegate.logEvent(event);
   }

   @Override
   public void logEvent(@NonNull String event, @NonNull Bundle params) {
      mDelegate.logEvent(event, params);
   }

   @Override
   public void logPurchase(float amount, @NonNull String productId, @NonNull Currency currency) {
      // The product id goes under the content-id parameter key, and the currency is passed
      // separately to the SDK call.
      Bundle bundle = new Bundle();
      bundle.putString(EVENT_PARAM_CONTENT_ID, productId);
      // The float is widened to double before BigDecimal.valueOf converts it, so an amount of
      // 0.99f arrives as 0.9900000095367432.
      mDelegate.logPurchase(BigDecimal.valueOf(amount), currency, bundle);
   }

   @Override
   public void logInstall() {
      // An install is reported under the standard app-activation event name, not under a name of
      // its own.
      mDelegate.logEvent(EVENT_NAME_ACTIVATED_APP);
   }

   @Override
   public void logFlagScreenShown() {
      mDelegate.logEvent(EVENT_NAME_FLAG_PICKER_SHOWN_FROM_REGISTRATION);
   }

   @Override
   public void logFlagSelected(final @NonNull String flagName) {
      final Bundle parameters = new Bundle();
      // Lowercasing with Locale.ENGLISH gives the same result on every device: "IT" becomes "it",
      // whereas a Turkish default locale would give a dotless i.
      parameters.putString(EVENT_PARAM_COUNTRY_CODE, flagName.toLowerCase(Locale.ENGLISH));
      mDelegate.logEvent(EVENT_NAME_FLAG_SELECTED_FROM_REGISTRATION, parameters);
   }

   @Override
   public void logFalseFlagEventReport() {
      mDelegate.logEvent(EVENT_NAME_FALSE_FLAG_EVENT);
   }

   @StringDef({
         FacebookLoggerDelegate.EVENT_NAME_STARTED_GAME,
         FacebookLoggerDelegate.EVENT_NAME_COMPLETED_TUTORIAL,
         FacebookLoggerDelegate.EVENT_NAME_SHARED,
         FacebookLoggerDelegate.EVENT_NAME_CLOSED_POPUP,
         FacebookLoggerDelegate.EVENT_NAME_UNLOCKED_ACHIEVEMENT,
         FacebookLoggerDelegate.EVENT_NAME_SPENT_CREDITS,
         FacebookLoggerDelegate.EVENT_NAME_ADDED_FRIEND,
         FacebookLoggerDelegate.EVENT_NAME_COMPLETED_REGISTRATION,
         FacebookLoggerDelegate.EVENT_NAME_VIEWED_CONTENT,
         FacebookLoggerDelegate.EVENT_NAME_SEARCHED,
         FacebookLoggerDelegate.EVENT_NAME_RATED,
         FacebookLoggerDelegate.EVENT_NAME_INITIATED_CHECKOUT,
         FacebookLoggerDelegate.EVENT_NAME_ADDED_PAYMENT_INFO,
         FacebookLoggerDelegate.EVENT_NAME_ADDED_TO_CART,
         FacebookLoggerDelegate.EVENT_NAME_ADDED_TO_WISHLIST,
         FacebookLoggerDelegate.EVENT_NAME_DEACTIVATED_APP,
         FacebookLoggerDelegate.EVENT_NAME_PURCHASED,
         FacebookLoggerDelegate.EVENT_NAME_ACHIEVED_LEVEL,
         FacebookLoggerDelegate.EVENT_NAME_SESSION_INTERRUPTIONS,
         FacebookLoggerDelegate.EVENT_NAME_ACTIVATED_APP,
         FacebookLoggerDelegate.EVENT_NAME_TIME_BETWEEN_SESSIONS,
         FacebookLoggerDelegate.EVENT_NAME_FLAG_PICKER_SHOWN_FROM_REGISTRATION,
         FacebookLoggerDelegate.EVENT_NAME_FLAG_SELECTED_FROM_REGISTRATION,
         FacebookLoggerDelegate.EVENT_NAME_FALSE_FLAG_EVENT
   })
   @Retention(RetentionPolicy.SOURCE)
   public @interface Event {
   }

   //Custom events
   public static final String EVENT_NAME_STARTED_GAME = "EVENT_STARTED_GAME";
   /**
    * Some entries in this custom group use the fb_mobile_ form of the standard names below; the
    * others use an EVENT_ prefix.
    */
   public static final String EVENT_NAME_COMPLETED_TUTORIAL = "fb_mobile_tutorial_completion";
   public static final String EVENT_NAME_SHARED = "EVENT_SHARED";
   public static final String EVENT_NAME_CLOSED_POPUP = "EVENT_CLOSED_POPUP";
   public static final String EVENT_NAME_UNLOCKED_ACHIEVEMENT = "fb_mobile_achievement_unlocked";
   public static final String EVENT_NAME_SPENT_CREDITS = "fb_mobile_spent_credits";
   public static final String EVENT_NAME_ADDED_FRIEND = "EVENT_ADDED_FRIEND";
   public static final String EVENT_NAME_COMPLETED_REGISTRATION = "fb_mobile_complete_registration";
   public static final String EVENT_NAME_FLAG_PICKER_SHOWN_FROM_REGISTRATION = "EVENT_FLAG_PICKER_SHOWN_REGISTRATION";
   public static final String EVENT_NAME_FLAG_SELECTED_FROM_REGISTRATION = "EVENT_FLAG_SELECTED_FROM_REGISTRATION";
   public static final String EVENT_NAME_FALSE_FLAG_EVENT = "EVENT_FALSE_FLAG_EVENT";

   // Standard events.
   public static final String EVENT_NAME_VIEWED_CONTENT = "fb_mobile_content_view";
   public static final String EVENT_NAME_SEARCHED = "fb_mobile_search";
   public static final String EVENT_NAME_RATED = "fb_mobile_rate";
   public static final String EVENT_NAME_INITIATED_CHECKOUT = "fb_mobile_initiated_checkout";
   public static final String EVENT_NAME_ADDED_PAYMENT_INFO = "fb_mobile_add_payment_info";
   public static final String EVENT_NAME_ADDED_TO_CART = "fb_mobile_add_to_cart";
   public static final String EVENT_NAME_ADDED_TO_WISHLIST = "fb_mobile_add_to_wishlist";
   public static final String EVENT_NAME_DEACTIVATED_APP = "fb_mobile_deactivate_app";
   public static final String EVENT_NAME_PURCHASED = "fb_mobile_purchase";
   public static final String EVENT_NAME_ACHIEVED_LEVEL = "fb_mobile_level_achieved";
   public static final String EVENT_NAME_SESSION_INTERRUPTIONS = "fb_mobile_app_interruptions";
   public static final String EVENT_NAME_ACTIVATED_APP = "fb_mobile_activate_app";
   public static final String EVENT_NAME_TIME_BETWEEN_SESSIONS = "fb_mobile_time_between_sessions";

   /**
    * These are keys for the parameter Bundles; only the content-id and country-code keys are used
    * by this class's own methods.
    */
   public static final String EVENT_PARAM_CONTENT_TYPE = "fb_content_type";
   public static final String EVENT_PARAM_CONTENT_ID = "fb_content_id";
   public static final String EVENT_PARAM_SUCCESS = "fb_success";
   public static final String EVENT_PARAM_MAX_RATING_VALUE = "fb_max_rating_value";
   public static final String EVENT_PARAM_PAYMENT_INFO_AVAILABLE = "fb_payment_info_available";
   public static final String EVENT_PARAM_NUM_ITEMS = "fb_num_items";
   public static final String EVENT_PARAM_LEVEL = "fb_level";
   public static final String EVENT_PARAM_DESCRIPTION = "fb_description";
   public static final String EVENT_PARAM_SEARCH_STRING = "fb_search_string";
   public static final String EVENT_PARAM_CURRENCY = "fb_currency";
   public static final String EVENT_PARAM_SOURCE_APPLICATION = "fb_mobile_launch_source";
   public static final String EVENT_PARAM_REGISTRATION_METHOD = "fb_registration_method";
   /**
    * This is the key used by logFlagSelected; unlike the others, it has no fb_ prefix.
    */
   public static final String EVENT_PARAM_COUNTRY_CODE = "country";
   /**
    * The yes/no parameter values are instance fields rather than static ones, so reading them
    * needs a FacebookLoggerDelegate instance.
    */
   public final String EVENT_PARAM_VALUE_YES = "1";
   public final String EVENT_PARAM_VALUE_NO = "0";

   /**
    * This is static and separate from mDelegate, so the app can report activation without holding
    * a logger instance.
    */
   public static void activateApp(final Context context) {
      AppEventsLogger.activateApp(context);
   }

   /**
    * This is the counterpart of activateApp and is also reached without an instance.
    */
   public static void deactivateApp(final Context context) {
      AppEventsLogger.deactivateApp(context);
   }
}
