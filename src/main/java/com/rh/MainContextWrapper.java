package com.rh;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives MainActivity the language chosen in the app's language menu. The rule is the one of
 * LocaleUtils.getLocale: a null or empty code, or the language the device already uses, keeps the
 * device configuration; any other code replaces the locale of the resources.
 */
public class MainContextWrapper extends ContextWrapper {

    public MainContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context, String languageCode) {
        Locale current = context.getResources().getConfiguration().getLocales().get(0);
        if (languageCode != null && !languageCode.equals("") && !current.getLanguage().equals(languageCode)) {
            Configuration configuration = new Configuration(context.getResources().getConfiguration());
            // setLocale also sets the locale list to this one locale.
            configuration.setLocale(new Locale(languageCode));
            context = context.createConfigurationContext(configuration);
        }
        return new MainContextWrapper(context);
    }
}
