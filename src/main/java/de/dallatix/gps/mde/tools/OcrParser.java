/*
 * Turns a raw plate-recognition string of the form "plate&COUNTRY" into a country, a district code
 * and the remaining plate characters, and passes the outcome to a ParserCallback. parseOcrData
 * does the parsing and signals its outcome through the length of the returned array. The first
 * handleOcr branches on that length: it calls handleOCRParse for a single answer, calls
 * onParseError for a failure, or shows a choice dialog when several district prefixes fit. The
 * Intent overload skips text parsing and builds the same callback call from the extras
 * StateAlpha3, RegionAbbreviation and Value. Lookups go through BaseDataResolver, and any
 * exception from a lookup is treated as "not found".
 */
package de.dallatix.gps.mde.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import de.dallatix.gps.mde.db.BaseDataResolver;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OcrParser {

    /**
     * Receives either a parsed plate (country, city code, remaining letters) or a failure made of
     * the raw data and an optional plate text.
     */
    public static interface ParserCallback
    {
        public void onParseError( final String data, final String value );
        public void handleOCRParse( final String country, final String city, final String letters );
    }

    public static void handleOcr( final String value, final Activity ctx, final ParserCallback callback )
    {
        // Result length tells the case: 1 is an unsupported country (cleaned input), 2 is a
        // country without district parsing (or "N/A" when there is no "&"), 3 is a district not
        // found, 4 is a full match, and more than 4 gives candidate districts from index 4 on.
        final String[] parsedData = parseOcrData( value );
        Logger.d( "OCR", "Returned " + value + " -> " + Arrays.toString( parsedData ) );
        // A 2-element result has no district, so "*" is passed as city. A 3-element result sends
        // the plate country code and the plate to onParseError.
        if( parsedData.length > 4 )
        {
            // Each item reads "<country> <district>-<rest>", e.g. "D M-AB123E"; the click handler
            // splits it back on the space and the hyphen into the three callback arguments.
            final CharSequence[] items = new CharSequence[parsedData.length-4];
            for( int i = 0; i < items.length; i++ )
                items[i] = parsedData[0] + " " + parsedData[i+4];

            final Dialog dialog = new AlertDialog.Builder( ctx )
                    .setTitle( "Möglichkeiten für "+parsedData[2] )
                    .setItems( items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            String[] data = items[item].toString().split(" ");
                            String[] letters = data[1].split("-");
                            callback.handleOCRParse(data[0], letters[0], letters[1]);
                        }
                    } )
                    .setNegativeButton( android.R.string.cancel, null )
                    .create();
            dialog.show();
        }
        else if( parsedData.length == 4 )
            callback.handleOCRParse( parsedData[0], parsedData[1], parsedData[2] );
        else if( parsedData.length == 3 )
            callback.onParseError( parsedData[0], parsedData[2] );
        else if( parsedData.length == 2 )
            callback.handleOCRParse( parsedData[0], "*", parsedData[1] );
        else if( parsedData.length == 1 )
            callback.onParseError( parsedData[0], null );
    }

    /**
     * Resolves StateAlpha3 to col_1 of the Laender data, first by matching col_2 directly. If that
     * fails, it maps the alpha-3 code to a display name through the JVM's ISO country list and
     * matches col_0. If both fail, onParseError receives the code followed by a space.
     */
    public static void handleOcr( Intent data, ParserCallback callback )
    {
        String countryAlpha3 = data.getStringExtra( "StateAlpha3" );
        String[] country = null;
        try
        {
            country = BaseDataResolver.getInstance().getData( "Laender", "col_1", new String[][]{{"col_2", countryAlpha3}} );
        } catch( Exception ignored ) {}
        if( country == null || country.length < 1 ) // land fuer alpha3 nicht gefunden
        {
            // getDisplayCountry uses the default locale, so this only finds rows whose col_0 holds
            // the name in that language; the loop does not stop early, so the last matching code
            // wins.
            for ( String l : Locale.getISOCountries() )
            {
                Locale loc = new Locale("", l);
                if ( countryAlpha3.equalsIgnoreCase( loc.getISO3Country() ) )
                    country = BaseDataResolver.getInstance().getData( "Laender", "col_1", new String[][]{{"col_0", loc.getDisplayCountry()}} );
            }
        }
        if( country == null || country.length < 1 )
        {
            Log.d( "OCR", "Land \""+countryAlpha3+"\" nicht unterstützt" );
            callback.onParseError( countryAlpha3+" ", null );
        }
        else
            callback.handleOCRParse( country[0], data.getStringExtra( "RegionAbbreviation" ), data.getStringExtra( "Value" ) );
    }

    /**
     * Example: "w 12345 a&aut" becomes plate "W12345A" and country "A", and the regex yields group
     * 1 "W". If findBezirk("A","W") returns a district, the result is {"A","W","12345A",district}.
     * Input without "&", such as "ABC123", returns {"N/A","ABC123"}.
     */
    public static String[] parseOcrData( final String full )
    {
        final String clean = full.replace( " ", "" ).toUpperCase();
        final String[] parts = clean.split( "&" );
        if( parts.length < 2 )
            return new String[]{ "N/A", clean };

        final String plate = parts[0];
        String city = null;
        final String plateCountry = parts[1];
        String country = null;
        String regex = null;
        String[] cities = null;

        // Only AUT and CHE get a district regex. DEU is parsed only when
        // getSetting("ocr_parse_de", false) is true, and then searches with an empty code. CHE
        // likewise depends on "ocr_parse_ch". Every other code, including DEU or CHE with the
        // setting off, goes to the Laender lookup and ends with a 1- or 2-element result.
        if( "AUT".equals( plateCountry ) )
        {
            country = "A";
            regex = "([A-Z]{1,2})([0-9]{1,5}[A-Z*]{1,3})";
        }
        else if( "DEU".equals( plateCountry ) && Tools.getSetting( "ocr_parse_de", false ) )
            country = "D";
        else if( "CHE".equals( plateCountry ) && Tools.getSetting( "ocr_parse_ch", false ) )
        {
            country = "CH";
            regex = "([A-Z]{1,2})([0-9*]{1,6})";
        }
        else // land nicht ermittelt
        {
            try
            {
                cities = BaseDataResolver.getInstance().getData( "Laender", "col_1", new String[][]{{"col_2", plateCountry}} );
            } catch( Exception ignored ) {}
            if( cities != null && cities.length >= 1 )
                return new String[]{ cities[ 0 ], plate };
            else
            {
                Log.d("OCR", "Land \"" + plateCountry + "\" nicht unterstützt");
                return new String[]{ clean };
            }
        }

        // Starts empty so that a missing regex or a failed match still hands a non-null code to
        // findBezirk.
        String match = "";
        if( regex != null )
        {
            Matcher m = Pattern.compile( regex ).matcher( plate );
            if( m.find() )
                match = m.group( 1 );
        }
        try
        {
            city = BaseDataResolver.getInstance().findBezirk( country, match );
        } catch( Exception ignored ) {}
        if( city == null ) // bezirk nicht gefunden
        {
            Log.d("OCR", "Bezirk \"" + match + "\" in \""+plateCountry+"\" nicht gefunden" );
            int length = 0;
            String[] fallbackBezirke;
            // AUT tries prefixes of 1 and 2 characters when the plate is non-empty, rejected by
            // Tools.isNumeric and ends in a digit or "*". DEU tries up to 3 when the plate ends in
            // a digit, "E" or "*". Otherwise length stays 0 and the 3-element failure form is
            // returned.
            if ( "AUT".equals( plateCountry ) && !plate.isEmpty() && !Tools.isNumeric( plate ) && endsWithNumberOrLetter( plate, "*" ) )
                length = 2; // bei AT koennen auch nur 2 buchstaben am anfang uebereinstimmen
            if( "DEU".equals( plateCountry ) && !plate.isEmpty() && endsWithNumberOrLetter( plate, "E", "*" ) ) // sonderzeichen am ende?
            {
                if ( Tools.getSetting( "ocr_parse_de", false ) )
                    length = 3;
            }
            if( length > 0 ) // bezirk mit verkuerzter ueberpruefung suchen (bei AT und DE sonderzeichen am ende)
            {
                fallbackBezirke = new String[ length ];
                int pos = 0;
                String currentKandidat;
                for( int i = 1; i <= length; i++ )
                {
                    currentKandidat = plate.substring(0, i);
                    try {
                        if( BaseDataResolver.getInstance().findBezirk( country, currentKandidat ) != null )
                        {
                            if( "DEU".equals( plateCountry ) ) // sonderzeichen rauswerfen (darf max 2 zeichen lang sein)
                            {
                                // For DEU, trailing digits, "E" and "*" are stripped from the rest
                                // after the prefix, and 1 or 2 characters must remain. For
                                // "MAB123E", prefix "M" leaves "AB" and "MA" leaves "B", so both
                                // count if findBezirk knows them; "MAB" leaves nothing and is not
                                // added.
                                String toCheck = plate.substring( currentKandidat.length() );
                                while ( endsWithNumberOrLetter( toCheck, "E", "*" ) )
                                {
                                    toCheck = toCheck.substring( 0, toCheck.length() - 1 );
                                }
                                if ( toCheck.length() >= 1 && toCheck.length() <= 2 )
                                {
                                    fallbackBezirke[ pos ] = currentKandidat;
                                    pos++;
                                }
                            }
                            else
                            {
                                fallbackBezirke[ pos ] = currentKandidat;
                                pos++;
                            }
                        }
                    } catch( Exception ignored ) {}
                }

                // A single surviving prefix yields the 4-element success form; index 3 holds city,
                // which is null on this path.
                if ( pos == 1 ) // verkuerzte ueberpruefung erfolgreich
                    return new String[]{ country, fallbackBezirke[0], plate.substring( fallbackBezirke[0].length() ), city };
                else // keine oder mehrere treffer
                {
                    // Zero or several prefixes: indexes 1 and 3 are empty, index 2 holds the whole
                    // plate (the dialog title), and one "prefix-rest" string follows per
                    // candidate. For example, "M" and "MA" give
                    // {"D","","MAB123E","","M-AB123E","MA-B123E"}. With zero prefixes the length
                    // is exactly 4, so handleOcr treats it as a success with an empty district.
                    String[] returnBezirke = new String[pos + 4];
                    returnBezirke[0] = country;
                    returnBezirke[1] = "";
                    returnBezirke[2] = plate;
                    returnBezirke[3] = "";
                    for ( int i = 0; i < pos; i++ )
                        returnBezirke[i + 4] = fallbackBezirke[ i ] + "-" + plate.substring( fallbackBezirke[ i ].length() );
                    return returnBezirke;
                }
            }
            return new String[]{ plateCountry, match, plate };
        }
        else
        {
            Log.d("OCR", "Bezirk \"" + match + "\" in \"" + plateCountry + "\" gefunden");
            // The rest is cut by the length of the matched code, so with the empty DEU code the
            // whole plate is passed on.
            return new String[]{ country, match, plate.substring( match.length() ), city };
        }
    }

    /**
     * s must be non-empty, since the last character is read with substring(length-1). Returns true
     * when Tools.isNumeric accepts that character or it equals one of the given strings.
     */
    private static boolean endsWithNumberOrLetter( final String s, final String... possible ) {
        if ( Tools.isNumeric( s.substring(s.length() - 1) ) ) return true;
        for ( final String d : possible ) {
            if ( d.equals( s.substring(s.length()-1) ) )
                return true;
        }
        return false;
    }

}
