/*
 * Base type for formatters that render a Mandat into printer bytes through a shared btprint
 * Printer. getInstance picks the concrete formatter by its exact class-name string. It also holds
 * helpers that subclasses share: a default for empty strings and a Tahoma typeface built from the
 * app's font assets.
 */
package de.dallatix.gps.mde.printer;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.text.TextUtils;

import com.dallatix.btprint.printer.Printer;

import de.dallatix.gps.mde.db.BaseDataResolver;
import de.dallatix.gps.mde.db.Mandat;

import java.io.IOException;

public abstract class BasePrinterFormatter {
    protected Printer printer;

    public BasePrinterFormatter(Printer printer) {
        this.printer = printer;
    }

    protected String notEmpty(String value, String defaultValue) {
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    /**
     * Builds a family with the regular font and a bold face at weight 700, and falls back to the
     * system serif font for missing glyphs. It returns null if either asset fails to load, so
     * callers need a second path. The Font and FontFamily builders need Android Q, which is why
     * callers check the SDK level first.
     */
    protected static Typeface createTypeface(Context context) {
        try {
            Font regular = new Font.Builder(context.getAssets(), "font/tahoma.ttf").build();
            Font bold = new Font.Builder(context.getAssets(), "font/tahomabd.ttf").setWeight(700).build();

            FontFamily family = new FontFamily.Builder(regular).addFont(bold).build();

            return new Typeface.CustomFallbackBuilder(family).setSystemFallback("serif").build();
        } catch (IOException e) {
        }

        return null;
    }

    public abstract byte[] printMandat(Mandat mandat, String parkzeit, String defaultEort, BaseDataResolver dataResolver, Context context);

    /**
     * The name must match one of the listed strings exactly, or UnknownPrinterFormatterException
     * is thrown; a null name makes the switch throw NullPointerException.
     */
    public static BasePrinterFormatter getInstance(String formatter, Printer printer) throws UnknownPrinterFormatterException {
        switch (formatter) {
            case "TemplatePrinterFormatter":
                return new TemplatePrinterFormatter(printer);

            case "VerticalPrinterFormatter":
                return new VerticalPrinterFormatter(printer);

            case "DefaultPrinterFormatter":
                return new DefaultPrinterFormatter(printer);

            case "WnPrinterFormatter":
                return new WnPrinterFormatter(printer);

            case "G4SPrinterFormatter":
                return new G4SPrinterFormatter(printer);

            case "KlagenfurtPrinterFormatter":
                return new KlagenfurtPrinterFormatter(printer);

            case "KremsPrinterFormatter":
                return new KremsPrinterFormatter(printer);

            case "GrazPrinterFormatter":
                return new GrazPrinterFormatter(printer);

            default:
                throw new UnknownPrinterFormatterException();
        }
    }

    public static class UnknownPrinterFormatterException extends Exception { }
}
