/*
 * Opens external apps for a phone number, an email address, a map place or a web page through
 * implicit Intents. When no activity can handle the intent, each method shows a long toast with
 * the noIntentAvailable string instead.
 */
package de.garvatia.gtk.intent;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.porsche.cn.goodtoknow.R;

import java.util.Locale;

public final class IntentHelper {
    public static void dial(final Context context, final String phoneNumber) {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNumber));

        try {
            context.startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            Toast.makeText(context, context.getResources().getString(R.string.noIntentAvailable), Toast.LENGTH_LONG).show();
        }
    }

    public static void sendEmail(final Context context, final String email) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email. EXTRA_EMAIL takes
        // an array of recipient addresses.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});

        try {
            context.startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            Toast.makeText(context, context.getResources().getString(R.string.noIntentAvailable), Toast.LENGTH_LONG).show();
        }
    }

    public static void openMap(final Context context, final String labelUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // labelUrl is appended to the path as given, without encoding.
        intent.setData(Uri.parse("https://www.google.com/maps/place/" + labelUrl));

        try {
            context.startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            Toast.makeText(context, context.getResources().getString(R.string.noIntentAvailable), Toast.LENGTH_LONG).show();
        }
    }

    public static void openWebsite(final Context context, String url) {
        if (url == null) {
            return;
        }

        String lowerUrl = url.toLowerCase(Locale.ENGLISH);
        url = (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://") ? url : "http://" + url);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        try {
            context.startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            Toast.makeText(context, context.getResources().getString(R.string.noIntentAvailable), Toast.LENGTH_LONG).show();
        }
    }
}
