/*
 * Renders a Mandat by filling a Pebble template from the app's assets and drawing the result on
 * the printer. printMandat gathers the Tatbestand columns into a map and builds a fresh engine.
 * The engine loads templates through AssetLoader, rooted at "print/", and its CustomExtension adds
 * the padleft filter, type constants and print settings. It then evaluates "g4s.twig", strips
 * leading whitespace from each line, draws the text in Tahoma and returns the printer's document
 * bytes.
 */
package de.dallatix.gps.mde.printer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.dallatix.btprint.printer.Printer;
import com.mitchellbosecke.pebble.PebbleEngine;
import com.mitchellbosecke.pebble.error.LoaderException;
import com.mitchellbosecke.pebble.error.PebbleException;
import com.mitchellbosecke.pebble.extension.Extension;
import com.mitchellbosecke.pebble.extension.Filter;
import com.mitchellbosecke.pebble.extension.Function;
import com.mitchellbosecke.pebble.extension.NodeVisitorFactory;
import com.mitchellbosecke.pebble.extension.Test;
import com.mitchellbosecke.pebble.loader.FileLoader;
import com.mitchellbosecke.pebble.loader.Loader;
import com.mitchellbosecke.pebble.operator.BinaryOperator;
import com.mitchellbosecke.pebble.operator.UnaryOperator;
import com.mitchellbosecke.pebble.template.PebbleTemplate;
import com.mitchellbosecke.pebble.tokenParser.TokenParser;
import com.mitchellbosecke.pebble.utils.PathUtils;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.db.BaseDataResolver;
import de.dallatix.gps.mde.db.Mandat;
import de.dallatix.gps.mde.tools.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplatePrinterFormatter extends BasePrinterFormatter {
    public TemplatePrinterFormatter(Printer printer) {
        super(printer);
    }

    @Override
    public byte[] printMandat(Mandat mandat, String title, String ort, BaseDataResolver baseDataResolver, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("gps", Context.MODE_PRIVATE);
        HashMap<String, String> mandatTatbestand = mandat.getTatbestandData(baseDataResolver);
        HashMap<String, Object> context_tatbestand = new HashMap<>();
        // Each declared field of Tatbestaende is read as a static value naming a column key. The
        // lowercased field name becomes the template key, so a field FOO holding "col_2" exposes
        // tatbestand.foo as that column's text. Keys absent from the data map to null.
        for (Field f : BaseDataResolver.Tatbestaende.class.getDeclaredFields()) {
            try {
                context_tatbestand.put(f.getName().toLowerCase(), mandatTatbestand.get(f.get(null).toString()));
            } catch (IllegalAccessException e) {
                // ignored
            }
        }
        // The fine is added as a Double so the template can compute with it or format it. A
        // missing or non-numeric col_4 makes Double.valueOf throw before anything is rendered.
        context_tatbestand.put("strafbetrag", Double.valueOf(mandatTatbestand.get("col_4")));

        // Loader, engine and extension are created on every call, so no compiled template is kept
        // between printouts and the settings globals reflect the preferences at print time.
        AssetLoader loader = new AssetLoader(context, "print/");
        PebbleEngine engine = new PebbleEngine.Builder()
                .loader(loader)
                .extension(new CustomExtension(context))
                .build();
        // If compiling or rendering fails, the exception is rethrown unchecked and nothing is
        // drawn or returned.
        String text = "";

        try {
            PebbleTemplate compiledTemplate = engine.getTemplate("g4s.twig");
            StringWriter writer = new StringWriter();

            // With print_zone on, the passed-in place is replaced by column col_1 of the Rayone
            // row for the Mandat's rayon ID. An empty or null result keeps the original ort.
            if (Tools.getBooleanSetting(prefs, "print_zone", R.bool.print_zone)) {
                String zone = BaseDataResolver.getInstance().getData("Rayone", mandat.getRayonID(), new String[]{"col_1"});
                if (!TextUtils.isEmpty(zone))
                    ort = zone;
            }

            // Template variables are the Mandat itself, the Tatbestand map built above, the
            // current time, the place and the title. CustomExtension adds MANDAT_TYPE_* and
            // SETTINGS as globals.
            Map<String, Object> templateContext = new HashMap<>();
            templateContext.put("mandat", mandat);
            templateContext.put("tatbestand", context_tatbestand);
            templateContext.put("now", Calendar.getInstance().getTime());
            templateContext.put("ort", ort);
            templateContext.put("title", title);

            compiledTemplate.evaluate(writer, templateContext);
            text = writer.toString();
        } catch (PebbleException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // strip leading whitespace from every line
        Pattern pattern = Pattern.compile("^\\s+", Pattern.MULTILINE);
        // Because \s also matches line breaks, blank lines vanish as well: "a\n\n  b" becomes
        // "a\nb", since the match starting at the empty line takes its newline plus the following
        // spaces.
        Matcher matcher = pattern.matcher(text);
        text = matcher.replaceAll("");

        // The regular face is always set first and is replaced by the bold face only when
        // print_bold is on. Both are loaded from assets on each call.
        printer.getPaint().setTypeface(Typeface.createFromAsset(context.getAssets(), "font/tahoma.ttf"));
        if (Tools.getBooleanSetting(prefs, "print_bold", R.bool.print_bold))
            printer.getPaint().setTypeface(Typeface.createFromAsset(context.getAssets(), "font/tahomabd.ttf"));

        printer.getPaint().setTextSize(20f);
        printer.drawString(text);

        return printer.getDocumentData();
    }

    /**
     * Pebble Loader that opens templates from the APK assets rather than the file system. Relative
     * names are resolved with PathUtils against the including template. The cache key is the name
     * unchanged.
     */
    public static class AssetLoader implements Loader<String> {
        private static final Logger logger = LoggerFactory.getLogger(FileLoader.class);
        /**
         * Charset used to decode template bytes. It defaults to UTF-8 and the engine may change it
         * through setCharset.
         */
        private String charset = "UTF-8";
        private String baseFolder;
        private Context context;

        AssetLoader(Context ctx, String baseFolder) {
            context = ctx;
            this.baseFolder = baseFolder;
        }

        @Override
        public Reader getReader(String templateName) throws LoaderException {
            // A separator is added only when the base lacks a trailing one, so "print/" plus
            // "g4s.twig" gives "print/g4s.twig" without a doubled slash.
            StringBuilder path = new StringBuilder(baseFolder);
            if (!baseFolder.endsWith(String.valueOf(File.separatorChar))) {
                path.append(File.separatorChar);
            }
            path.append(templateName);
            logger.debug("Looking for template in {}.", path);

            Reader reader = null;
            BufferedReader bufferedReader = null;

            InputStream inputStream = null;
            // AssetManager.open throws IOException for a missing asset. The stack trace is
            // printed, and the null stream then becomes a LoaderException below, which printMandat
            // receives as a PebbleException.
            try {
                inputStream = context.getAssets().open(path.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (inputStream == null) {
                throw new LoaderException(null, "Could not find template \"" + path.toString() + "\"");
            }
            try {
                reader = new InputStreamReader(inputStream, charset);
                bufferedReader = new BufferedReader(reader);
            } catch (UnsupportedEncodingException e) {
            }
            return bufferedReader;
        }

        @Override
        public void setCharset(String s) {
            charset = s;
        }

        @Override
        public void setPrefix(String s) {

        }

        @Override
        public void setSuffix(String s) {

        }

        @Override
        public String resolveRelativePath(String template_name, String method_call) {
            return PathUtils.resolveRelativePath(template_name, method_call, File.separatorChar);
        }

        @Override
        public String createCacheKey(String s) {
            return s;
        }
    }

    /**
     * Pebble extension contributing the padleft filter and global variables. The methods returning
     * null add nothing of that kind.
     */
    private class CustomExtension implements Extension {
        Context context;

        CustomExtension(Context context) {
            this.context = context;
        }

        @Override
        public Map<String, Filter> getFilters() {
            Map<String, Filter> filters = new HashMap<>();
            filters.put("padleft", new PadLeftFilter());

            return filters;
        }

        @Override
        public List<UnaryOperator> getUnaryOperators() {
            return null;
        }

        @Override
        public Map<String, Test> getTests() {
            return null;
        }

        @Override
        public List<BinaryOperator> getBinaryOperators() {
            return null;
        }

        @Override
        public List<NodeVisitorFactory> getNodeVisitors() {
            return null;
        }

        @Override
        public Map<String, Function> getFunctions() {
            return null;
        }

        @Override
        public List<TokenParser> getTokenParsers() {
            return null;
        }

        /**
         * Globals visible in every template: numeric Mandat type constants (STVO 0, KPZ 1, OW 2)
         * and SETTINGS. SETTINGS maps each preference name to its boolean value, using the
         * resource default when unset, so a template can test SETTINGS.print_farbe.
         */
        @Override
        public Map<String, Object> getGlobalVariables() {
            Map<String, Object> vars = new HashMap<>();

            vars.put("MANDAT_TYPE_KPZ", 1);
            vars.put("MANDAT_TYPE_STVO", 0);
            vars.put("MANDAT_TYPE_OW", 2);

            SharedPreferences prefs = context.getSharedPreferences("gps", Context.MODE_PRIVATE);

            Map<String, Boolean> settings = new HashMap<>();
            settings.put("print_organ", Tools.getBooleanSetting(prefs, "print_organ", R.bool.print_organ));
            settings.put("print_farbe", Tools.getBooleanSetting(prefs, "print_farbe", R.bool.print_farbe));
            settings.put("print_info", Tools.getBooleanSetting(prefs, "print_info", R.bool.print_info));
            settings.put("print_tatbestand_fett", Tools.getBooleanSetting(prefs, "print_tatbestand_fett", R.bool.print_tatbestand_fett));
            settings.put("print_tatbestand_newline", Tools.getBooleanSetting(prefs, "print_tatbestand_newline", R.bool.print_tatbestand_newline));
            settings.put("ui_widmung", Tools.getBooleanSetting(prefs, "ui_widmung", R.bool.ui_widmung));
            settings.put("print_widmung_header", Tools.getBooleanSetting(prefs, "print_widmung_header", R.bool.print_widmung_header));
            settings.put("ui_parkzeit_ende", Tools.getBooleanSetting(prefs, "ui_parkzeit_ende", R.bool.ui_parkzeit_ende));
            settings.put("print_zeitraum", Tools.getBooleanSetting(prefs, "print_zeitraum", R.bool.print_zeitraum));
            settings.put("print_parkzeit", Tools.getBooleanSetting(prefs, "print_parkzeit", R.bool.print_parkzeit));
            settings.put("print_note4", Tools.getBooleanSetting(prefs, "print_note4", R.bool.print_note4));
            settings.put("print_zone", Tools.getBooleanSetting(prefs, "print_zone", R.bool.print_zone));

            vars.put("SETTINGS", settings);

            return vars;
        }
    }

    public class PadLeftFilter implements Filter {

        @Override
        public List<String> getArgumentNames() {
            // Positional arguments map in this order, so x | padleft("0", 5) sets pad to "0" and
            // length to 5.
            List<String> names = new ArrayList<>();
            names.add("pad");
            names.add("length");
            return names;
        }

        @Override
        public Object apply(Object input, Map<String, Object> args) {
            StringBuilder output = new StringBuilder(String.valueOf(input));
            // Both arguments are read through toString, so length may arrive as a number or as a
            // numeric string.
            int length = Integer.valueOf(args.get("length").toString());
            String pad = args.get("pad").toString();

            // A non-positive length returns the input text unchanged.
            if (length <= 0)
                return output.toString();

            // Empty input is treated as "0" before padding, so "" with pad "0" and length 3 yields
            // "000".
            if (TextUtils.isEmpty(output.toString()))
                output = new StringBuilder("0");

            // The whole pad string is inserted each round: 42 with pad "0" and length 5 gives
            // "00042". A multi-character pad can overshoot, so "7" with pad "ab" and length 4 goes
            // to "ab7" (3) and then "abab7" (5).
            while (output.length() < length) {
                output.insert(0, pad);
            }

            return output.toString();
        }
    }
}
