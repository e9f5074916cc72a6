/*
 * Forces one fixed language onto a Context's resources by changing their Configuration in place.
 */
package locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocaleHelper {
  private static final String LANGUAGE = "ka";

  /**
   * Applies the app's language, Georgian, to the context's resources.
   */
  public static void setLocale(Context context) {
    Resources resources = context.getResources();
    Configuration configuration = resources.getConfiguration();
    configuration.setLocale(new Locale(LANGUAGE));
    // Only resources loaded after this call use the new locale; views already inflated keep their
    // text until they are inflated again.
    resources.updateConfiguration(configuration, resources.getDisplayMetrics());
  }
}
