/*
 * Loads the regular, bold, italic and icon typefaces from the app's assets when the shared
 * instance is first requested, and exposes them as public fields. The application context must be
 * available by then. Changing the path fields only affects instances created afterwards.
 */
package uk.co.evbenia.hybrid.application.fragments;

import android.content.Context;
import android.graphics.Typeface;

import uk.co.evbenia.hybrid.application.ApplicationContextProvider;

/**
 * Font manager, which loads the app's typefaces from the assets.
 */
public class FontManager {

   private static FontManager instance;
   public Typeface regular, bold, italic, icons;

   public static String regularFontPath = "fonts/roboto-ttf/Roboto-Regular.ttf";
   public static String boldFontPath = "fonts/roboto-ttf/Roboto-Bold.ttf";
   public static String italicFontPath = "fonts/roboto-ttf/Roboto-Italic.ttf";
   public static String iconFontPath = "fonts/google-material-icons-font/MaterialIcons-Regular.ttf";

   public static FontManager getInstance() {
      if (instance == null) {
         instance = new FontManager();
      }
      return instance;
   }

   /**
    * Public, so any new FontManager loads all four typefaces again from the current paths.
    */
   public FontManager() {
      loadTypefaces();
   }

   private void loadTypefaces() {
      Context context = ApplicationContextProvider.getAppContext();
      regular = Typeface.createFromAsset(context.getAssets(), regularFontPath);
      bold = Typeface.createFromAsset(context.getAssets(), boldFontPath);
      italic = Typeface.createFromAsset(context.getAssets(), italicFontPath);
      icons = Typeface.createFromAsset(context.getAssets(), iconFontPath);
   }


}
