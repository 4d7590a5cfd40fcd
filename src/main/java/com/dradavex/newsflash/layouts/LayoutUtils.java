/*
 * Helpers for filling native ad text views. HTML text is turned into spans, and then an optional
 * font, color, line limit and stroke are applied from a JSON text object; countdown times are
 * formatted as strings. Fonts come from downloaded files or app assets and are cached on the
 * single instance returned by getInstance, so callers that go through getInstance reuse fonts
 * already loaded.
 */
package com.dradavex.newsflash.layouts;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import com.dradavex.newsflash.DisplayManager;
import com.dradavex.newsflash.LocalFileManager;
import com.dradavex.newsflash.NewsFlash;
import com.dradavex.newsflash.layouts.layoutcomponents.AutoResizeTextView;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Layout utils will be used to populate the different fields of the native ad views
 */
public class LayoutUtils {

    private static String LOG_TAG = "LayoutUtils";
    private static LayoutUtils _instance;

    /**
     * Font cache shared by both loaders: loadFont keys it by font file name, getFontFromPath by
     * checksum.
     */
    private Map<String, Typeface> loadedFonts = new HashMap<>();

    /**
     * The instance is created on the first call and then reused.
     */
    public static LayoutUtils getInstance() {
        if (_instance == null) {
            _instance = new LayoutUtils();
        }
        return _instance;
    }


    /**
     * A color without a leading "#" loses its first two characters before "#" is added, so
     * "0xFF8800" becomes "#FF8800" for Color.parseColor.
     */
    public static String getHexColorFromString(String color) {
        String hexColor = color;
        if (!color.startsWith("#")) {
            hexColor = "#" + color.substring(2);
        }
        return hexColor;
    }

    /**
     * Build Cross Platform Span Text depending on Version of Android Build
     *
     * @param textHTML Text from Json with HTML tags, like <b></b></> and other
     * @return Spanned Text that looks the same across Devices
     */
    public static Spanned getSpanFromHTML(String textHTML) {
        Spanned HTMLSpan;

        // API 24 and later need a mode argument; FROM_HTML_MODE_LEGACY matches the result of the
        // one-argument call used on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            HTMLSpan = Html.fromHtml(textHTML, Html.FROM_HTML_MODE_LEGACY);
        } else {
            HTMLSpan = Html.fromHtml(textHTML);
        }

        return HTMLSpan;
    }

    /**
     * load font from the "fonts" folder of the app assets
     *
     * @param fontName name of the font
     * @return Typeface object of the loaded font or null, if unsuccessful
     */
    private Typeface loadFont(String fontName) {
        NewsFlash.log(4, LOG_TAG, "loadFont: attempting to load font: " + fontName);
        Typeface font = null;
        try {
            // The font is created only if a file of exactly that name is listed in the assets
            // "fonts" folder; otherwise null is returned and nothing is cached.
            List<String> list = Arrays.asList(NewsFlash.getInstance().getActivity().getApplicationContext().getAssets().list("fonts"));
            if (list.contains(fontName)) {
                font = Typeface.createFromAsset(NewsFlash.getInstance().getActivity().getApplicationContext().getAssets(), "fonts/" + fontName);
            }
            if (font != null) {
                loadedFonts.put(fontName, font);
            }
            NewsFlash.log(4, LOG_TAG, "found font: " + font);

        } catch (NullPointerException e) {
            NewsFlash.log(2, LOG_TAG, "Warning: NullPointerException caught when getting custom font: " + e.getMessage());
            NewsFlash.log(4, LOG_TAG, "Using Default font");
        } catch (IOException e) {
            NewsFlash.log(2, LOG_TAG, "Warning: IOException caught when getting custom font: " + e.getMessage());
            NewsFlash.log(4, LOG_TAG, "Using Default font");
        }

        return font;
    }


    public String formatTime(long milliseconds) {

        String timeString = "";
        // Example: 90061000 ms is 90061 s, which splits into 1 day, 1 hour, 1 minute and 1 second
        // and gives "01:01:01:01". The day field appears only when it is non-zero, and anything
        // under 1000 ms, negatives included, gives "00:00:00".
        long seconds = milliseconds / 1000;

        if (seconds > 0) {

            int days, hours, minutes, secondsLeft;

            days = (int) (seconds / (3600 * 24));
            seconds -= days * 3600 * 24;
            hours = (int) (seconds / 3600);
            seconds -= hours * 3600;
            minutes = (int) (seconds / 60);
            secondsLeft = (int) (seconds - minutes * 60);

            if (days > 0) {
                timeString += String.format("%02d:", days);
            }

            timeString += String.format("%02d:%02d:%02d", hours, minutes, secondsLeft);
        } else {
            timeString = "00:00:00";
        }

        return timeString;
    }

    /**
     * Shows only the two largest units: 90061000 ms gives "1D 1H", 3661000 ms gives "1H 1m" and
     * 59000 ms gives "0m", while anything under 1000 ms gives "00m". Seconds are dropped, not
     * rounded.
     */
    public String formatGeneralTime(long milliseconds) {

        String timeString = "";
        long seconds = milliseconds / 1000;

        if (seconds > 0) {

            int days, hours, minutes;

            days = (int) (seconds / (3600 * 24));
            seconds -= days * 3600 * 24;
            hours = (int) (seconds / 3600);
            seconds -= hours * 3600;
            minutes = (int) (seconds / 60);

            if (days > 0) {
                timeString += String.format("%dD %dH", days, hours);
            } else if (hours > 0) {
                timeString += String.format("%dH %dm", hours, minutes);
            } else {
                timeString += String.format("%dm", minutes);
            }
        } else {
            timeString = "00m";
        }

        return timeString;
    }


    /**
     * Returns false and leaves the field untouched for null or empty input, or when the HTML
     * renders to no text, as "<b></b>" does.
     */
    public boolean setFieldText(TextView field, String txt) {
        if (field != null && txt != null && !txt.isEmpty()) {
            Spanned adText = getSpanFromHTML(txt);

            if (adText != null && !adText.toString().isEmpty()) {
                field.setText(adText);
                return true;
            }
        }
        return false;
    }

    public boolean setFieldTextWithAttributes(AutoResizeTextView field, JSONObject textObject) {
        boolean passed = false;
        if (field == null || textObject == null) {
            return passed;
        }

        try {

            // getString throws when "text" is missing; the exception is caught below and the
            // method returns false.
            String txt = textObject.getString("text");

            if (txt != null && !txt.isEmpty()) {
                Spanned adText = getSpanFromHTML(txt);

                if (adText != null) {
                    field.setText(adText);

                    // Text is set first, so it stays on the field even if a later step fails. A
                    // bad max_lines value throws to the catch and the result is false, while font,
                    // color and stroke errors are handled inside their own helpers.
                    setTextFont(field, textObject, "font_url", "font_checksum");

                    if (textObject.has("text_color")) {
                        String color = textObject.getString("text_color");
                        setTextColor(field, color);
                    }

                    if (textObject.has("max_lines")) {
                        int max_lines = textObject.getInt("max_lines");
                        setMaxTextLines(field, max_lines);
                    }

                    setTextStroke(field, textObject, "stroke_color", "stroke_width");

                    passed = true;
                }

            }

        } catch (JSONException exc) {
            NewsFlash.log(1, LOG_TAG, "Show Native Ad Exception: TextView Text Could not be set" + exc.getMessage());
        }

        return passed;
    }

    public void setMaxTextLines(TextView field, int lines) {
        if (field != null) {
            field.setMaxLines(lines);
        }
    }

    public void setTextColor(TextView field, String txtColor) {
        try {
            if (field != null) {
                // An invalid color string makes parseColor throw IllegalArgumentException, which
                // is logged, and the field keeps its current color.
                String colorToBeParsed = getHexColorFromString(txtColor);
                field.setTextColor(Color.parseColor(colorToBeParsed));
            }
        } catch (IllegalArgumentException e) {
            NewsFlash.log(2, LOG_TAG, "setTextColor Exception: " + e.getMessage());
        }
    }

    public void setTextFont(TextView field, JSONObject textObject, String fontUrl, String fontChecksum) {

        try {
            NewsFlash.log(4, LOG_TAG, "setTextFont: start");
            // The asset path is resolved from the object's checksum and URL keys, but the font
            // itself is then looked up by the checksum value, not by this path.
            String path = DisplayManager.getInstance().retriveAssetPath(textObject, fontChecksum, fontUrl);
            NewsFlash.log(3, LOG_TAG, "setTextFont path: " + path);

            if (path != null && !path.isEmpty()) {
                Typeface newFont = LayoutUtils.getInstance().getFontFromPath(path, textObject.getString(fontChecksum));

                // getFontFromPath returns Typeface.DEFAULT when no font could be made, and in that
                // case the field keeps its current typeface.
                if (field != null && newFont != Typeface.DEFAULT) {
                    field.setTypeface(newFont);
                }
            }
        } catch (JSONException e) {
            NewsFlash.log(2, LOG_TAG, "setTextFont Exception: " + e.getMessage());
        }
    }


    public void setTextStroke(AutoResizeTextView textView, JSONObject textObject, String strokeColor, String strokeWidth) {
        try {
            // With no stroke color given, the stroke is reset to white with width 0, so a view
            // reused for another ad loses any earlier stroke.
            if (textObject == null || strokeColor == null || strokeColor.isEmpty() || !textObject.has(strokeColor)) {
                textView.setStrokeColor(Color.WHITE);
                textView.setStrokeWidth(0.0f);
                return;
            }

            String colorToBeParsed = getHexColorFromString(textObject.getString(strokeColor));
            int color = Color.parseColor(colorToBeParsed);

            // Default stroke width when none is given
            float width = 10.0f;
            // A given width is doubled, so 3 becomes 6; with a color but no width the stroke is 10
            // wide.
            if (textObject.has(strokeWidth)) {
                width = (float) textObject.getDouble(strokeWidth);
                width = 2 * width;
            }

            textView.setStrokeColor(color);
            textView.setStrokeWidth(width);
        } catch (Exception e) {
            NewsFlash.log(2, LOG_TAG, "setTextColor Exception: " + e.getMessage());
        }
    }

    public Typeface getFontFromPath(String path, String checksum) {
        Typeface font = Typeface.DEFAULT;

        try {
            NewsFlash.log(3, LOG_TAG, "getFontFromPath: " + path);
            // A cached font is returned without reading any file. Otherwise the font is read from
            // the path LocalFileManager gives for the checksum, and only a successfully created
            // font is cached.
            if (loadedFonts.containsKey(checksum)){
                return loadedFonts.get(checksum);
            }else{
                font = Typeface.createFromFile(LocalFileManager.Instance().getFilePath(checksum));
                if (font == null){
                    font = Typeface.DEFAULT;
                }else{
                    loadedFonts.put(checksum, font);
                }
            }
        } catch (Exception e) {
            NewsFlash.log(1, LOG_TAG, "Font exception: " + e.getMessage());
            // If creating the font throws and a path was given, the game's bundled "fonts/<game
            // name>_newsflash_default_font.ttf" is tried; if that fails too, Typeface.DEFAULT is
            // returned.
            if (path != null){
                try {
                    String defaultFontName = NewsFlash.getInstance().getGameName() + "_newsflash_default_font";
                    font = Typeface.createFromAsset(NewsFlash.getInstance().getActivity().getApplicationContext().getResources().getAssets(), "fonts/" + defaultFontName + ".ttf");
                } catch (Exception ex) {
                    NewsFlash.log(1, LOG_TAG, "Default Asset font exception: " + ex.getMessage());
                }
            }
        }
        return font;

    }


}
